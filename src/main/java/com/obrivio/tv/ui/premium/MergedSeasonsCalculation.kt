/*
 * Wraps the activity's merged-season computation for a primary series response, turning any thrown
 * exception into null.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.XtreamClient

internal class MergedSeasonsCalculation(
    private val activity: PremiumSeriesDetailsActivity,
    private val primary: XtreamClient.SeriesInfoResponse,
) {
    fun compute(): XtreamClient.SeriesInfoResponse? {
        return runCatching { activity.computeMergedSeasons(primary) }.getOrNull()
    }
}
