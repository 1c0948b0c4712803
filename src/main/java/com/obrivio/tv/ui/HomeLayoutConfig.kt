/*
 * Immutable bundle of home screen size multipliers and compact flags; each scale defaults to 1f,
 * each flag to false.
 */
package com.obrivio.tv.ui

data class HomeLayoutConfig(
    val dockTileScale: Float = 1f,
    val dockRowHeightScale: Float = 1f,
    val pillHeightScale: Float = 1f,
    val categoryRowHeightScale: Float = 1f,
    val posterSizeScale: Float = 1f,
    val rowSpacingScale: Float = 1f,
    val textScale: Float = 1f,
    val compactRowsPerScreen: Boolean = false,
    val compactMode: Boolean = false
)
