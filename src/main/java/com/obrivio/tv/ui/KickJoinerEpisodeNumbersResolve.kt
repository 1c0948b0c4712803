/*
 * Fetches the series details, finds the episode whose id matches, then on the main thread stores
 * its season and episode numbers, builds the spectator label and forces the spectator metadata to
 * reload. A failed fetch or a missing episode only logs and returns, leaving the player state
 * unchanged. The main-thread step first checks that the same content is still playing, so a late
 * result does not overwrite a newer title.
 */
package com.obrivio.tv.ui

import android.util.Log
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves season/episode numbers for a joiner's series episode from its episode id,
 * then refreshes the spectator metadata on the main thread.
 */
internal suspend fun PlayerActivity.kickJoinerEpisodeNumbersResolve(
    seriesId: String,
    episodeId: String,
    baseUrl: String,
    user: String,
    pass: String
) {
    Log.i("HudsonWP", "JOINER_EP_NUMS_RESOLVE_START seriesId=$seriesId episodeId=$episodeId")
    val api = XtreamClient(baseUrl, user, pass)
    // Keeps only the text after the first "::", or the whole id when there is none.
    val rawSeriesId = seriesId.substringAfter("::", seriesId)
    // Both a thrown exception and a failed result become null here.
    val info = runCatching { api.getSeriesInfoWithDetails(rawSeriesId).getOrNull() }.getOrNull()
    if (info == null) {
        Log.w("HudsonWP", "JOINER_EP_NUMS_RESOLVE_FAIL get_series_info returned null seriesId=$rawSeriesId")
        return
    }

    // Pairs each episode with its season and takes the first id match, so a duplicate id in a
    // later season is ignored.
    val match = info.seasons
        .flatMap { season -> season.episodes.map { it to season } }
        .firstOrNull { it.first.id == episodeId }

    if (match == null) {
        val totalEps = info.seasons.sumOf { it.episodes.size }
        Log.w(
            "HudsonWP",
            "JOINER_EP_NUMS_RESOLVE_NO_MATCH seriesId=$rawSeriesId episodeId=$episodeId scanned=$totalEps episodes"
        )
        return
    }

    withContext(Dispatchers.Main) {
        // Aborts only when neither the tracked episode id nor the id parsed from streamUrl
        // matches.
        if (playbackEpisodeId != episodeId && extractVodIdFromUrl(streamUrl) != episodeId) {
            Log.i("HudsonWP", "JOINER_EP_NUMS_STALE_ABORT — content changed mid-resolve")
            return@withContext
        }
        playbackSeasonNumber = match.first.seasonNumber
        playbackEpisodeNumber = match.first.episodeNumber
        playbackEpisodeId = match.first.id
        val safeTitle = match.first.title.trim()
        wpSpectatorCachedEpisode = buildString {
            // Pads to two digits, so season 1 episode 7 gives "S01 · E07".
            append(String.format("S%02d · E%02d", playbackSeasonNumber, playbackEpisodeNumber))
            if (safeTitle.isNotBlank()) append(" — \"$safeTitle\"")
        }
        Log.i(
            "HudsonWP",
            "JOINER_EP_NUMS_RESOLVE_HIT seriesId=$rawSeriesId episodeId=$episodeId " +
                    "S${playbackSeasonNumber}E${playbackEpisodeNumber} epTitle='$safeTitle'"
        )
        // Invalidate cached spectator metadata so it reloads
        wpSpectatorLoadedKey = ""
        wpSpectatorMetaCurrentKey = ""
        // The reload runs only while the overlay exists.
        if (wpSpectatorOverlay != null) {
            loadWpSpectatorMetadata()
        }
    }
}
