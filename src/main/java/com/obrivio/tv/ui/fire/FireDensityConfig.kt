/*
 * An immutable value that holds one computed layout: the snapped scale, column counts, pixel sizes
 * for tiles, spacing, action buttons and rail icons, and sp text sizes.
 * FireDensityManager.currentConfig builds it.
 */
package com.obrivio.tv.ui.fire

data class FireDensityConfig(
    val snappedScale: Float,
    val targetColumns1080p: Int,
    val computedColumns: Int,
    val contentWidthPx: Int,
    val railWidthPx: Int,
    val tileWidthPx: Int,
    val tileHeightPx: Int,
    val hSpacingPx: Int,
    val vSpacingPx: Int,
    val tileTitleSp: Float,
    val tileMetaSp: Float,
    val rowTitleSp: Float,
    val actionButtonHeightPx: Int,
    val actionIconGapPx: Int,
    val actionButtonTextSp: Float,
    val actionCompact: Boolean,
    val railIconPx: Int,
    val railIconPaddingPx: Int,
    val railIconGapPx: Int,
    val searchColumns: Int
)
