package com.obrivio.tv.ui

import com.obrivio.tv.network.TmdbClient

/**
 * Resolves the TMDB backdrop URL for a series. Tries the direct [tmdbId] first,
 * and falls back to an ID from `resolveTmdbSeriesId` only when the provided ID
 * is blank (or the first backdrop attempt comes back blank). Returns null on failure.
 */
class TmdbBackdropResolver(
    private val token: String,
    private val tmdbId: String,
    private val activity: SeriesDetailsActivity
) {
    suspend fun resolve(): String? = runCatching {
        val tmdb = TmdbClient(token)
        var firstBackdrop: String? = tmdbId.takeIf { it.isNotBlank() }?.let {
            tmdb.getTvBackdropUrl(it)
        }
        // Resolution runs when the direct ID is blank and also when it returns a blank backdrop.
        if (firstBackdrop.isNullOrBlank()) {
            val resolvedId = activity.resolveTmdbSeriesId(token)
            val fallbackBackdrop = resolvedId?.let { tmdb.getTvBackdropUrl(it) }
            // Only the fallback URL must start with "http" (any case). Otherwise the result is
            // null.
            firstBackdrop = fallbackBackdrop?.takeIf { it.startsWith("http", ignoreCase = true) }
        }
        firstBackdrop
    }.getOrNull()
}
