/*
 * Fetches a movie's TMDB photos as strings; any failure yields an empty list.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.TmdbClient

internal suspend fun fetchMoreBackdrops(token: String, tmdbId: String): List<String> =
    runCatching { TmdbClient(token).getMoviePhotos(tmdbId) }.getOrDefault(emptyList())
