package com.obrivio.tv.ui

import com.obrivio.tv.network.TmdbClient

/**
 * Resolve TMDB logo URL for a series.
 * Uses the given TMDB id, or resolves one when it is blank; returns null on any failure.
 */
internal fun SeriesDetailsActivity.resolveTmdbLogoUrl(token: String, tmdbId: String): String? {
    return try {
        val client = TmdbClient(token)
        // A blank id falls back to resolveTmdbSeriesId; the resolved id is stored on the activity
        // before fetching the logo.
        val seriesId = tmdbId.takeIf { it.isNotBlank() } ?: resolveTmdbSeriesId(token)
        if (seriesId.isNullOrBlank()) return null
        this.tmdbIdForSeries = seriesId
        client.getTvLogoUrl(seriesId)
    } catch (_: Throwable) {
        null
    }
}
