/*
 * Reads cached series info from disk for seriesId, and any exception yields null.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.XtreamClient

internal suspend fun PremiumSeriesDetailsActivity.loadSeriesDisk(): XtreamClient.SeriesInfoResponse? =
            runCatching { readSeriesInfoDisk(seriesId) }.getOrNull()
