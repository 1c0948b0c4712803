package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.TmdbClient

/**
 * Fetches the TMDB season list for [id] using [token].
 * Returns null on any failure.
 */
internal suspend fun PremiumSeriesDetailsActivity.loadAiredSeasons(
    token: String,
    id: String,
): List<TmdbClient.TvSeasonBrief>? {
    // Constructor throws are caught too; null here means the lookup failed.
    return try {
        val client = TmdbClient(token)
        client.getTvSeasonList(id)
    } catch (e: Throwable) {
        null
    }
}
