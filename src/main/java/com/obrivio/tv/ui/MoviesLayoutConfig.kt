package com.obrivio.tv.ui

/**
 * Movies page scales read by [LayoutConfigStore.movies]. Every scale defaults to 1.0, which leaves
 * sizes unchanged.
 */
data class MoviesLayoutConfig(
    val posterScale: Float = 1.0f,
    val gridSpacingScale: Float = 1.0f,
    val detailTextScale: Float = 1.0f,
    val compactMode: Boolean = false
)
