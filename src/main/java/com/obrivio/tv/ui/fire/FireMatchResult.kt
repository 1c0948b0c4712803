/*
 * Pairs a TMDB id string with a confidence score.
 */
package com.obrivio.tv.ui.fire

data class FireMatchResult(
    val tmdbId: String,
    val confidence: Double
)
