package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Merges the seasons of [fresh] via [computeMergedSeasons].
 * Any throw collapses to null.
 */
internal suspend fun PremiumSeriesDetailsActivity.loadMergedSeasons(
        fresh: XtreamClient.SeriesInfoResponse,
): XtreamClient.SeriesInfoResponse? =
        withContext(Dispatchers.IO) {
            // A throw inside computeMergedSeasons becomes null here instead of reaching the
            // caller.
            runCatching {
                computeMergedSeasons(fresh)
            }.getOrNull()
        }
