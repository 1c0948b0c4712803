/*
 * Finds a TMDB trailer key for the series, records the series id it used and caches a non-blank
 * key under cacheKey; any exception returns null.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.network.TmdbClient

internal fun SeriesDetailsActivity.resolveSeriesTrailer(
    token: String,
    seriesTmdbIdHint: String?,
    cacheKey: String
): String? = runCatching {
    val t = TmdbClient(token)

    // A given TMDB id wins; otherwise the id is looked up.
    val seriesId = seriesTmdbIdHint?.trim().orEmpty()
        .ifBlank { resolveTmdbSeriesId(token).orEmpty() }
    if (seriesId.isBlank()) {
        null
    } else {
        // This is set before the videos are fetched, so the id is kept even when no trailer is
        // found.
        tmdbIdForSeries = seriesId

        val yt = t.getTvVideoCandidates(seriesId)
        t.selectPreferredTrailer(yt)?.key?.also { key ->
            if (key.isNotBlank()) writeTrailerCache(cacheKey, key)
        }
    }
}.getOrNull()
