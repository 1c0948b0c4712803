/*
 * Live TV layout scale factors and compact flag; defaults change nothing.
 */
package com.obrivio.tv.ui

data class LiveTvLayoutConfig(
    val channelRowHeightScale: Float = 1f,
    val epgCellHeightScale: Float = 1f,
    val textScale: Float = 1f,
    val compactMode: Boolean = false
)
