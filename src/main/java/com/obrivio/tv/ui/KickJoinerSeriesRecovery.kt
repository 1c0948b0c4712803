/*
 * Applies a series match found for a joiner's episode, after first checking that the episode is
 * still playing. It records the series id, title, mode and cover, and fills season and episode
 * numbers only where they are unset. It then clears every cached spectator field and reloads the
 * metadata if the overlay is shown.
 */
package com.obrivio.tv.ui

import android.util.Log
import com.obrivio.tv.data.VodItem

internal fun PlayerActivity.kickJoinerSeriesRecoveryHit(
    episodeId: String,
    hitSeries: VodItem,
    foundSeason: Int,
    foundEpisode: Int
) {
    if (playbackEpisodeId != episodeId && extractVodIdFromUrl(streamUrl) != episodeId) {
        Log.i("HudsonWP", "JOINER_SERIES_RECOVERY_STALE_ABORT — content changed mid-scan")
        return
    }
    // Drops any prefix up to the first "::"; an id without one is used whole.
    val resolvedSeriesId = hitSeries.id.substringAfter("::", hitSeries.id)
    vodSeriesTitle = hitSeries.name.ifBlank { null }
    vodId = resolvedSeriesId
    vodMode = "series"
    if (vodCover.isNullOrBlank()) {
        vodCover = hitSeries.coverUrl?.ifBlank { null }
    }
    playbackSeriesId = resolvedSeriesId
    // Values of zero or below count as unknown, so numbers that were already resolved are kept.
    if (playbackSeasonNumber <= 0) playbackSeasonNumber = foundSeason
    if (playbackEpisodeNumber <= 0) playbackEpisodeNumber = foundEpisode
    Log.i(
        "HudsonWP",
        "JOINER_SERIES_RECOVERY_HIT series='${hitSeries.name}' seriesId=$resolvedSeriesId S${foundSeason}E${foundEpisode}"
    )
    // Invalidate cached spectator metadata so it reloads
    wpSpectatorLoadedKey = ""
    wpSpectatorMetaCurrentKey = ""
    wpSpectatorCachedPosterUrl = null
    wpSpectatorCachedTitle = null
    wpSpectatorCachedOverview = null
    wpSpectatorCachedMeta = null
    if (wpSpectatorOverlay != null) {
        loadWpSpectatorMetadata()
    }
}
