package com.obrivio.tv.ui

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlin.math.abs

/**
 * Samples the player every 500 ms. It tries surface heals or a reconnect for video-only freezes,
 * and hands longer stalls to handleStall.
 */
internal suspend fun watchdogLoop(exo: ExoPlayer) {
    while (true) {
        delay(500L)
        // With no player, the tick is skipped; the delay at the top of the loop still paces the
        // next try.
        val p = LivePlaybackManager.player ?: continue
        val now = SystemClock.elapsedRealtime()
        // Re-read the watchdog config at most every 30s.
        if (now - LivePlaybackManager.lastWatchdogConfigReadAtMs > 30_000L) {
            // Suspends on the IO dispatcher, so this tick waits for the read to finish.
            LivePlaybackManager.watchdogConfig = readWatchdogConfigAsync()
            LivePlaybackManager.lastWatchdogConfigReadAtMs = now
        }
        val cfg = LivePlaybackManager.watchdogConfig
        if (!cfg.enabled || cfg.level == "off") {
            LivePlaybackManager.markProgress(p)
            continue
        }
        if (!p.playWhenReady || (p.playbackState != Player.STATE_READY && p.playbackState != Player.STATE_BUFFERING)) {
            LivePlaybackManager.markProgress(p)
            continue
        }
        // For 2 s after a surface switch, the tick is skipped.
        if (now - LivePlaybackManager.lastSurfaceSwitchAtMs < 2_000L) {
            LivePlaybackManager.markProgress(p)
            continue
        }
        val posNow = p.currentPosition
        val bufferedNow = p.bufferedPosition
        // Movement of either the position or the rendered-frame count counts
        // as progress; both must be stuck before stall recovery is engaged.
        val framesNow = LivePlaybackManager.totalRenderedFrames
        // With 500 ms sampling, a jump of at least 220 ms in position counts as movement.
        val advanced = abs(posNow - LivePlaybackManager.lastSamplePosMs) >= 220L
        val framesProgressed = framesNow != LivePlaybackManager.lastSampleFrames
        // Buffered position must grow by more than 200 ms to count as buffer growth.
        if (bufferedNow > LivePlaybackManager.lastSampleBufferedMs + 200L) {
            LivePlaybackManager.lastBufferedGrowthAtMs = now
        }
        // Timeshift: read the live offset only for live media items.
        if (LivePlaybackManager.timeshiftEnabled && p.isCurrentMediaItemLive) {
            val liveOffset = p.currentLiveOffset
            if (liveOffset != C.TIME_UNSET && liveOffset >= 0L) {
                val newIsLiveEdge = liveOffset < 5_000L
                val changed = LivePlaybackManager.timeshiftBehindLiveMs != liveOffset
                LivePlaybackManager.timeshiftBehindLiveMs = liveOffset
                LivePlaybackManager.timeshiftIsLiveEdge = newIsLiveEdge
                // If we reached live again after pause, clear timeshift/pause state.
                if (newIsLiveEdge && LivePlaybackManager.timeshiftActive && p.isPlaying) {
                    LivePlaybackManager.timeshiftActive = false
                    LivePlaybackManager.stopPauseTick()
                }
                // The timeshift state is emitted only when the offset actually changed.
                if (changed) LivePlaybackManager.emitTimeshiftState()
            }
        }
        // Video-only surface heal. Playback is READY with playWhenReady set,
        // but no real video frame has been rendered for at least 1.5s.
        // Heal by detaching + reattaching the PlayerView's player so the
        // surface binding is rebuilt, without a reconnect.
        val videoStale = LivePlaybackManager.lastRealFrameAtMs > 0L &&
            (now - LivePlaybackManager.lastRealFrameAtMs) >= 1_500L
        // Heals are at least 3 s apart, and none run within 2 s of a surface switch.
        if (videoStale &&
            p.playbackState == Player.STATE_READY &&
            p.playWhenReady &&
            (now - LivePlaybackManager.lastSurfaceHealAtMs) >= 3_000L &&
            (now - LivePlaybackManager.lastSurfaceSwitchAtMs) >= 2_000L &&
            !LivePlaybackManager.pausedForVod &&
            !LivePlaybackManager.pausedForExternalPlayback
        ) {
            // The weak reference may already be cleared, and the view may now show another player;
            // either way no re-attach is tried.
            val attachedView = LivePlaybackManager.attachedPlayerViewRef?.get()
            val staleEscalatedMs = now - LivePlaybackManager.lastRealFrameAtMs
            // Cap surface re-attach attempts. After the cap is exhausted,
            // fall through to a real reconnect.
            if (LivePlaybackManager.surfaceHealAttempts < 2 &&
                attachedView != null && attachedView.player === p
            ) {
                LivePlaybackManager.lastSurfaceHealAtMs = now
                LivePlaybackManager.surfaceHealAttempts++
                runCatching {
                    // Failures here are swallowed, but the attempt still uses up budget.
                    attachedView.player = null
                    attachedView.player = exo
                }
                com.obrivio.tv.ui.remote.InternalLogBuffer.log(
                    "PLAYBACK",
                    "Fast surface heal #${LivePlaybackManager.surfaceHealAttempts} (frozen ${staleEscalatedMs}ms, audio live)",
                )
                android.util.Log.i("SURFDIAG", "fast surface heal #${LivePlaybackManager.surfaceHealAttempts} (frozen ${staleEscalatedMs}ms, audio live)")
            } else if (LivePlaybackManager.surfaceHealAttempts >= 2) {
                // Re-attach budget exhausted: reset it and force a reconnect.
                LivePlaybackManager.lastSurfaceHealAtMs = now
                // After this reset, the next freeze again gets two re-attaches before a reconnect.
                LivePlaybackManager.surfaceHealAttempts = 0
                com.obrivio.tv.ui.remote.InternalLogBuffer.log(
                    "PLAYBACK",
                    "Video-only freeze persisted ${staleEscalatedMs}ms — escalating to reconnect",
                )
                android.util.Log.i("SURFDIAG", "video-only freeze → forceReconnect (frozen ${staleEscalatedMs}ms)")
                LivePlaybackManager.forceReconnect("video_only_freeze")
            }
        } else if (!videoStale) {
            // Video is rendering again — reset the heal budget so a future
            // freeze gets a fresh re-attach allowance.
            LivePlaybackManager.surfaceHealAttempts = 0
        }
        // On progress the tick ends here, so the stall checks below never run.
        if (advanced || framesProgressed) {
            LivePlaybackManager.lastAudioProgressAtMs = now
            LivePlaybackManager.lastVideoProgressAtMs = now
            LivePlaybackManager.markRealProgress(p)
            // Real progress is back: give the quality tier a chance to relax.
            LivePlaybackManager.maybeRelaxQualityTier(p, now, cfg)
            // Slow-channel mode ends once playback is still clean past its deadline.
            if (LivePlaybackManager.slowChannelModeUntilMs > 0L &&
                now >= LivePlaybackManager.slowChannelModeUntilMs
            ) {
                LivePlaybackManager.slowChannelModeUntilMs = 0L
                com.obrivio.tv.ui.remote.InternalLogBuffer.log(
                    "PLAYBACK",
                    "Slow channel mode cleared after stability window",
                )
            }
            // Only load errors from the last 60 s are kept.
            LivePlaybackManager.pruneTimedDeque(
                LivePlaybackManager.recentLoadErrors,
                now - 60_000L,
            )
            continue
        }
        val stalledForMs = now - LivePlaybackManager.lastProgressAtMs
        if (stalledForMs < LivePlaybackManager.stallToleranceMs()) continue
        // A null classification means no action this tick.
        val mode = LivePlaybackManager.classifyStall(p, now) ?: continue
        LivePlaybackManager.handleStall(mode, p, cfg, now)
    }
}
