package com.obrivio.tv.ui

/** Lean view-model-ish object for the UI. */
data class VodListItemUi(
    val id: String,
    val name: String,
    val coverUrl: String?,
    val containerExtension: String?,
    val categoryId: String?,
    val streamType: String?
)
