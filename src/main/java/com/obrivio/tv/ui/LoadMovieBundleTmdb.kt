/*
 * Picks a TMDB movie id and loads its details, actor headshots and a string as one Triple. It
 * returns null when no id is found or anything throws.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.network.TmdbClient
import kotlinx.coroutines.coroutineScope

internal suspend fun loadMovieBundleTmdb(
    token: String,
    overrideTmdbId: String,
    activity: VodDetailsActivity,
    cleanedName: String,
    probableYear: String?
): Triple<TmdbClient.MovieDetails, List<TmdbClient.ActorHeadshot>, String>? {
    // runCatching turns any exception from the client, the searches or the loader into a null
    // result.
    return runCatching {
        val tmdbClient = TmdbClient(token)

        // A non-blank override wins, then a non-blank cloud id, and only then are searches run.
        val chosenId = when {
            !overrideTmdbId.isNullOrBlank() -> overrideTmdbId

            // If cloud gave a tmdb id, use it
            !activity.cloudTmdbId.isNullOrBlank() -> activity.cloudTmdbId

            else -> {
                // search order: cleaned name first, original name second, each with the year and then without
                val cleanedYearMatch = tmdbClient.searchBestMovie(cleanedName, probableYear)
                val cleanedMatch = cleanedYearMatch ?: tmdbClient.searchBestMovie(cleanedName, null)

                // Each ?: runs a further search only when all earlier ones found nothing.
                val originalYearMatch = cleanedMatch ?: tmdbClient.searchBestMovie(activity.name, probableYear)
                val bestMatch = originalYearMatch ?: tmdbClient.searchBestMovie(activity.name, null)

                bestMatch?.tmdbId
            }
        }

        // coroutineScope waits for all children started by loadMovieBundle before returning.
        chosenId?.let { id -> coroutineScope { loadMovieBundle(tmdbClient, id) } }
    }.getOrNull()
}
