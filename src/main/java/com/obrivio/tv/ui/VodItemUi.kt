/*
 * Plain data for one VOD entry; posterUrl may be null.
 */
package com.obrivio.tv.ui

internal data class VodItemUi(
    val id: String,
    val name: String,
    val streamUrl: String,
    val posterUrl: String?,
)
