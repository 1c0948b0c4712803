/*
 * Counts down to a resync deadline, shows "Go!", resumes the active player if the event says it is
 * playing, and hides the overlay.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.watchparty.RemoteWatchPartyManager
import kotlinx.coroutines.delay

internal suspend fun PlayerActivity.wpResyncCountdown(e: RemoteWatchPartyManager.Event.Resync) {
    while (true) {
        val ms = e.countdownEndAtMs - System.currentTimeMillis()
        if (ms <= 0L) break
        // Rounds up, so 1500 ms shows 2 and 1 ms shows 1.
        val secLeft = ((ms + 999L) / 1000L).toInt().coerceAtLeast(1)
        wpResyncCountdownTv?.text = secLeft.toString()
        delay(120)
    }
    wpResyncCountdownTv?.text = "Go!"
    delay(180)
    val p = if (playbackMode == "live") LivePlaybackManager.player else vodPlayer
    if (e.isPlaying) runCatching { p?.play() }
    hideWpResyncOverlay()
}
