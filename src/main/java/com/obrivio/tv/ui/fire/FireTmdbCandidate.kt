/*
 * Value holder for one candidate: id, title, optional year, movie flag and popularity.
 */
package com.obrivio.tv.ui.fire

data class FireTmdbCandidate(
    val tmdbId: String,
    val title: String,
    val year: Int?,
    val isMovie: Boolean,
    val popularity: Double
)
