/*
 * Looks up the series' next airing episode on TMDB and, if the activity's date check accepts its
 * air date, records it in seriesNewStore and passes it to SeriesEpisodeNotificationStore.detect.
 * The TMDB id comes from the activity or, failing that, a title search. A missing id, airing info,
 * air date, season or episode number ends the call with nothing recorded.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.network.TmdbClient

/** Mirrors [SeriesDetailsActivity.triggerTmdbSubscriptionProbe]. */
internal class TriggerTmdbSubscriptionProbe(
    private val token: String,
    private val activity: SeriesDetailsActivity,
    private val title: String,
    private val sid: String,
) {
    operator fun invoke() {
        val c = TmdbClient(token)
        var tmdbId: String? = activity.tmdbIdForSeries.takeIf { it.isNotBlank() }
        if (tmdbId.isNullOrBlank()) {
            tmdbId = c.searchBestTv(title, null)?.tmdbId
        }
        if (tmdbId.isNullOrBlank()) return
        val tvAiringInfo = c.getTvAiringInfo(tmdbId) ?: return
        val nd = tvAiringInfo.nextAirDate?.trim().orEmpty()
        if (nd.isBlank()) return
        if (!activity.isIsoDateOnOrBeforeToday(nd)) return
        val sn = tvAiringInfo.nextSeasonNumber ?: return
        val en = tvAiringInfo.nextEpisodeNumber ?: return
        // TMDB numbers are 1-based, so season 1 episode 3 maps to indexes 0 and 2, and a number of
        // 0 is clamped to index 0.
        val seasonIdx = (sn - 1).coerceAtLeast(0)
        val episodeIdx = (en - 1).coerceAtLeast(0)
        val episodeKnown = activity.seasons.getOrNull(seasonIdx)?.episodes?.getOrNull(episodeIdx) != null
        activity.seriesNewStore.markTmdbAiredEpisode(
            seriesId = sid,
            title = title,
            categoryId = activity.categoryId.ifBlank { null },
            seasonNumber = sn,
            episodeNumber = en,
            airDate = nd,
            availableOnProvider = episodeKnown,
        )
        SeriesEpisodeNotificationStore(activity).detect(
            seriesId = sid,
            seasonNumber = sn,
            episodeNumber = en,
            title = if (episodeKnown) "New episode available" else "New episode aired (not available yet)",
        )
    }
}
