/*
 * Fetches series details through XtreamClient and stores the id and response on the activity only
 * when a result comes back.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.network.XtreamClient

/**
 * Fetch series info for autoplay and cache it on success.
 */
internal fun PlayerActivity.fetchSeriesInfoForAutoplay(base: String, user: String, pass: String, seriesId: String): XtreamClient.SeriesInfoResponse? {
    // Both a thrown exception and a failed result end up as null.
    val fetched = runCatching { XtreamClient(base, user, pass).getSeriesInfoWithDetails(seriesId).getOrNull() }.getOrNull()
    if (fetched != null) {
        autoplaySeriesCacheId   = seriesId
        autoplaySeriesInfoCache = fetched
        return fetched
    }
    return null
}
