package com.obrivio.tv.ui

import com.obrivio.tv.data.SeriesEpisodeDetail
import com.obrivio.tv.data.SeriesSeason
import com.obrivio.tv.data.VodUrlResolver

/**
 * Resolve an episode's playable URL: an HD alternate first when HD is preferred, otherwise (or when
 * no HD alternate is found) the regular series episode URL. Empty when resolution fails.
 */
internal suspend fun PlayerActivity.resolveEpisodeFileUrl(
    hdPreferred: Boolean,
    seriesNameForHd: String,
    normSeries: String,
    season: SeriesSeason,
    episode: SeriesEpisodeDetail,
): String = runCatching {
    // HD lookup is keyed by episode number, so numbers of zero or less skip it.
    val hdUrl = if (hdPreferred && episode.episodeNumber > 0) {
        // This inner runCatching stops an HD lookup failure from skipping the regular URL
        // fallback.
        runCatching {
            VodUrlResolver.resolveHdFallbackSeriesEpisodeUrl(
                this, seriesNameForHd, season.seasonNumber, episode.episodeNumber, emptySet(),
            )?.url
        }.getOrNull().orEmpty()
    } else ""
    hdUrl.ifBlank {
        VodUrlResolver.resolveSeriesEpisodeUrl(
            this, normSeries, episode.id, episode.containerExtension,
        )
    }
}.getOrDefault("")
