package com.obrivio.tv.ui

import android.os.SystemClock
import com.obrivio.tv.ui.remote.InternalLogBuffer
import kotlinx.coroutines.delay

/**
 * The first attempt runs 30 s after start, then one every 30 s.
 */
internal suspend fun runHeartbeatReconnectLoop() {
    val heartbeatDelayMs = 30_000L
    // Hard reconnects before escalating to L5 recovery.
    val hardReconnectsBeforeL5 = 2
    // Never reset in the loop, so every attempt from the second on may escalate.
    var heartbeatAttempts = 0

    // Initial delay before the first attempt
    delay(heartbeatDelayMs)

    while (true) {
        val currentUrl = LivePlaybackManager.currentUrlValue?.trim().orEmpty()
        // Stops when there is nothing live to recover, clearing its own job reference.
        if (currentUrl.isBlank() || LivePlaybackManager.pausedForVod || LivePlaybackManager.pausedForExternalPlayback) {
            LivePlaybackManager.heartbeatReconnectJob = null
            break
        }
        heartbeatAttempts += 1
        InternalLogBuffer.log("PLAYBACK", "Watchdog heartbeat reconnect attempt=$heartbeatAttempts url=$currentUrl")

        // Escalate to L5 once enough hard reconnects failed and retunes are not too frequent.
        if (heartbeatAttempts >= hardReconnectsBeforeL5 &&
            LivePlaybackManager.retuneCallback != null &&
            android.os.SystemClock.elapsedRealtime() - LivePlaybackManager.lastRetuneAttemptAtMs >= 60_000L) {
            // If L5 is not handled, this attempt falls through to a hard reconnect.
            val handled = LivePlaybackManager.runRecoveryL5("heartbeat_$heartbeatAttempts")
            if (handled) {
                LivePlaybackManager.heartbeatReconnectJob = null
                break
            }
        }

        // Otherwise do a hard reconnect and check again after heartbeatDelayMs.
        LivePlaybackManager.notifyWatchdogUi(
            LivePlaybackManager.WatchdogUiEvent("RECOVERING", "Reconnecting\u2026", 4, 5)
        )
        LivePlaybackManager.forceReconnect("heartbeat_$heartbeatAttempts")

        delay(heartbeatDelayMs)
    }
}
