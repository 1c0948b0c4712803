/*
 * Tears down the shared live player completely and then calls a rebuild callback. Each step has
 * its own catch, so a failure in one does not skip the later steps.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.remote.InternalLogBuffer
import kotlinx.coroutines.delay

/**
 * L5 recovery step: full player destruction, then rebuild via callback.
 */
private suspend fun runRecoveryL5Steps(
    fastMode: Boolean,
    rebuild: () -> Unit
) {
    // 1. Stop existing player
    try {
        val oldPlayer = LivePlaybackManager.player
        oldPlayer?.stop()
        oldPlayer?.clearMediaItems()
    } catch (_: Throwable) {}

    // 2. Evict pooled HTTP connections
    try {
        // Later requests through this shared client open new connections instead of reusing pooled
        // ones.
        XtreamClient.sharedHttpClient.connectionPool.evictAll()
        InternalLogBuffer.log("PLAYBACK", "L5: OkHttp pool evicted")
    } catch (_: Throwable) {}

    // 3. Release player, clear references, cancel watchdog
    try {
        // Holding the LivePlaybackManager lock makes release and clearing of references one unit
        // for other code that locks the same object.
        synchronized(LivePlaybackManager) {
            val current = LivePlaybackManager.player
            if (current != null) {
                // Listeners are detached before release so none fire on the dying player.
                LivePlaybackManager.analyticsListener?.let { current.removeAnalyticsListener(it) }
                LivePlaybackManager.playerListener?.let { current.removeListener(it) }
                current.release()
                InternalLogBuffer.log("PLAYBACK", "L5: ExoPlayer released")
            }
            // References are cleared even when no player existed.
            LivePlaybackManager.analyticsListener = null
            LivePlaybackManager.playerListener = null
            LivePlaybackManager.player = null
            LivePlaybackManager.watchdogJob?.cancel()
            LivePlaybackManager.watchdogJob = null
        }
    } catch (_: Throwable) {}

    // 4. Wait, then recreate
    if (fastMode) delay(150L) else delay(1800L)

    // Rebuild errors are swallowed.
    try { rebuild() } catch (_: Throwable) {}
}
