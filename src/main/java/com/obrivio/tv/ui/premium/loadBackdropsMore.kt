package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.TmdbClient

/**
 * Additional backdrop URLs from TMDB's photos endpoint, for the
 * backdrop carousel. Returns an empty list on any failure.
 */
internal suspend fun PremiumSeriesDetailsActivity.loadBackdropsMore(token: String, id: String): List<String> {
    // Any failure gives an empty list, the same as having no photos.
    return try {
        TmdbClient(token).getTvPhotos(id)
    } catch (e: Throwable) {
        emptyList()
    }
}
