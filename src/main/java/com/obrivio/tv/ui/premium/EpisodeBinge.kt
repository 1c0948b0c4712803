/*
 * Builds a series binge for an episode and its first URL via buildSeriesBinge.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.SeriesEpisodeDetail

internal suspend fun PremiumSeriesDetailsActivity.playEpisodeBinge(
    ep: SeriesEpisodeDetail,
    firstUrl: String,
): PremiumSeriesDetailsActivity.SeriesBinge = buildSeriesBinge(ep, firstUrl)
