package com.obrivio.tv.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.ui.PlayerView
import com.obrivio.tv.ui.timeshift.TimeShiftBufferService
import com.obrivio.tv.ui.timeshift.TimeshiftStorage
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * A process-wide singleton. All state lives here, so each field is shared across screens and reset
 * only by explicit calls.
 */
@OptIn(UnstableApi::class)
object LivePlaybackManager {

    /**
     * Records why audio is muted so it can be restored to lastAudibleVolume later.
     */
    private enum class MuteMode {
        NONE,
        HOME,
        EXTERNAL
    }

    enum class StreamType {
        ADAPTIVE,
        SINGLE_BITRATE,
        UNKNOWN
    }

    private const val TAG = "LivePlaybackManager"
    private const val TAG_TS = "LivePlaybackManagerTS"

    private const val MAX_TIER_CHANGES_PER_CHANNEL_SESSION = 6
    private val CONN_LIMITED_HOST_MARKERS = listOf("trxdns", "trex")

    private inline fun ts(msg: () -> String) {
        Log.d(TAG_TS, msg())
    }

    // -----------------------------
    // Config
    // -----------------------------
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Retune policy
    private const val RETUNE_COOLDOWN_MS = 60_000L

    private const val VIDEO_FREEZE_SURFACE_HEAL_MS = 1_500L   // audio>>video freeze before surface heal

    // Surface healing
    private const val SURFACE_HEAL_MAX_ATTEMPTS = 2
    private const val SURFACE_HEAL_MIN_INTERVAL_MS = 3_000L
    private const val SURFACE_SWITCH_GRACE_MS = 2_000L

    // Quality tier / stall escalation
    private const val MAX_ESCALATIONS_PER_WINDOW = 3                // stall escalations allowed within window
    /**
     * 600,000 ms; together with MAX_ESCALATIONS_PER_WINDOW this allows at most 3 escalations per
     * 10 minutes.
     */
    private const val ESCALATION_WINDOW_MS = 10 * 60_000L           // 10 minutes
    private const val QUALITY_RELAX_MIN_MS = 2 * 60_000L            // 2 minutes

    // Circuit breaker (provider-wide load error storm)
    private const val CB_WINDOW_MS = 60_000L
    private const val CB_THRESHOLD = 5
    private const val CB_COOLDOWN_MS = 30_000L

    // Connection-limited cooldown
    private const val CONN_LIMITED_COOLDOWN_MS = 35_000L

    private const val QUALITY_TIER_CHANGE_COOLDOWN_MS = 30_000L

    // --- Dead stream cool-off after repeated stalls ---
    private const val DEAD_STREAM_ESCALATIONS = 2
    private var lastStallAtMs: Long = 0L
    private var consecutiveStallEscalations: Int = 0
    @Volatile private var cbTrippedUntilMs: Long = 0L
    @Volatile private var dolbyHwDecoderCached: Boolean? = null

    // Live buffer tuning / cushion
    private const val CUSHION_TARGET_OFFSET_MS = 12_000L
    private const val CUSHION_MIN_SPEED = 0.94f
    private const val CUSHION_MAX_SPEED = 1.06f

    // Watchdog
    private const val WATCHDOG_CHECK_EVERY_MS = 500L
    private const val WATCHDOG_STALL_MS_NORMAL = 2_500L
    private const val WATCHDOG_STALL_MS_LOW_END = 5_000L
    private const val VIDEO_ONLY_STUCK_MS_NORMAL = 6_000L
    private const val VIDEO_ONLY_STUCK_MS_LOW_END = 10_000L
    private const val WATCHDOG_MIN_POS_DELTA_MS = 220L

    private const val LONG_UPTIME_RETUNE_MS = 5 * 60_000L

    // Slow channel detection
    private const val SLOW_CHANNEL_STALL_THRESHOLD = 2
    private const val SLOW_CHANNEL_WINDOW_MS = 60_000L
    private const val SLOW_CHANNEL_EXIT_STABLE_MS = 10 * 60_000L

    // Timeshift disk budget and segment length
    private const val TS_HARD_CAP_BYTES = 2L * 1024 * 1024 * 1024
    /**
     * 400 MiB = 419,430,400 bytes.
     */
    private const val TS_SAFETY_MARGIN_BYTES = 400L * 1024 * 1024
    /**
     * Passed to the buffer service as the segment length in seconds.
     */
    private const val TS_SEGMENT_SECONDS = 4

    // Toast throttling
    private const val TOAST_MIN_INTERVAL_MS = 10_000L
    @Volatile
    private var lastDevToastAtMs: Long = 0L

    @Volatile private var federationToastShownThisSession: Boolean = false

    /**
     * 0 means no reconnect has happened yet in this process.
     */
    private var lastReconnectAtMs = 0L

    // Recovery state
    private var currentRecoveryStep = 0
    private var lastRecoveryAttemptAtMs: Long = 0L
    private var lastRetuneAttemptAtMs: Long = 0L
    @Volatile private var retuneCallback: (() -> Unit)? = null
    @Volatile private var eosRecoveryCount: Int = 0
    @Volatile private var eosRecoveryStartAtMs: Long = 0L
    @Volatile private var eosRecoveryReason: String = ""
    private var heartbeatReconnectJob: Job? = null

    // Watchdog state
    private var watchdogJob: Job? = null
    private var metricsJob: Job? = null
    private var watchdogConfig = WatchdogConfig(true, "gentle", "12s", "allow_lower", 30_000L, false, true, "gentle", 3, 300_000L)
    private var lastWatchdogConfigReadAtMs: Long = 0L
    @Volatile private var watchdogUiListener: ((WatchdogUiEvent) -> Unit)? = null
    private var lastProgressAtMs: Long = 0L
    private var lastAudioProgressAtMs: Long = 0L
    private var lastVideoProgressAtMs: Long = 0L
    private var lastBufferedGrowthAtMs: Long = 0L
    private var lastFrameAdvanceAtMs: Long = 0L
    private var lastLoadErrorAtMs: Long = 0L
    private var lastSampleBufferedMs: Long = 0L
    private var lastSampleFrames: Long = 0L
    private var lastSamplePosMs: Long = 0L
    @Volatile private var lastRealFrameAtMs: Long = 0L
    @Volatile private var totalRenderedFrames: Long = 0L
    /**
     * Timestamp queues. Only the ArrayDeque type is used here, which is not synchronised, so
     * access is expected from one thread.
     */
    private val recentLoadErrors = ArrayDeque<Long>()
    private val recentAudioUnderruns = ArrayDeque<Long>()
    private val escalationEvents = ArrayDeque<Long>()
    private val stallEvents = ArrayDeque<Long>()
    private val cbFailureTimestamps = ArrayDeque<Long>()

    // Quality tier state
    private var currentQualityTier: Int = 0
    private var lastQualityTierChangeAtMs: Long = 0L
    private var qualityTierChangesThisSession: Int = 0
    private var currentStreamType: StreamType = StreamType.UNKNOWN

    // Provider gating
    @Volatile private var gatedProviderId: String? = null
    /**
     * A concurrent set, so ids can be added and checked from different threads without extra
     * locking.
     */
    private val attemptedProviderIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
    @Volatile private var releasedForConnLimit: Boolean = false

    // --- Slow channel / recurrent audio-video dropout detection ---
    private var slowChannelModeUntilMs: Long = 0L
    @Volatile private var currentChannelTunedAtMs: Long = 0L
    @Volatile private var currentChannelIndexValue: Int = 0
    @Volatile private var currentChannelNameValue: String? = null
    @Volatile private var currentUrlValue: String? = null
    @Volatile private var liveDatasetValue: LiveDataset? = null

    @Volatile private var appContext: Context? = null
    @Volatile private var player: ExoPlayer? = null

    // Timeshift (segmented TS buffer)
    @Volatile private var timeshiftEnabled: Boolean = false
    @Volatile private var timeshiftActive: Boolean = false
    @Volatile private var timeshiftBehindLiveMs: Long = 0L
    @Volatile private var timeshiftBufferAvailableMs: Long = 0L
    @Volatile private var timeshiftSpeed: Float = 1.0f
    @Volatile private var tsMaxBytes: Long = 0L
    private var analyticsListener: AnalyticsListener? = null

    // When true, a detached PlayerView should not pause playback.
    @Volatile
    private var keepPlayingForOverlay: Boolean = false

    @Volatile private var guidePreviewOwnsAudio: Boolean = false

    // Audio muting
    @Volatile private var muteMode: MuteMode = MuteMode.NONE
    @Volatile private var lastAudibleVolume: Float = 1.0f

    @Volatile private var tsPlaylistPath: String? = null
    @Volatile private var tsChannelId: String? = null
    @Volatile private var tsSourceUrl: String? = null

    private var playerListener: Player.Listener? = null

    // Recording state listener
    @Volatile private var recordingListener: ((RecordingState) -> Unit)? = null
    @Volatile private var recordingEnabled: Boolean = false
    @Volatile private var recordingStartedAtMs: Long = 0L

    // Timeshift state listener
    @Volatile private var timeshiftListener: ((TimeshiftState) -> Unit)? = null

    // Catch-up state
    @Volatile
    private var catchupActive: Boolean = false
    @Volatile private var pendingCatchupSeekToStart: Boolean = false

    @Volatile private var isRecordingValue: Boolean = false

    // Live buffer cushion / ramp
    @Volatile private var cushionActive: Boolean = false
    @Volatile private var bufferRampJob: Job? = null
    @Volatile private var prefetchJob: Job? = null

    // Live-edge gate
    private val L1_CONFIRM_MS = 4_000L
    @Volatile private var awaitingL1Confirm: Boolean = false

    // timeshift status receiver
    @Volatile private var tsReceiverRegistered: Boolean = false

    private var currentChannelRecoveryKey: String = ""

    /**
     * Receives status broadcasts from TimeShiftBufferService. Intents with any other action are
     * ignored.
     */
    private val timeshiftStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            if (intent.action != "com.obrivio.tv.timeshift.STATUS") return

            val status = intent.getStringExtra("extra_status").orEmpty()
            val msg = intent.getStringExtra("extra_status_message").orEmpty()
            intent.getLongExtra("extra_available_ms", 0L)
            val evictedPaused = intent.getBooleanExtra("extra_evicted_paused", false)

            if (status == "failed") {
                Log.w(TAG_TS, "Timeshift service failure: $msg")
                // Stop timeshift cleanly so UI/service state doesn't get stuck.
                timeshiftActive = false
                timeshiftIsLiveEdge = true
                timeshiftBehindLiveMs = 0L
                // Read the source before stopTimeshiftInternal, which clears tsSourceUrl; reading
                // it afterwards would leave only currentUrlValue to fall back on.
                val src = tsSourceUrl ?: currentUrlValue
                val ctx = context ?: appContext
                // Without a source URL or a context, only the flags above are reset: the service
                // is not stopped and nothing is replayed.
                if (!src.isNullOrBlank() && ctx != null) {
                    stopTimeshiftInternal(ctx)
                    // Fall back to playing the direct source.
                    play(ctx, src, currentChannelNameValue, currentChannelIndexValue)
                }
            }

            // Buffer limit reached or paused position evicted: if paused beyond the buffered window,
            // jump back to the live position and resume.
            val eosReason = status == "buffer_limit" || evictedPaused
            if (eosReason) {
                val p = player
                if (p != null && !p.playWhenReady) {
                    // Only a paused position at or beyond the buffered window is moved; a pause
                    // still inside the window is left alone.
                    if (timeshiftBehindLiveMs >= timeshiftBufferAvailableMs) {
                        runCatching {
                            player?.seekToDefaultPosition()
                            player?.playWhenReady = true
                            player?.play()
                        }
                        timeshiftBehindLiveMs = (timeshiftBufferAvailableMs - 1_000L).coerceAtLeast(0L)
                        timeshiftIsLiveEdge = timeshiftBehindLiveMs <= 5_000L
                    }
                }
            }

            // Runs for every status broadcast, not only failures, so listeners always see the
            // latest flags.
            emitTimeshiftState()
            publishRemoteState()
        }
    }

    @Volatile
    private var timeshiftIsLiveEdge: Boolean = true

    @Volatile
    private var backBufferDurationMs: Long = 3 * 60_000L // default 3 minutes

    @Volatile private var pausedForBackground: Boolean = false
    @Volatile private var pausedForVod: Boolean = false
    @Volatile private var pausedForExternalPlayback: Boolean = false
    private var backgroundSavedUrl: String? = null
    private var backgroundSavedName: String? = null
    private var backgroundSavedIndex: Int = 0

    private var surfaceHealAttempts: Int = 0
    private var lastSurfaceHealAtMs: Long = 0L
    private var lastSurfaceRebindAtMs: Long = 0L
    @Volatile private var lastSurfaceSwitchAtMs: Long = 0L
    /**
     * Weak, so this singleton does not keep a detached PlayerView and its Activity alive.
     */
    @Volatile private var attachedPlayerViewRef: WeakReference<PlayerView>? = null
    private val SURFACE_REBIND_COOLDOWN_MS = 15_000L

    @Volatile private var pauseTickJob: Job? = null

    private fun stopTimeshiftInternal(context: Context) {
        // Failures are swallowed so the local state below is still reset even if the service
        // cannot be stopped.
        try {
            TimeShiftBufferService.stop(context.applicationContext)
        } catch (_: Throwable) {
            // ignore
        }
        stopPauseTick()

        // The id is captured before tsChannelId is nulled below, so the IO cleanup still knows
        // which channel's files to remove.
        tsChannelId?.let { id ->
            val appCtx = context.applicationContext
            scope.launch(Dispatchers.IO) {
                TimeshiftStorage.stopTimeshiftCleanup(appCtx, id)
            }
        }

        tsChannelId = null
        tsSourceUrl = null
        tsPlaylistPath = null
        timeshiftActive = false
        timeshiftIsLiveEdge = true
        timeshiftBehindLiveMs = 0L
        timeshiftBufferAvailableMs = 0L

        emitTimeshiftState()
        publishRemoteState()
    }

    /** True when the player is currently sourced from the local segmented timeshift buffer. */
    private fun isPlayingTimeshift(): Boolean {
        // Matched on the URI text: a "/timeshift/" path ending in "buffer.m3u8" is treated as the
        // local buffer, regardless of timeshiftActive.
        val itemUrl = player?.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
        return itemUrl.contains("/timeshift/", ignoreCase = true) && itemUrl.endsWith("buffer.m3u8", ignoreCase = true)
    }

    fun seekBack(ms: Long) {
        if (!timeshiftEnabled) { Log.w(TAG_TS, "TS_TRANSPORT seekBack BLOCKED timeshiftEnabled=false"); return }
        if (ms <= 0L) return

        val exo = player ?: return

        // Clamp to back buffer window.
        val maxBehind = backBufferDurationMs.coerceAtLeast(0L)
        // Once the position is at the back-buffer limit, further seekBack calls do nothing and
        // emit no state.
        if (timeshiftBehindLiveMs >= maxBehind) {
            ts { "TS_TRANSPORT seekBack CAPPED behind=$timeshiftBehindLiveMs max=$maxBehind" }
            return
        }

        // Marks timeshift as active even though this method never starts the buffer service.
        if (!timeshiftActive) {
            timeshiftActive = true
        }
        timeshiftIsLiveEdge = false

        // Relative seek from the current position.
        val posBefore = exo.currentPosition
        // Clamped at 0 so a seek longer than the current position lands at the start of the
        // window.
        val target = (posBefore - ms).coerceAtLeast(0L)
        try {
            exo.seekTo(target)
        } catch (t: Throwable) {
            Log.e(TAG_TS, "TS_TRANSPORT seekBack FAILED", t)
        }
        val posAfter = exo.currentPosition
        ts { "TS_TRANSPORT seekBack ms=$ms posBefore=$posBefore posAfter=$posAfter target=$target behind=$timeshiftBehindLiveMs max=$maxBehind" }

        val lo = exo.currentLiveOffset
        // Prefer the player's own live offset. Without one, add the requested step, capped at the
        // window. Example: behind 10,000, ms 30,000, max 180,000 gives 40,000.
        timeshiftBehindLiveMs = if (lo != C.TIME_UNSET && lo >= 0L) lo.coerceAtMost(maxBehind) else (timeshiftBehindLiveMs + ms).coerceAtMost(maxBehind)
        // Anything within 5 seconds of live counts as the live edge.
        timeshiftIsLiveEdge = timeshiftBehindLiveMs <= 5_000L
        emitTimeshiftState()
        publishRemoteState()
    }

    fun seekForward(ms: Long) {
        if (!timeshiftEnabled) { Log.w(TAG_TS, "TS_TRANSPORT seekForward BLOCKED timeshiftEnabled=false"); return }
        if (ms <= 0L) return
        val exo = player ?: return

        val behind = timeshiftBehindLiveMs.coerceAtLeast(0L)
        // Already at live: normalise the state and emit it so the UI can clear any stale "behind"
        // display.
        if (behind <= 0L) {
            timeshiftBehindLiveMs = 0L
            timeshiftIsLiveEdge = true
            ts { "TS_TRANSPORT seekForward SKIPPED already at live edge" }
            emitTimeshiftState()
            publishRemoteState()
            return
        }

        val posBefore = exo.currentPosition
        val target = (posBefore + ms).coerceAtLeast(0L)
        try { exo.seekTo(target) } catch (t: Throwable) { Log.e(TAG_TS, "TS_TRANSPORT seekForward FAILED", t) }
        val posAfter = exo.currentPosition
        ts { "TS_TRANSPORT seekForward ms=$ms posBefore=$posBefore posAfter=$posAfter target=$target behindBefore=$behind" }

        val lo = exo.currentLiveOffset
        val newBehind = when {
            // Without a live offset, subtract the step and stop at zero. Example: behind 20,000,
            // ms 30,000 gives 0, which snaps to live below.
            lo != C.TIME_UNSET && lo >= 0L -> lo.coerceAtLeast(0L)
            else -> (behind - ms).coerceAtLeast(0L)
        }
        timeshiftBehindLiveMs = newBehind
        timeshiftIsLiveEdge = newBehind <= 5_000L

        // Within 5 seconds of live, this jumps to the default position and leaves timeshift,
        // rather than staying a few seconds behind.
        if (timeshiftIsLiveEdge) {
            stopPauseTick()
            timeshiftActive = false
            try {
                exo.seekToDefaultPosition()
                exo.playWhenReady = true
                exo.play()
            } catch (_: Throwable) {}
        } else {
            timeshiftActive = true
        }

        emitTimeshiftState()
        publishRemoteState()
    }

    private fun startTimeshiftInternal(context: Context, channelId: String, sourceUrl: String?) : Boolean {
        val appCtx = context.applicationContext
        // The receiver is registered before the service starts, so an early "failed" or
        // "buffer_limit" broadcast is still handled.
        ensureTimeshiftStatusReceiver(appCtx)
        tsChannelId = channelId
        tsSourceUrl = sourceUrl

        // Compute a safe disk budget for TS.
        val safeMax = computeSafeTimeshiftMaxBytes(appCtx)
        tsMaxBytes = safeMax
        tsPlaylistPath = TimeshiftStorage.playlistFile(appCtx, channelId).absolutePath
        TimeShiftBufferService.start(appCtx, channelId, sourceUrl, safeMaxBytes = safeMax, segmentSeconds = TS_SEGMENT_SECONDS)

        // Always returns true; failures are reported later through the status broadcast.
        return true
    }

}
