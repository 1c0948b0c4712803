package com.obrivio.tv.ui

import com.obrivio.tv.network.TmdbClient
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Looks up the airing info and the TMDB logo for a series. Both calls are
 * started in parallel. Returns null when no TMDB ID can be found or a call fails.
 */
class TmdbAiringInfoLookup(
    private val token: String,
    private val tmdbId: String,
    private val activity: SeriesDetailsActivity
) {
    suspend fun lookup(): Pair<TmdbClient.TvAiringInfo?, String?>? = runCatching {
        val tmdb = TmdbClient(token)
        // A blank tmdbId counts as missing, so the activity resolves one. A blank resolved ID also
        // yields null.
        val id = tmdbId.takeIf { it.isNotBlank() }
            ?: activity.resolveTmdbSeriesId(token)
        if (id.isNullOrBlank()) {
            null
        } else {
            // coroutineScope waits for both requests. If either throws, runCatching turns the
            // whole result into null.
            coroutineScope {
                val aired = async { tmdb.getTvAiringInfo(id) }
                val logo = async { tmdb.getTvLogoUrl(id) }
                aired.await() to logo.await()
            }
        }
    }.getOrNull()
}
