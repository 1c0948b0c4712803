package com.obrivio.tv.ui

import com.obrivio.tv.network.TmdbClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * A movie's TMDB bundle for the details screen, fetched side by side: its details, up to 20 cast
 * members and its title logo ("" when it has none). Throws when the details can't be had.
 */
internal suspend fun CoroutineScope.loadMovieBundle(
    client: TmdbClient,
    tmdbId: String
): Triple<TmdbClient.MovieDetails, List<TmdbClient.ActorHeadshot>, String> {
    val details = async { client.getMovieDetails(tmdbId) }
    val cast = async { runCatching { client.getMovieCast(tmdbId, 20) }.getOrDefault(emptyList()) }
    val logo = async { runCatching { client.getMovieLogoUrl(tmdbId) }.getOrNull().orEmpty() }
    val d = details.await() ?: error("no TMDB details for $tmdbId")
    return Triple(d, cast.await(), logo.await())
}
