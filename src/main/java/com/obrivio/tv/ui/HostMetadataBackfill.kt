/*
 * Applies a series match to the player's playback fields and rebroadcasts the stream to the watch
 * party. It does so only if the player still shows the stream the caller snapshotted.
 */
package com.obrivio.tv.ui

import android.util.Log
import com.obrivio.tv.watchparty.RemoteWatchPartyManager

internal fun PlayerActivity.applyHostMetadataBackfill(
    snapshotStreamUrl: String,
    snapshotVodMode: String,
    snapshotVodId: String,
    hit: HostBackfillHit,
    urlEpisodeId: String,
) {
    val liveUrl = streamUrl
    // A null mode or id becomes empty, so it equals an empty snapshot value; the series check
    // still rejects an empty mode.
    val liveMode = vodMode ?: ""
    val liveVodId = vodId ?: ""
    // A hit for an earlier stream, or for a non-series mode, is dropped so it cannot overwrite the
    // current stream's metadata.
    if (liveUrl != snapshotStreamUrl || liveMode != snapshotVodMode || liveVodId != snapshotVodId || !liveMode.equals("series", ignoreCase = true)) {
        Log.i(
            "HudsonWP",
            "HOST_BACKFILL_STALE_ABORT snapUrl=$snapshotStreamUrl liveUrl=$liveUrl snapMode=$snapshotVodMode liveMode=$liveMode snapVod=$snapshotVodId liveVod=$liveVodId",
        )
        return
    }
    vodSeriesTitle = hit.seriesTitle
    playbackSeriesId = hit.seriesId
    playbackSeasonNumber = hit.season
    playbackEpisodeNumber = hit.episode
    Log.i(
        "HudsonWP",
        "HOST_BACKFILL_HIT series='${hit.seriesTitle}' S${hit.season}E${hit.episode} seriesId=${hit.seriesId} epId=$urlEpisodeId",
    )
    lastWpStreamUrlBroadcast = ""
    // The broadcast's vodId is the series id from the hit, not the player's vodId.
    RemoteWatchPartyManager.broadcastStreamChange(
        streamUrl = liveUrl,
        title = vodName ?: "",
        vodId = hit.seriesId,
        vodMode = liveMode,
        posterUrl = vodCover ?: "",
        episodeId = urlEpisodeId,
        seriesTitle = hit.seriesTitle,
        seasonNumber = hit.season,
        episodeNumber = hit.episode,
    )
}
