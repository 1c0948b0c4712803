/*
 * Holds scale factors for items, text, spacing and row height, each 1 (unscaled) by default.
 */
package com.obrivio.tv.ui

data class GlobalLayoutConfig(
    val itemScale: Float = 1f,
    val textScale: Float = 1f,
    val spacingScale: Float = 1f,
    val rowHeightScale: Float = 1f,
)
