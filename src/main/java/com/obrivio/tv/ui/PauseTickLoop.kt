package com.obrivio.tv.ui

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/**
 * 1Hz pause timeshift tick loop.
 *
 * Polls the player's live offset once per second, updates the timeshift
 * distance and live-edge flag, and emits the timeshift and remote state.
 */
internal suspend fun pauseTickLoop(exo: ExoPlayer) {
    // The first tick lands one second after the loop starts, not at once.
    delay(1000L)
    while (true) {
        val live = exo.currentLiveOffset
        if (live != C.TIME_UNSET && live >= 0L) {
            LivePlaybackManager.timeshiftBehindLiveMs = live
        } else {
            // No usable live offset: grow the distance by one tick, capped by the available buffer.
            val cap = LivePlaybackManager.timeshiftBufferAvailableMs
                .coerceAtLeast(LivePlaybackManager.backBufferDurationMs)
            // The cap is the larger of the two buffer values. For example, at 59000 behind with a
            // cap of 60000, the distance becomes 60000 and then holds there.
            LivePlaybackManager.timeshiftBehindLiveMs =
                (LivePlaybackManager.timeshiftBehindLiveMs + 1000L).coerceAtMost(cap)
        }
        // 4999 ms behind still counts as the live edge; 5000 ms does not.
        LivePlaybackManager.timeshiftIsLiveEdge =
            LivePlaybackManager.timeshiftBehindLiveMs < 5000L
        LivePlaybackManager.emitTimeshiftState()
        LivePlaybackManager.publishRemoteState()
        delay(1000L)
    }
}
