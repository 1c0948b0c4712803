package com.obrivio.tv.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.ui.PlayerView
import com.obrivio.tv.admin.PlaybackTracker
import java.lang.ref.WeakReference
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job

object LivePlaybackManager {

    internal var analyticsListener: AnalyticsListener? = null
    // Weak reference to the PlayerView bound to the shared player, so a rebuilt
    // player can be re-attached to it.
    @Volatile internal var attachedPlayerViewRef: WeakReference<PlayerView>? = null

    // Channel captured by pauseForBackground so resumeAfterBackground can replay it.
    private var backgroundSavedIndex: Int = 0
    private var backgroundSavedName: String? = null
    private var backgroundSavedUrl: String? = null

    @Volatile private var bufferRampJob: Job? = null
    @Volatile internal var currentChannelIndexValue: Int = 0
    @Volatile internal var currentChannelNameValue: String? = null
    private var currentQualityTier: Int = 0
    @Volatile internal var currentUrlValue: String? = null
    @Volatile private var isRecordingValue: Boolean = false
    internal var lastAudioProgressAtMs: Long = 0L
    internal var lastBufferedGrowthAtMs: Long = 0L
    private var lastFrameAdvanceAtMs: Long = 0L
    internal var lastProgressAtMs: Long = 0L
    private var lastQualityTierChangeAtMs: Long = 0L
    @Volatile internal var lastRealFrameAtMs: Long = 0L
    private var lastReconnectAtMs: Long = 0L
    private var lastRecoveryAttemptAtMs: Long = 0L
    internal var lastSampleBufferedMs: Long = 0L
    internal var lastSampleFrames: Long = 0L
    internal var lastSamplePosMs: Long = 0L
    private var lastStallAtMs: Long = 0L
    internal var lastVideoProgressAtMs: Long = 0L
    @Volatile private var liveDatasetValue: LiveDataset? = null
    private var metricsJob: Job? = null
    @Volatile private var pausedForBackground: Boolean = false
    @Volatile internal var pausedForExternalPlayback = false
    @Volatile internal var pausedForVod: Boolean = false
    @Volatile
    internal var player: ExoPlayer? = null
    internal var playerListener: Player.Listener? = null
    private var qualityTierChangesThisSession: Int = 0
    @Volatile private var recordingStartedAtMs: Long = 0L
    @Volatile internal var retuneCallback: (() -> Unit)? = null
    internal var slowChannelModeUntilMs: Long = 0L
    @Volatile internal var timeshiftActive: Boolean = false
    @Volatile internal var timeshiftBehindLiveMs: Long = 0L
    @Volatile internal var timeshiftBufferAvailableMs: Long = 0L
    @Volatile internal var totalRenderedFrames: Long = 0L
    internal var watchdogJob: Job? = null
    @Volatile internal var timeshiftIsLiveEdge: Boolean = true
    @Volatile private var timeshiftSpeed: Float = 1f
    @Volatile internal var muteMode: MuteMode = MuteMode.NONE
    internal val recentLoadErrors = ArrayDeque<Long>()
    internal val recentAudioUnderruns = ArrayDeque<Long>()
    internal val escalationEvents = ArrayDeque<Long>()
    private val stallEvents = ArrayDeque<Long>()
    private var currentChannelRecoveryKey: String = ""
    internal var currentStreamType: StreamType = StreamType.UNKNOWN

    internal enum class MuteMode { NONE, HOME, EXTERNAL }

    enum class StreamType { ADAPTIVE, SINGLE_BITRATE, UNKNOWN }

    fun pauseForVod(context: Context) {
        if (timeshiftActive) {
            stopTimeshiftInternal(context.applicationContext)
        }

        stopPauseTick()
        bufferRampJob?.cancel()
        bufferRampJob = null

        // Nothing is playing, so there is no player to release.
        val url = currentUrlValue
        // Returning before pausedForVod is set makes a later resumeAfterVod a no-op when nothing
        // was playing.
        if (url.isNullOrBlank()) {
            return
        }

        // currentUrlValue, name and index are deliberately kept, since resumeAfterVod replays from
        // them.
        pausedForVod = true
        releaseStreamGate()

        // Full teardown of the shared player; resumeAfterVod replays the channel.
        synchronized(this) {
            watchdogJob?.cancel()
            watchdogJob = null
            val p = player
            if (p != null) {
                // The view is detached and the listeners removed before release, so neither is
                // left holding a released player.
                runCatching { attachedPlayerViewRef?.get()?.player = null }
                runCatching { analyticsListener?.let { p.removeAnalyticsListener(it) } }
                runCatching { playerListener?.let { p.removeListener(it) } }
                runCatching { p.release() }
            }
            analyticsListener = null
            playerListener = null
            player = null
            // The view reference is dropped here, unlike in rebuildPlayerForAudioFallback, so
            // nothing re-binds to a player from this session.
            attachedPlayerViewRef = null
        }

        timeshiftActive = false
        timeshiftIsLiveEdge = true
        timeshiftBehindLiveMs = 0L
        timeshiftBufferAvailableMs = 0L
        timeshiftSpeed = 1f
        emitTimeshiftState()

        // Reset the playback metrics so the next play() starts from a clean slate.
        totalRenderedFrames = 0L
        lastSampleFrames = 0L
        lastSamplePosMs = 0L
        lastSampleBufferedMs = 0L
        // Progress timestamps are set to now rather than 0, so any age measured from them starts
        // at the reset.
        val nowReset = SystemClock.elapsedRealtime()
        lastProgressAtMs = nowReset
        lastBufferedGrowthAtMs = nowReset
        lastAudioProgressAtMs = nowReset
        lastVideoProgressAtMs = nowReset
        lastReconnectAtMs = 0L
        lastRecoveryAttemptAtMs = 0L
        recentLoadErrors.clear()
        recentAudioUnderruns.clear()
        escalationEvents.clear()
        stallEvents.clear()
        currentStreamType = StreamType.UNKNOWN
        currentQualityTier = 0
        qualityTierChangesThisSession = 0
        lastQualityTierChangeAtMs = 0L
        slowChannelModeUntilMs = 0L
        publishRemoteState("idle")
    }

    fun resumeAfterVod(context: Context) {
        if (!pausedForVod) return
        // The flag is cleared before the URL checks, so a missing channel still leaves the manager
        // unpaused.
        pausedForVod = false
        val url = currentUrlValue ?: return
        val name = currentChannelNameValue
        val index = currentChannelIndexValue
        if (url.isBlank()) return
        val ctx = context.applicationContext
        // Replay on the main looper; a failure is logged instead of propagated.
        Handler(Looper.getMainLooper()).post {
            runCatching {
                play(ctx, url, name, index)
                publishRemoteState()
            }.onFailure { Log.w("LivePlaybackManager", "resumeAfterVod deferred play failed", it) }
        }
    }

    /**
     * Stops playback while the app is in the background, remembering the
     * channel so [resumeAfterBackground] can replay it. Does nothing while
     * VOD owns playback or when already paused.
     */
    fun pauseForBackground(context: Context) {
        val url = currentUrlValue
        if (url.isNullOrBlank()) return
        if (pausedForVod) {
            return
        }
        if (pausedForBackground) return
        // stop() below clears currentUrlValue, so the channel is copied into the saved fields
        // first.
        backgroundSavedUrl = url
        backgroundSavedName = currentChannelNameValue
        backgroundSavedIndex = currentChannelIndexValue
        pausedForBackground = true
        stop(context)
    }

    fun resumeAfterBackground(context: Context) {
        if (!pausedForBackground) return
        // The flag is cleared before any early return, so a failed resume is not retried.
        pausedForBackground = false
        val url = backgroundSavedUrl
        val name = backgroundSavedName
        val index = backgroundSavedIndex
        if (url.isNullOrBlank()) return
        // VOD opened while backgrounded keeps ownership of playback.
        if (pausedForVod) return
        // The saved channel is cleared only after play is called; the VOD early return above
        // leaves it in place.
        play(context, url, name, index)
        backgroundSavedUrl = null
        backgroundSavedName = null
        backgroundSavedIndex = 0
    }

    fun stop(context: Context) {
        if (timeshiftActive) {
            stopTimeshiftInternal(context.applicationContext)
        }
        stopPauseTick()
        releaseStreamGate()
        bufferRampJob?.cancel()
        bufferRampJob = null
        // The stop calls are wrapped in runCatching so a player failure does not skip the state
        // reset that follows.
        val p = get(context)
        runCatching {
            p.playWhenReady = false
            p.stop()
            p.clearMediaItems()
        }
        metricsJob?.cancel()
        metricsJob = null
        cancelHeartbeatReconnect()
        PlaybackTracker.onStreamStopped()
        currentUrlValue = null
        currentChannelNameValue = null
        currentChannelIndexValue = 0
        // Clear pause state on any stop so the manager is never left paused.
        pausedForVod = false
        pausedForExternalPlayback = false
        timeshiftActive = false
        timeshiftIsLiveEdge = true
        timeshiftBehindLiveMs = 0L
        timeshiftBufferAvailableMs = 0L
        timeshiftSpeed = 1f
        emitTimeshiftState()
        if (isRecordingValue) {
            isRecordingValue = false
            recordingStartedAtMs = 0L
            emitRecordingState()
        }
        totalRenderedFrames = 0L
        lastSampleFrames = 0L
        lastFrameAdvanceAtMs = 0L
        lastRealFrameAtMs = 0L
        lastSamplePosMs = 0L
        lastSampleBufferedMs = 0L
        // Progress timestamps are set to now rather than 0, so any age measured from them starts
        // at the reset.
        val nowReset = SystemClock.elapsedRealtime()
        lastProgressAtMs = nowReset
        lastBufferedGrowthAtMs = nowReset
        lastAudioProgressAtMs = nowReset
        lastVideoProgressAtMs = nowReset
        lastReconnectAtMs = 0L
        lastRecoveryAttemptAtMs = 0L
        recentLoadErrors.clear()
        recentAudioUnderruns.clear()
        escalationEvents.clear()
        stallEvents.clear()
        currentStreamType = StreamType.UNKNOWN
        currentQualityTier = 0
        qualityTierChangesThisSession = 0
        lastQualityTierChangeAtMs = 0L
        lastStallAtMs = 0L
        slowChannelModeUntilMs = 0L
        currentChannelRecoveryKey = ""
        if (muteMode != MuteMode.NONE) {
            applyVolumeInternal(0f)
        }
        publishRemoteState("idle")
    }

    val currentUrl: String?
        get() = currentUrlValue

    fun setRetuneCallback(cb: (() -> Unit)?) {
        retuneCallback = cb
    }

    val currentName: String?
        get() = currentChannelNameValue

    val currentIndex: Int
        get() = currentChannelIndexValue

    /**
     * Only the index changes; the URL and name stay as they were.
     */
    fun setIndex(index: Int) {
        currentChannelIndexValue = index
        // The channel changed; re-emit so subscribers see its state.
        emitRecordingState()
        emitTimeshiftState()
        publishRemoteState()
    }

    fun setLiveDataset(categories: List<LiveCategoryRef>, channels: List<LiveChannelRef>) {
        liveDatasetValue = LiveDataset(categories = categories, channels = channels)
    }

    fun getLiveDataset(): LiveDataset? = liveDatasetValue

    fun findChannelById(channelId: String): LiveChannelRef? {
        // Ids are trimmed, and a blank id matches nothing; with duplicate ids the first channel in
        // the list wins.
        val id = channelId.trim()
        if (id.isBlank()) return null
        return liveDatasetValue?.channels?.firstOrNull { it.id == id }
    }

    fun findChannelInCategory(categoryId: String, channelId: String): LiveChannelRef? {
        val categoryKey = categoryId.trim()
        val channelKey = channelId.trim()
        // Both the category and the channel id must match, so the same channel id in another
        // category is not returned.
        if (categoryKey.isBlank() || channelKey.isBlank()) return null
        return liveDatasetValue?.channels?.firstOrNull {
            it.categoryId == categoryKey && it.id == channelKey
        }
    }

    fun channelsInCategory(categoryId: String): List<LiveChannelRef> {
        val key = categoryId.trim()
        // A blank key or "all" (in any case) returns every channel; with no dataset loaded the
        // result is an empty list.
        return liveDatasetValue?.let { dataset ->
            if (key.isBlank() || key.equals("all", ignoreCase = true)) dataset.channels
            else dataset.channels.filter { it.categoryId == key }
        } ?: emptyList()
    }

    internal fun rebuildPlayerForAudioFallback(ctx: Context) {
        // Channel details are read before teardown so the rebuild can replay the same channel.
        val url = currentUrlValue ?: return
        val name = currentChannelNameValue
        val index = currentChannelIndexValue
        synchronized(this) {
            val p = player
            if (p != null) {
                runCatching { attachedPlayerViewRef?.get()?.player = null }
                runCatching { analyticsListener?.let { p.removeAnalyticsListener(it) } }
                runCatching { playerListener?.let { p.removeListener(it) } }
                runCatching { p.release() }
            }
            analyticsListener = null
            playerListener = null
            // attachedPlayerViewRef is kept here so the new player can be bound to the same view.
            player = null
        }
        // Build a fresh player for the same channel, then re-bind the attached view to it.
        play(ctx, url, name, index, forceRebuild = true)
        // The view is re-bound after play, because play assigns the new player.
        runCatching { attachedPlayerViewRef?.get()?.player = player }
    }
}
