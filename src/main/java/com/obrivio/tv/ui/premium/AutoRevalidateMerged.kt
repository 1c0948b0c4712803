/*
 * Runs computeMergedSeasons on a fresh response and turns any thrown error into a null result.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.XtreamClient

internal suspend fun PremiumSeriesDetailsActivity.autoRevalidateMerged(
        fresh: XtreamClient.SeriesInfoResponse
    ) = try {
            computeMergedSeasons(fresh)
        } catch (_: Throwable) {
            null
        }
