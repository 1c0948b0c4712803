package com.obrivio.tv.ui

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import com.obrivio.tv.device.DeviceProfileRegistry
import java.util.Locale
import kotlinx.coroutines.Job

/**
 * Process-wide holder of the single shared ExoPlayer and the live, timeshift, recording, mute and
 * watchdog state around it.
 */
object LivePlaybackManager {

    @Volatile var player: ExoPlayer? = null
        private set
    @Volatile internal var appContext: Context? = null
    @Volatile internal var currentUrlValue: String? = null
    @Volatile internal var currentChannelNameValue: String? = null
    @Volatile internal var currentChannelIndexValue: Int = 0
    @Volatile internal var pausedForVod: Boolean = false
    @Volatile internal var pausedForExternalPlayback: Boolean = false
    @Volatile private var catchupActive: Boolean = false
    @Volatile internal var pendingCatchupSeekToStart: Boolean = false

    @Volatile var keepPlayingForOverlay: Boolean = false

    @Volatile internal var timeshiftEnabled: Boolean = false
    @Volatile internal var timeshiftActive: Boolean = false
    @Volatile internal var timeshiftIsLiveEdge: Boolean = true
    @Volatile internal var timeshiftBehindLiveMs: Long = 0L
    @Volatile internal var timeshiftBufferAvailableMs: Long = 0L
    @Volatile private var timeshiftListener: ((TimeshiftState) -> Unit)? = null

    @Volatile private var timeshiftSpeed: Float = 1.0f

    @Volatile private var recordingEnabled: Boolean = false
    @Volatile private var isRecordingValue: Boolean = false
    @Volatile private var recordingStartedAtMs: Long = 0L
    @Volatile private var recordingListener: ((RecordingState) -> Unit)? = null

    internal enum class MuteMode {
        NONE,
        HOME,
        EXTERNAL
    }

    /**
     * NONE means audible; HOME and EXTERNAL both keep the player at volume 0 until unmuteForLive
     * resets this to NONE.
     */
    @Volatile internal var muteMode: MuteMode = MuteMode.NONE

    /**
     * Only positive volumes are stored here, so muting to 0 never loses the level that unmuting
     * restores.
     */
    @Volatile internal var lastAudibleVolume: Float = 1f
    @Volatile private var guidePreviewOwnsAudio: Boolean = false

        fun goLive() {
        val p = player ?: return
        // Does nothing unless timeshift is enabled; the state below is reset even if the seek or
        // play call throws.
        if (!timeshiftEnabled) return

        stopPauseTick()
        try {
            p.seekToDefaultPosition()
            p.playWhenReady = true
            p.play()
        } catch (_: Throwable) {}

        timeshiftActive = false
        timeshiftIsLiveEdge = true
        timeshiftBehindLiveMs = 0L
        timeshiftSpeed = 1.0f
        emitTimeshiftState()
        publishRemoteState()
    }

    // ------------------------------------------------------------------
    // Internals

    private fun applyTimeshiftSpeedInternal(speed: Float) {
        val p = player ?: return
        try {
            p.setPlaybackParameters(PlaybackParameters(speed))

                        // Audio plays only at normal (1x) speed; any other speed is muted.
                        if (speed == 1f) {
                            // Returning to 1x restores sound only when nothing else holds it
                            // silent; the 0.05 floor keeps a restore from landing at 0.
                            if (muteMode == MuteMode.NONE && !guidePreviewOwnsAudio) {
                                applyVolumeInternal(lastAudibleVolume.coerceIn(0.05f, 1f))
                            }
                        } else {
                            applyVolumeInternal(0f)
                        }
        } catch (_: Throwable) {}
    }

    private fun buildTimeshiftChannelKey(): String {
        val safeIndex = currentChannelIndexValue.coerceAtLeast(0)
        // Example: name "  News " with index -3 gives "News-idx_0"; a null or blank name with
        // index 2 gives "live-idx_2".
        val safeName = currentChannelNameValue?.trim().takeUnless { it.isNullOrBlank() } ?: "live"
        return "$safeName-idx_$safeIndex"
    }

    internal fun emitTimeshiftState() {
        timeshiftListener?.invoke(
            TimeshiftState(
                timeshiftEnabled,
                timeshiftEnabled && timeshiftActive,
                timeshiftIsLiveEdge,
                timeshiftBehindLiveMs.coerceAtLeast(0L),
                timeshiftBufferAvailableMs.coerceAtLeast(0L)
            )
        )
    }

    // Recording hooks
    // ------------------------------------------------------------------

    fun setRecordingListener(listener: ((RecordingState) -> Unit)?) {
        recordingListener = listener
        emitRecordingState()
    }

    fun enableRecording(enabled: Boolean) {
        recordingEnabled = enabled
        // Disabling also clears any recording in progress, so isRecording() turns false at once.
        if (!enabled) {
            isRecordingValue = false
            recordingStartedAtMs = 0L
        }
        emitRecordingState()
        publishRemoteState()
    }

    fun isRecordingEnabled(): Boolean = recordingEnabled

    fun isRecording(): Boolean = recordingEnabled && isRecordingValue

    fun startRecording() {
        // A repeated start is a no-op, so the first start time is kept.
        if (!recordingEnabled || isRecordingValue) return
        isRecordingValue = true
        recordingStartedAtMs = System.currentTimeMillis()
        emitRecordingState()
        publishRemoteState()
    }

    fun stopRecording() {
        if (!recordingEnabled || !isRecordingValue) return
        isRecordingValue = false
        recordingStartedAtMs = 0L
        emitRecordingState()
        publishRemoteState()
    }

    private fun emitRecordingState() {
        recordingListener?.invoke(
            RecordingState(
                recordingEnabled,
                recordingEnabled && isRecordingValue,
                currentChannelNameValue,
                currentChannelIndexValue,
                recordingStartedAtMs
            )
        )
    }

    // ------------------------------------------------------------------
    // Shared mute/volume control

        fun currentSharedVolume(): Float = player?.volume ?: 0f

        fun currentMuteMode(): String = muteMode.name

        fun muteForHome() {
        muteMode = MuteMode.HOME
        applyVolumeInternal(0f)

        if (isConnectionLimitedUrl(currentUrlValue)) {
            // Connection-limited hosts get a full stop instead of a pause; this flag tells
            // unmuteForLive it must re-tune rather than just resume.
            releasedForConnLimit = true

            // Cancelled and cleared before the player is stopped below.
            watchdogJob?.cancel()
            watchdogJob = null

            // Release the stream gate and stop the player, dropping its media items.
            releaseStreamGate()

            try {
                player?.apply {
                    playWhenReady = false
                    stop()
                    clearMediaItems()
                }
            } catch (_: Throwable) {
            }

            android.util.Log.d(
                "LivePlaybackManager",
                "LIVE_GUIDE_AUDIO_STATE state=HOME_MUTED_CONNLIMIT_RELEASED muteMode=${currentMuteMode()}"
            )
            publishRemoteState()
            return
        }

        // Other hosts are only paused, keeping the media items so unmute can resume without
        // re-tuning.
        try { player?.pause() } catch (_: Throwable) {}

        android.util.Log.d(
            "LivePlaybackManager",
            "LIVE_GUIDE_AUDIO_STATE state=HOME_MUTED volume=${currentSharedVolume()} muteMode=${currentMuteMode()}"
        )

        publishRemoteState()
    }

        fun setLiveAudioTrackEnabled(context: Context, enabled: Boolean) {
        val p = get(context)
        try {
            p.trackSelectionParameters = p.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !enabled)
                .build()
        } catch (_: Throwable) {}
    }

        fun unmuteForLive(volume: Float = lastAudibleVolume.coerceIn(0.05f, 1f)) {
        muteMode = MuteMode.NONE
        // Un-muting also ends the external-playback standby, so remote state reports live again.
        pausedForExternalPlayback = false

        // If the stream was released for connection-limit safety, un-mute requires
        // a full re-tune because the player was stopped and cleared.
        if (releasedForConnLimit) {
            // Cleared first, so a missing context or URL falls through to the plain resume path
            // below.
            releasedForConnLimit = false
            val ctx = appContext
            val url = currentUrlValue
            if (ctx != null && !url.isNullOrBlank()) {
                // Rebuild playback for the current channel.
                play(ctx, url, currentChannelNameValue, currentChannelIndexValue, forceRebuild = true)
                // Volume is set after play() so it applies to the rebuilt playback.
                applyVolumeInternal(volume)
                android.util.Log.d(
                    "LivePlaybackManager",
                    "LIVE_GUIDE_AUDIO_STATE state=LIVE_UNMUTED_CONNLIMIT_RETUNE muteMode=${currentMuteMode()}"
                )
                publishRemoteState()
                return
            }
        }

        try { player?.play() } catch (_: Throwable) {}
        applyVolumeInternal(volume)

        android.util.Log.d(
            "LivePlaybackManager",
            "LIVE_GUIDE_AUDIO_STATE state=LIVE_UNMUTED volume=${currentSharedVolume()} muteMode=${currentMuteMode()}"
        )

        publishRemoteState()
    }


        fun pauseAndMuteForExternalPlayback(context: Context) {
        val p = get(context)
        // Flags are set before pausing so the remote state published at the end reports standby.
        pausedForExternalPlayback = true
        muteMode = MuteMode.EXTERNAL

        try {
            p.playWhenReady = false
            p.pause()
        } catch (_: Throwable) { }

        applyVolumeInternal(0f)

        // Reset watchdog sampling baselines.
        totalRenderedFrames = 0L
        lastSampleFrames = 0L
        lastSamplePosMs = p.currentPosition
        lastSampleBufferedMs = p.bufferedPosition
        val t0 = android.os.SystemClock.elapsedRealtime()
        lastProgressAtMs = t0
        lastBufferedGrowthAtMs = t0
        lastAudioProgressAtMs = t0
        lastVideoProgressAtMs = t0
        lastReconnectAtMs = 0L
        lastRecoveryAttemptAtMs = 0L
        recentLoadErrors.clear()
        recentAudioUnderruns.clear()
        escalationEvents.clear()

        publishRemoteState()
    }

    // LIVE TV GUIDE AUDIO OWNERSHIP:
    // Transfers audible output between fullscreen Live and the compact guide preview
    // without re-tuning. When preview owns audio, full Live must remain silent.
    fun setGuidePreviewOwnsAudio(previewOwns: Boolean) {
        guidePreviewOwnsAudio = previewOwns
        // While the preview owns audio, full Live stays silent; giving ownership back restores
        // sound only if not muted.
        if (previewOwns) {
            applyVolumeInternal(0f)
        } else if (muteMode == MuteMode.NONE) {
            applyVolumeInternal(lastAudibleVolume.coerceIn(0.05f, 1f))
        }
        publishRemoteState()
    }

    fun setLiveVolume(volume: Float) {
        val clamped = volume.coerceIn(0f, 1f)
        // Remember the requested volume, but keep the shared ExoPlayer silent while
        // muted or while the guide preview owns audio.
        if (clamped > 0f) lastAudibleVolume = clamped
        if (muteMode == MuteMode.NONE && !guidePreviewOwnsAudio) {
            applyVolumeInternal(clamped)
        } else {
            applyVolumeInternal(0f)
        }
        publishRemoteState()
    }

    internal fun applyVolumeInternal(volume: Float) {
        val p = player ?: return
        // Preview ownership overrides every caller, including unmute and speed restore.
        val effectiveVolume = if (guidePreviewOwnsAudio) 0f else volume
        try { p.volume = effectiveVolume.coerceIn(0f, 1f) } catch (_: Throwable) {}
    }

    // ------------------------------------------------------------------
    // Remote state publishing

    private fun publishRemoteState(forceMode: String? = null) {
        val p = player
        val url = currentUrlValue ?: ""
        val name = currentChannelNameValue ?: ""
        val idx = currentChannelIndexValue

        // Paused for VOD or external playback is reported as idle and not playing.
        val isStandby = pausedForVod || pausedForExternalPlayback

        // A forceMode value wins even over standby.
        val mode = forceMode ?: when {
            isStandby -> "idle"
            url.isNotBlank() -> "live"
            else -> "idle"
        }

        val playing = when {
            isStandby -> false
            p != null -> p.isPlaying
            else -> false
        }

        // Outside live mode the title is always "HudsonTV" and the URL is sent empty; in live mode
        // a blank name becomes "Live TV".
        val titleToSend = if (mode == "live") name.ifBlank { "Live TV" } else "HudsonTV"
        val urlToSend = if (mode == "live") url else ""

        val state = com.obrivio.tv.remote.RemoteState(
            mode,
            titleToSend,
            playing,
            0L,
            0L,
            idx,
            name,
            urlToSend
        )
        com.obrivio.tv.remote.RemoteStateBus.publish(state)
    }

    // ------------------------------------------------------------------
    // Watchdog state

    @Volatile private var watchdogUiListener: ((WatchdogUiEvent) -> Unit)? = null

    @Volatile internal var totalRenderedFrames: Long = 0L
    internal var lastSampleFrames: Long = 0L
    internal var lastSamplePosMs: Long = 0L
    internal var lastSampleBufferedMs: Long = 0L
    internal var lastProgressAtMs: Long = 0L
    internal var lastBufferedGrowthAtMs: Long = 0L

    internal var lastAudioProgressAtMs: Long = 0L
    internal var lastVideoProgressAtMs: Long = 0L

    private var lastReconnectAtMs: Long = 0L
    internal var watchdogJob: Job? = null

    private val CONN_LIMITED_HOST_MARKERS = listOf("trxdns", "trex")
    @Volatile private var releasedForConnLimit: Boolean = false

    internal val recentLoadErrors = ArrayDeque<Long>()
    internal val recentAudioUnderruns = ArrayDeque<Long>()
    internal val escalationEvents = ArrayDeque<Long>()
    private var lastRecoveryAttemptAtMs: Long = 0L

    internal fun stallToleranceMs(): Long {
        // Falls back to the 2.5 s default when no context has been stored; low-end hardware gets 5
        // s.
        val ctx = appContext ?: return 2_500L
        return if (DeviceProfileRegistry.current(ctx).isLowEndHardware()) 5_000L else 2_500L
    }

    private fun videoOnlyStuckMs(): Long {
        // Same fallback rule: 6 s by default or without a context, 10 s on low-end hardware.
        val ctx = appContext ?: return 6_000L
        val p = DeviceProfileRegistry.current(ctx)
        return if (p.isLowEndHardware()) 10_000L else 6_000L
    }

    private fun isConnectionLimitedUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // Locale.US keeps lowercasing independent of the device locale; the markers are matched
        // anywhere in the URL, path included.
        val u = url.lowercase(Locale.US)
        return CONN_LIMITED_HOST_MARKERS.any { u.contains(it) }
    }

        fun isConnectionLimited(url: String?): Boolean = isConnectionLimitedUrl(url)

    // Checks once for an AC-3/E-AC-3 decoder and caches the result.
    @Volatile private var dolbyHwDecoderCached: Boolean? = null
    private fun hasDolbyHwDecoder(): Boolean {
        // A false result, including one caused by a failed codec query, is cached too and never
        // rechecked.
        dolbyHwDecoderCached?.let { return it }
        val found = try {
            val list = android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS)
            list.codecInfos.any { ci ->
                !ci.isEncoder && ci.supportedTypes.any {
                    it.equals("audio/ac3", ignoreCase = true) ||
                    it.equals("audio/eac3", ignoreCase = true)
                }
            }
        } catch (_: Throwable) { false }
        dolbyHwDecoderCached = found
        return found
    }

    fun setCatchupActive(on: Boolean) { catchupActive = on }

    fun playCatchup(context: Context, url: String, channelName: String?, index: Int?) {
        // Both flags are set before play() so the rebuild happens with catch-up already marked and
        // the seek to start pending.
        catchupActive = true
        pendingCatchupSeekToStart = true
        play(context, url, channelName, index, forceRebuild = true)
    }

        fun setWatchdogUiListener(listener: ((WatchdogUiEvent) -> Unit)?) {
        watchdogUiListener = listener
    }
    fun propCurrentUrl(): String? = currentUrlValue
}
