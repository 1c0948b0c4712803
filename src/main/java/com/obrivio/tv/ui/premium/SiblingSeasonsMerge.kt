/*
 * Computes a merged series response on the IO dispatcher and, only if it adds seasons or episodes,
 * caches it in memory and on disk, then rebinds.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.SeriesInfoMemoryCache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PremiumSeriesDetailsActivity.mergeSiblingSeasons(primary: XtreamClient.SeriesInfoResponse) {
    val calc = MergedSeasonsCalculation(this, primary)
    // A null result, including one from a failed computation, stops here and changes nothing.
    val merged = withContext(Dispatchers.IO) { calc.compute() } ?: return
    val seasonsGrew = merged.seasons.size > primary.seasons.size
    val mergedEpCount = merged.seasons.sumOf { it.episodes.size }
    val primaryEpCount = primary.seasons.sumOf { it.episodes.size }
    val episodesGrew = mergedEpCount > primaryEpCount
    if (seasonsGrew || episodesGrew) {
        // Cache failures are swallowed, so bindSeries still runs.
        runCatching { SeriesInfoMemoryCache.put(seriesId, merged) }
        runCatching { writeSeriesInfoDisk(seriesId, merged) }
        bindSeries(merged)
    }
}
