package com.obrivio.tv.ui

import kotlinx.coroutines.delay

internal suspend fun runBufferRamp() {
    // Nothing to grow if the window is already full.
    if (LivePlaybackManager.timeshiftBufferAvailableMs >= LivePlaybackManager.backBufferDurationMs) return
    // Grow the available timeshift window ~1s for every 1s of playback,
    // up to the back buffer duration.
    delay(1000)
    while (true) {
        val p = LivePlaybackManager.player
        // Only playing time counts, e.g. a 60 s back buffer fills after 60 s of playback.
        if (p != null && p.isPlaying) {
            LivePlaybackManager.timeshiftBufferAvailableMs =
                (LivePlaybackManager.timeshiftBufferAvailableMs + 1_000L)
                    .coerceAtMost(LivePlaybackManager.backBufferDurationMs)
            if (LivePlaybackManager.timeshiftEnabled) LivePlaybackManager.emitTimeshiftState()
        }
        // Checked even while paused, so polling continues every second until full.
        if (LivePlaybackManager.timeshiftBufferAvailableMs >= LivePlaybackManager.backBufferDurationMs) break
        delay(1000)
    }
}
