/*
 * Records playback health signals from media3 analytics events as counters and timestamps on
 * LivePlaybackManager's shared state. Every timestamp comes from SystemClock.elapsedRealtime, so
 * the stored times are monotonic and comparable with each other. Frame events advance the frame
 * total and the last-progress time. Audio underruns and load errors go into deques that are pruned
 * against a trailing cutoff on each insert. The first rendered frame also closes any pending EOS
 * recovery by logging how long it took.
 */
package com.obrivio.tv.ui

import android.os.SystemClock
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import com.obrivio.tv.ui.remote.InternalLogBuffer
import java.io.IOException

/**
 * Listener de analytics para LivePlaybackManager.
 */
internal class WatchdogAnalyticsListener : AnalyticsListener {
    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        LivePlaybackManager.totalRenderedFrames += 1
        val now = SystemClock.elapsedRealtime()
        LivePlaybackManager.lastVideoProgressAtMs = now
        val eosStart = LivePlaybackManager.eosRecoveryStartAtMs
        // A zero start time means no recovery is pending. For example, a start of 10_000 and a
        // frame at 12_500 log elapsedMs=2500.
        if (eosStart > 0L) {
            InternalLogBuffer.log(
                "PLAYBACK",
                "EOS_RECOVERY_FIRST_FRAME elapsedMs=${now - eosStart} reason=${LivePlaybackManager.eosRecoveryReason} count=${LivePlaybackManager.eosRecoveryCount} channel=${LivePlaybackManager.currentChannelNameValue ?: ""}"
            )
            // Clearing the start and reason makes this log fire once per recovery, until a new
            // start time is set.
            LivePlaybackManager.eosRecoveryStartAtMs = 0L
            LivePlaybackManager.eosRecoveryReason = ""
        }
        LivePlaybackManager.publishRemoteState()
    }

    override fun onVideoFrameProcessingOffset(
        eventTime: AnalyticsListener.EventTime,
        totalProcessingOffsetUs: Long,
        frameCount: Int
    ) {
        // Reports with zero frames leave the progress time unchanged, so they do not count as
        // video progress.
        if (frameCount > 0) {
            LivePlaybackManager.totalRenderedFrames += frameCount
            LivePlaybackManager.lastVideoProgressAtMs = SystemClock.elapsedRealtime()
        }
    }

    override fun onAudioUnderrun(
        eventTime: AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long
    ) {
        val now = SystemClock.elapsedRealtime()
        LivePlaybackManager.recentAudioUnderruns.addLast(now)
        // The cutoff trails by 30 seconds, so with now at 100_000 the cutoff passed is 70_000.
        LivePlaybackManager.pruneTimedDeque(LivePlaybackManager.recentAudioUnderruns, now - 30_000L)
        InternalLogBuffer.log(
            "PLAYBACK",
            "Watchdog audio underrun bufferSize=$bufferSize bufferMs=$bufferSizeMs elapsedFeedMs=$elapsedSinceLastFeedMs"
        )
    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {
        // Canceled loads return before any state changes, so they are neither counted nor logged.
        if (wasCanceled) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        LivePlaybackManager.lastLoadErrorAtMs = now
        LivePlaybackManager.recentLoadErrors.addLast(now)
        // Load errors use a 60-second cutoff, twice the underrun cutoff.
        LivePlaybackManager.pruneTimedDeque(LivePlaybackManager.recentLoadErrors, now - 60_000L)
        InternalLogBuffer.log(
            "PLAYBACK",
            "Watchdog load error detected class=${error.javaClass.simpleName}",
            error
        )
    }
}
