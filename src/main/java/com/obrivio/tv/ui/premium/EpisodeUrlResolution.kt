/*
 * Resolves an episode's playback URL by trying an HD fallback lookup (series name, season, episode
 * number) first, then the provider episode URL; any failure yields an empty string.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.SeriesEpisodeDetail
import com.obrivio.tv.data.SeriesSeason
import com.obrivio.tv.data.VodUrlResolver

internal suspend fun PremiumSeriesDetailsActivity.resolveEpisodeUrl(
    selectedLite: SeriesSeason?,
    ep: SeriesEpisodeDetail,
): String {
    return runCatching {
        // HD is tried only when it is preferred, a season is selected and the episode number is
        // positive.
        val hdUrl = if (hdPreferred && selectedLite != null && ep.episodeNumber > 0) {
            runCatching {
                VodUrlResolver.resolveHdFallbackSeriesEpisodeUrl(
                    this,
                    seriesName,
                    selectedLite.seasonNumber,
                    ep.episodeNumber,
                    emptySet(),
                )?.url
            }.getOrNull().orEmpty()
        } else ""

        hdUrl.ifBlank {
            VodUrlResolver.resolveSeriesEpisodeUrl(
                this,
                providerSeriesId,
                ep.id,
                ep.containerExtension,
            )
        }
    }.getOrElse { "" }
}
