package com.obrivio.tv.watchparty

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.broadcastSync
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.channelIdProvider
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.deviceId
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.firebase
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.isPlayingProvider
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.lastKnownChannelId
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.lastKnownIsPlaying
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.lastKnownPositionMs
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.lastKnownStreamUrl
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.lastLoopBodyMs
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.positionMsProvider
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.pruneStaleParticipants
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.streamUrlProvider
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.vodEpisodeIdProvider
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.vodIdProvider
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.vodModeProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

/**
 * Host-side sync loop.
 *
 * Every tick the host writes current playback state to Firebase. The sleep
 * interval is adaptive: a slow previous tick doubles the gap before the
 * next write.
 */
internal suspend fun CoroutineScope.runSyncLoop(roomId: String) {
    // Posting through this handler runs the refresh on the main thread, whatever dispatcher the
    // loop uses.
    val mainHandler = Handler(Looper.getMainLooper())
    var broadcastCounter = 0
    while (isActive) {
        // BACKOFF: back off when previous drain overran the budget
        val backoffMs = if (lastLoopBodyMs > 1_500L) 2_000L else 0L
        // Normal cadence is 2 s; if the previous body took over 1.5 s the wait is 4 s.
        delay(2_000L + backoffMs)
        val loopStartMs = System.currentTimeMillis()
        // Refresh the cached snapshot on the main looper (UI-adjacent reads).
        val refreshed = CompletableDeferred<Unit>()
        mainHandler.post { refreshPlaybackState(); refreshed.complete(Unit) }
        refreshed.await()
        val positionMs = lastKnownPositionMs.coerceAtLeast(0L)
        val isPlaying  = lastKnownIsPlaying ?: false
        val streamUrl  = lastKnownStreamUrl
        val channelId  = lastKnownChannelId
        // A missing or throwing provider becomes an empty string. These run on the loop's thread,
        // not the main looper.
        val vodId      = runCatching { vodIdProvider?.invoke() ?: "" }.getOrDefault("")
        val vodMode    = runCatching { vodModeProvider?.invoke() ?: "" }.getOrDefault("")
        val vodEpId    = runCatching { vodEpisodeIdProvider?.invoke() ?: "" }.getOrDefault("")
        broadcastSync(positionMs, isPlaying, streamUrl, channelId, vodId, vodMode, vodEpId)
        // Keep-alive ping — updates lastSeen for this participant node.
        firebase.patchAsync(
            "rooms/$roomId/participants/$deviceId",
            JSONObject().put("lastSeen", System.currentTimeMillis())
        )
        // Every 30 ticks prune stale participants.
        broadcastCounter += 1
        // At 2 s ticks this is about once a minute, and slower when backing off.
        if (broadcastCounter % 30 == 0) {
            runCatching { pruneStaleParticipants(roomId) }
        }
        // Measure how long this iteration took and record the overrun
        // so the next BACKOFF check can react.
        lastLoopBodyMs = System.currentTimeMillis() - loopStartMs
        if (lastLoopBodyMs > 1_500L) {
            Log.w("RemoteWatchParty",
                "WP_HOST_LOOP_SLOW elapsedMs=$lastLoopBodyMs — backing off next tick")
        }
    }
}

/**
 * Best-effort refresh of the cached host playback snapshot. Called on the
 * main looper via [Handler.post]. Skips nulls + blanks.
 */
private fun refreshPlaybackState() {
    // One throwing provider skips the remaining reads for this refresh; earlier assignments stay.
    runCatching {
        positionMsProvider?.invoke()?.let { lastKnownPositionMs = it }
        isPlayingProvider?.invoke()?.let { lastKnownIsPlaying = it }
        // Blank values keep the previous URL or channel rather than clearing it.
        streamUrlProvider?.invoke()?.let { if (it.isNotBlank()) lastKnownStreamUrl = it }
        channelIdProvider?.invoke()?.let { if (it.isNotBlank()) lastKnownChannelId = it }
    }
}
