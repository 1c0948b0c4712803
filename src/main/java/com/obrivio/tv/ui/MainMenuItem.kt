package com.obrivio.tv.ui

/**
 * One entry of the classic home menu built by [HomeMenuBuilder]: a stable key, the tile's title,
 * subtitle and icon, and what selecting it opens.
 */
data class MainMenuItem(
    val key: String,
    val title: String,
    val subtitle: String,
    val iconRes: Int,
    val onSelected: () -> Unit
)
