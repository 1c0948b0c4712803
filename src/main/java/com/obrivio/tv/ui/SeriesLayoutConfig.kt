/*
 * Scale factors and a compact flag for series layouts, defaulting to unscaled.
 */
package com.obrivio.tv.ui

data class SeriesLayoutConfig(
    val posterSizeScale: Float = 1.0f,
    val episodeRowHeightScale: Float = 1.0f,
    val thumbnailSizeScale: Float = 1.0f,
    val textScale: Float = 1.0f,
    val compactMode: Boolean = false
)
