/*
 * Groups TMDB data for one title: overview, genre ids, cast names, backdrop and logo URLs, and
 * videos.
 */
package com.obrivio.tv.domain.media

data class TmdbEnrichment(
    val tmdbId: String,
    val overview: String,
    val genres: List<Int>,
    val cast: List<String>,
    val backdropUrl: String,
    val logoUrl: String,
    val videos: List<TmdbVideo>
)
