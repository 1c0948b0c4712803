/*
 * Owns one shared ExoPlayer for live TV and the state around it. get() builds the player lazily
 * and records the application context. play() either resumes the same URL or stops and prepares a
 * new source. pauseForVod, pauseForBackground, stop and release take it down again. A watchdog fed
 * by progress timestamps classifies stalls through classifyStall. handleStall then climbs a
 * recovery ladder (nudge, seek back, reconnect, external retune) under cooldowns, escalation caps,
 * a circuit breaker and adaptive quality tiers. Timeshift transport, mute ownership between live,
 * guide preview and home, recording flags and the channel dataset are held in shared fields here.
 * Most mutators end by emitting listener state and publishing a RemoteState.
 */
package com.obrivio.tv.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.PlayerView
import com.obrivio.tv.admin.PlaybackTracker
import com.obrivio.tv.admin.TelemetryCounters
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.LiveAlternateUrls
import com.obrivio.tv.data.ProviderStreamGate
import com.obrivio.tv.device.DeviceProfileRegistry
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.remote.RemoteStateBus
import com.obrivio.tv.ui.remote.InternalLogBuffer
import com.obrivio.tv.ui.timeshift.TimeShiftBufferService
import com.obrivio.tv.ui.timeshift.TimeshiftStorage
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(UnstableApi::class)
object LivePlaybackManager {
    /**
     * NONE lets live audio play. HOME is set by muteForHome and EXTERNAL by
     * pauseAndMuteForExternalPlayback. Any value other than NONE makes play(), setLiveVolume and
     * stop() write volume 0, and only unmuteForLive sets it back to NONE.
     */
    internal enum class MuteMode {
        NONE,
        HOME,
        EXTERNAL
    }

    // StreamType — distinguishes how many video quality representations the stream exposes.
    // Quality assist only runs on ADAPTIVE sources: a single-bitrate source has only one
    // representation, and a cap could exclude it, leaving no tracks to play.
    enum class StreamType {
        ADAPTIVE,       // assist applies
        SINGLE_BITRATE, // assist skipped
        UNKNOWN         // assist skipped
    }

    private const val TAG = "LivePlaybackManager"
    private const val TAG_TS = "LivePlaybackManagerTS"

    /**
     * Non-forced applyQualityTier calls stop changing tiers once this many distinct changes have
     * been counted. Forced relax steps bypass the cap. The counter is reset on channel swap, stop,
     * teardown and watchdog restart.
     */
    private const val MAX_TIER_CHANGES_PER_CHANNEL_SESSION = 6
    /**
     * Matched as lowercase substrings anywhere in the URL by isConnectionLimitedUrl. A match makes
     * muteForHome drop the stream entirely and gives handleStall a 35 s cooldown floor.
     */
    private val CONN_LIMITED_HOST_MARKERS = listOf("trxdns", "trex")

    /**
     * Every timeshift transport trace goes through this helper at debug level under TAG_TS.
     */
    private inline fun ts(msg: () -> String) {
        Log.d(TAG_TS, msg())
    }

    /**
     * Main.immediate runs launched work at once when the caller is already on the main thread. The
     * SupervisorJob keeps one failing child (watchdog, ramp, metrics, retune) from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Retune policy
    private const val RETUNE_COOLDOWN_MS = 60_000L

    private const val VIDEO_FREEZE_SURFACE_HEAL_MS = 1_500L   // audio>>video freeze before surface heal

    // Surface healing
    private const val SURFACE_HEAL_MAX_ATTEMPTS = 2
    private const val SURFACE_HEAL_MIN_INTERVAL_MS = 3_000L
    /**
     * forceReconnect returns false for this long after notifySurfaceSwitch, which attach and
     * detach both call, so a view change does not trigger a reconnect.
     */
    private const val SURFACE_SWITCH_GRACE_MS = 2_000L

    // Quality tier / stall escalation
    private const val MAX_ESCALATIONS_PER_WINDOW = 3                // stall escalations allowed within window
    /**
     * Window over which escalationEvents is pruned in handleStall. For example, escalations at 0,
     * 1 and 2 minutes fill the cap of 3, so a stall at 3 minutes goes to the heartbeat reconnect
     * instead. At 10.5 minutes the first entry has aged out and escalation resumes.
     */
    private const val ESCALATION_WINDOW_MS = 10 * 60_000L           // 10 minutes
    /**
     * Floor for the hold in maybeRelaxQualityTier. The wait is max(cfg.stabilityWindowMs, 2 min),
     * measured both since the last stall and since the last tier change.
     */
    private const val QUALITY_RELAX_MIN_MS = 2 * 60_000L            // 2 minutes

    // Circuit breaker (provider-wide load error storm)
    private const val CB_WINDOW_MS = 60_000L
    /**
     * cbRecordFailure trips the breaker when this many failures fall inside CB_WINDOW_MS. For
     * example, failures at 0, 10, 20, 30 and 40 s trip it on the fifth, and cbIsTripped stays true
     * until 70 s.
     */
    private const val CB_THRESHOLD = 5
    private const val CB_COOLDOWN_MS = 30_000L

    // Connection-limited cooldown
    private const val CONN_LIMITED_COOLDOWN_MS = 35_000L

    /**
     * Non-forced tier changes are refused within 30 s of the last applied change, so two stalls 10
     * s apart cannot step quality down twice.
     */
    private const val QUALITY_TIER_CHANGE_COOLDOWN_MS = 30_000L

    // --- Dead stream cool-off after repeated stalls ---
    private const val DEAD_STREAM_ESCALATIONS = 2
    /**
     * Stamped by handleStall once a stall passes the cooldown gate. maybeRelaxQualityTier measures
     * stable time from it, and stop() and release() zero it.
     */
    private var lastStallAtMs: Long = 0L
    /**
     * Incremented on every escalation that reaches the recovery ladder. It is zeroed by
     * markRealProgress and on channel swap. At DEAD_STREAM_ESCALATIONS (2), handleStall tries an
     * L5 retune labelled dead_stream.
     */
    private var consecutiveStallEscalations: Int = 0

    // Circuit breaker stays open until this elapsed-realtime timestamp.
    @Volatile
    private var cbTrippedUntilMs: Long = 0L

    // Checks once for an AC-3/E-AC-3 decoder and caches the result.
    @Volatile private var dolbyHwDecoderCached: Boolean? = null

    // Live buffer tuning / cushion
    private const val CUSHION_TARGET_OFFSET_MS = 12_000L
    private const val CUSHION_MIN_SPEED = 0.94f
    private const val CUSHION_MAX_SPEED = 1.06f

    // Watchdog
    private const val WATCHDOG_CHECK_EVERY_MS = 500L
    /**
     * Returned by stallToleranceMs on normal hardware; low-end devices get the 5 s value.
     * classifyStall treats a buffer, video or audio clock older than this as stalled.
     */
    private const val WATCHDOG_STALL_MS_NORMAL = 2_500L
    private const val WATCHDOG_STALL_MS_LOW_END = 5_000L
    /**
     * How long the rendered-frame counter may stay unchanged while audio keeps moving before
     * classifyStall calls it DECODER_STUCK. Low-end devices get 10 s.
     */
    private const val VIDEO_ONLY_STUCK_MS_NORMAL = 6_000L
    private const val VIDEO_ONLY_STUCK_MS_LOW_END = 10_000L
    private const val WATCHDOG_MIN_POS_DELTA_MS = 220L

    /**
     * handleStall promotes to an L5 retune when the channel was tuned at least this long ago and
     * the recovery step is 2 or more. For example, a channel tuned 6 minutes ago that reaches step
     * 2 gets retuned, provided the 60 s retune throttle allows it.
     */
    private const val LONG_UPTIME_RETUNE_MS = 5 * 60_000L

    // Slow channel detection
    private const val SLOW_CHANNEL_STALL_THRESHOLD = 2
    /**
     * stallEvents keeps only the last 60 s. Two stalls inside that window
     * (SLOW_CHANNEL_STALL_THRESHOLD) count as a slow channel.
     */
    private const val SLOW_CHANNEL_WINDOW_MS = 60_000L
    /**
     * On a repeated stall, slowChannelModeUntilMs is pushed to now plus 10 minutes. It is cleared
     * on channel swap and teardown.
     */
    private const val SLOW_CHANNEL_EXIT_STABLE_MS = 10 * 60_000L

    // Timeshift disk budget and segment length
    private const val TS_HARD_CAP_BYTES = 2L * 1024 * 1024 * 1024
    /**
     * Subtracted from usable disk space before the timeshift budget is clamped to 256 MB..2 GB in
     * computeSafeTimeshiftMaxBytes.
     */
    private const val TS_SAFETY_MARGIN_BYTES = 400L * 1024 * 1024
    /**
     * Passed to the buffer service as its segment length when timeshift starts.
     */
    private const val TS_SEGMENT_SECONDS = 4

    // Toast throttling
    private const val TOAST_MIN_INTERVAL_MS = 10_000L
    @Volatile
    private var lastDevToastAtMs: Long = 0L

    @Volatile internal var federationToastShownThisSession: Boolean = false

    /**
     * forceReconnect refuses a second reconnect within 1 s of this stamp. Teardown paths zero it
     * so the first reconnect after a re-tune is not blocked.
     */
    private var lastReconnectAtMs = 0L
    /**
     * 0 means no escalation yet. handleStall raises it to 1..3 and dispatches L1, L2 or L4 (step 3
     * maps to L4). It is reset on channel swap, by retryCurrentStream and by
     * resetWatchdogCounters.
     */
    internal var currentRecoveryStep: Int = 0
    /**
     * Start of the cooldown that handleStall checks first. The surface re-bind path also sets it,
     * so a re-bind holds off the ladder for a full cooldown.
     */
    private var lastRecoveryAttemptAtMs: Long = 0L
    /**
     * Throttles runRecoveryL5 to one retune per 60 s. It is cleared on channel swap so a new
     * channel can be retuned right away.
     */
    internal var lastRetuneAttemptAtMs: Long = 0L
    /**
     * Set through setRetuneCallback. When it is null, runRecoveryL5 returns false and handleStall
     * never promotes to L5.
     */
    @Volatile internal var retuneCallback: (() -> Unit)? = null
    /**
     * Incremented by runRecoveryL5 only for reasons starting with stream_ended or dead_stream.
     */
    @Volatile
    internal var eosRecoveryCount = 0

    // EOS / stream-ended recovery timer
    @Volatile
    internal var eosRecoveryStartAtMs: Long = 0L
    /**
     * Set together with eosRecoveryStartAtMs and eosRecoveryCount by runRecoveryL5 for
     * end-of-stream style reasons.
     */
    @Volatile
    internal var eosRecoveryReason: String = ""
    /**
     * At most one heartbeat job runs, because scheduleHeartbeatReconnect returns while it is
     * active. It is cancelled on channel swap, stop and release.
     */
    internal var heartbeatReconnectJob: Job? = null
    /**
     * Launched by startWatchdog. It is cancelled by pauseForVod, release and the
     * connection-limited branch of muteForHome, so no stall handling runs against a released or
     * cleared player.
     */
    internal var watchdogJob: Job? = null
    /**
     * Restarted on each full rebuild in play() and cancelled by stop() and release().
     */
    private var metricsJob: Job? = null
    /**
     * Positional defaults: enabled, level gentle, stability 12s, fallback allow_lower, cooldown 30
     * s, diagnostics overlay off, adaptive assist on, aggressiveness gentle, max tier 3, stability
     * window 5 min. readWatchdogConfig returns this while appContext is null, and notifyWatchdogUi
     * reads its overlay flag.
     */
    internal var watchdogConfig = WatchdogConfig(true, "gentle", "12s", "allow_lower", 30_000L, false, true, "gentle", 3, 300_000L)
    internal var lastWatchdogConfigReadAtMs: Long = 0L

    // ------------------------------------------------------------------
    // Watchdog state

    @Volatile private var watchdogUiListener: ((WatchdogUiEvent) -> Unit)? = null
    /**
     * Along with the next three clocks, set to now by markProgress, so any call to it restarts
     * stall detection from zero.
     */
    internal var lastProgressAtMs: Long = 0L

    /**
     * classifyStall compares the audio, video and buffered-growth clocks separately against
     * stallToleranceMs to tell buffer stalls from decoder stalls.
     */
    internal var lastAudioProgressAtMs: Long = 0L
    internal var lastVideoProgressAtMs: Long = 0L
    /**
     * Age of this clock combined with STATE_BUFFERING gives BUFFER_UNDERRUN. Combined with recent
     * load errors it gives SOURCE_DEAD.
     */
    internal var lastBufferedGrowthAtMs: Long = 0L
    /**
     * Moved only by markProgress, and only when totalRenderedFrames changed since the previous
     * sample. A value of 0 means no frame was seen yet: classifyStall then skips its frame rules,
     * while scheduleSurfaceRenderCheck re-binds.
     */
    private var lastFrameAdvanceAtMs: Long = 0L
    /**
     * classifyStall counts an error 1..tolerance ms old as recent. While this is still 0, now
     * minus 0 is far outside that range.
     */
    internal var lastLoadErrorAtMs: Long = 0L
    internal var lastSampleBufferedMs: Long = 0L
    internal var lastSampleFrames: Long = 0L
    internal var lastSamplePosMs: Long = 0L
    /**
     * Stamped for every video frame about to render by the frame metadata listener in
     * attachWatchdogAndListeners. It is zeroed on stop, release and watchdog restart.
     */
    @Volatile internal var lastRealFrameAtMs: Long = 0L

    /**
     * Compared against lastSampleFrames by markProgress. Teardown and watchdog restart zero it so
     * the first sample of a new session starts fresh.
     */
    @Volatile internal var totalRenderedFrames: Long = 0L

    /**
     * Two or more entries alone make hasRecentLoadError true in classifyStall, whatever their age.
     */
    internal val recentLoadErrors = ArrayDeque<Long>()
    /**
     * Pruned to the last 15 s inside classifyStall. Three or more entries trigger the underrun
     * rules.
     */
    internal val recentAudioUnderruns = ArrayDeque<Long>()
    /**
     * One timestamp per escalation in handleStall, pruned to ESCALATION_WINDOW_MS before the
     * per-channel cap is checked.
     */
    internal val escalationEvents = ArrayDeque<Long>()
    /**
     * One timestamp per stall that passed the gates, pruned to 60 s. Its size decides slow-channel
     * mode and the jump to step 2.
     */
    private val stallEvents = ArrayDeque<Long>()
    /**
     * Guarded by synchronizing on the deque itself in cbRecordFailure and cbReset, separately from
     * the object lock.
     */
    private val cbFailureTimestamps = ArrayDeque<Long>()

    // Quality tier state
    private var currentQualityTier: Int = 0
    /**
     * Start of the 30 s tier-change cooldown. maybeRelaxQualityTier also uses it for its own hold.
     */
    private var lastQualityTierChangeAtMs: Long = 0L
    /**
     * Counts only applied changes whose tier differs from the previous one. A same-tier apply does
     * not increment it.
     */
    private var qualityTierChangesThisSession: Int = 0
    /**
     * Refreshed from exo.currentTracks by refreshStreamType. It is UNKNOWN until a video track
     * group is seen, and reset to UNKNOWN on teardown.
     */
    internal var currentStreamType: StreamType = StreamType.UNKNOWN

    // Provider gating
    @Volatile private var gatedProviderId: String? = null
    /**
     * Concurrent set, cleared on each channel swap and seeded with the provider id of the URL just
     * tuned.
     */
    internal val attemptedProviderIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
    /**
     * Set by muteForHome when it released a connection-limited stream. unmuteForLive consumes it
     * and does a forced rebuild, because the player was stopped and cleared.
     */
    @Volatile private var releasedForConnLimit: Boolean = false
    /**
     * Set to now plus 10 minutes by handleStall on repeated stalls, and zeroed on channel swap,
     * per-channel key change and teardown.
     */
    internal var slowChannelModeUntilMs: Long = 0L
    /**
     * Stamped when play() tunes a different URL. handleStall derives uptime from it, and 0 yields
     * an uptime of 0.
     */
    @Volatile private var currentChannelTunedAtMs: Long = 0L
    @Volatile internal var currentChannelIndexValue: Int = 0
    @Volatile internal var currentChannelNameValue: String? = null

    /** Currently tuned channel URL. */
    @Volatile var currentUrlValue: String? = null
    /**
     * Replaced as a whole by setLiveDataset. The lookup helpers read whichever snapshot is
     * current.
     */
    @Volatile private var liveDatasetValue: LiveDataset? = null

    /** Application context — set on first [get] call. */
    @Volatile internal var appContext: android.content.Context? = null
    /**
     * Null until get() builds it. pauseForVod, rebuildPlayerForAudioFallback and release null it,
     * and the next get() builds a fresh instance.
     */
    @Volatile
    internal var player: ExoPlayer? = null

    /**
     * The user switch for timeshift. seekBack, seekForward, pause, resume and goLive do nothing
     * while it is false.
     */
    @Volatile internal var timeshiftEnabled: Boolean = false
    /**
     * True while playback is behind live or paused in timeshift. isTimeshiftActive reports it only
     * when timeshift is enabled.
     */
    @Volatile internal var timeshiftActive: Boolean = false
    /**
     * Milliseconds behind the live edge, clamped by seekBack to backBufferDurationMs. At 5 000 or
     * less the seek paths treat playback as at the live edge.
     */
    @Volatile internal var timeshiftBehindLiveMs: Long = 0L
    /**
     * Updated from every status broadcast and compared with timeshiftBehindLiveMs to decide when a
     * paused position has fallen off the buffer.
     */
    @Volatile internal var timeshiftBufferAvailableMs: Long = 0L
    @Volatile private var timeshiftSpeed: Float = 1.0f
    /**
     * Disk budget handed to the buffer service by startTimeshiftInternal.
     */
    @Volatile private var tsMaxBytes: Long = 0L

    /**
     * Kept so teardown can remove the listener from the player before releasing it.
     */
    internal var analyticsListener: AnalyticsListener? = null

    // When true, a detached PlayerView should not pause playback.
    @Volatile
    private var keepPlayingForOverlay: Boolean = false

    /** True while the guide preview owns audio; live playback then stays muted. */
    @Volatile private var guidePreviewOwnsAudio = false

    /**
     * Written by the mute and unmute entry points and read by every volume path before choosing
     * between lastAudibleVolume and 0.
     */
    @Volatile internal var muteMode: MuteMode = MuteMode.NONE

    /**
     * Only nonzero volumes are stored. Restore paths clamp it into 0.05..1, so an unmute is
     * audible.
     */
    @Volatile internal var lastAudibleVolume: Float = 1f

    /**
     * Set by startTimeshiftInternal and cleared by stopTimeshiftInternal together with the channel
     * id and source URL.
     */
    @Volatile private var tsPlaylistPath: String? = null
    @Volatile private var tsChannelId: String? = null
    /**
     * The receiver's failure fallback replays this URL, or the current URL when it is null.
     */
    @Volatile private var tsSourceUrl: String? = null
    /**
     * Kept for removal on teardown, like analyticsListener.
     */
    internal var playerListener: Player.Listener? = null

    // Recording state listener
    @Volatile private var recordingListener: ((RecordingState) -> Unit)? = null
    /**
     * While false, startRecording and stopRecording do nothing, and isRecording reports false even
     * if the raw flag is set.
     */
    @Volatile private var recordingEnabled: Boolean = false
    /**
     * Wall-clock start time from System.currentTimeMillis, unlike the elapsed-realtime clocks used
     * elsewhere. It is 0 when not recording.
     */
    @Volatile private var recordingStartedAtMs: Long = 0L

    // Timeshift state listener
    @Volatile private var timeshiftListener: ((TimeshiftState) -> Unit)? = null

    // Catch-up state
    @Volatile
    private var catchupActive: Boolean = false
    /**
     * Set by playCatchup just before its forced rebuild.
     */
    @Volatile internal var pendingCatchupSeekToStart: Boolean = false

    @Volatile private var isRecordingValue: Boolean = false

    // Live buffer cushion / ramp
    @Volatile private var cushionActive: Boolean = false
    /**
     * At most one ramp runs, because startBufferRamp cancels the previous job first.
     */
    @Volatile private var bufferRampJob: Job? = null
    /**
     * warmupNeighborChannels cancels the previous warmup before starting one on the IO dispatcher.
     */
    @Volatile private var prefetchJob: Job? = null

    // Live-edge gate
    private val L1_CONFIRM_MS = 4_000L
    /**
     * Armed when handleStall dispatches step 1. It is cleared on the next accepted stall, by
     * markRealProgress and by resetWatchdogCounters.
     */
    @Volatile
    private var awaitingL1Confirm = false

    // timeshift status receiver
    @Volatile private var tsReceiverRegistered: Boolean = false

    /**
     * Trimmed URL of the channel whose recovery history is held. handleStall wipes that history
     * when the current URL differs, and stop() sets it to "" so the next stall always starts
     * clean.
     */
    private var currentChannelRecoveryKey: String = ""

    /**
     * Handles the timeshift STATUS broadcast. It records the available buffer, falls back to the
     * direct source when the service reports failure, and snaps a paused player back to live when
     * its position has fallen outside the buffered window.
     */
    private val timeshiftStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // A second check beyond the IntentFilter; any other action is ignored.
            if (intent.action != "com.obrivio.tv.timeshift.STATUS") return

            val status = intent.getStringExtra("extra_status").orEmpty()
            val msg = intent.getStringExtra("extra_status_message").orEmpty()
            // Stored before the status is handled, so the buffer_limit check below compares
            // against the value from this same broadcast.
            timeshiftBufferAvailableMs = intent.getLongExtra("extra_available_ms", 0L)
            val evictedPaused = intent.getBooleanExtra("extra_evicted_paused", false)

            // The flags are reset before calling stopTimeshiftInternal, which resets them again
            // and also stops the service and the pause ticker.
            if (status == "failed") {
                Log.w(TAG_TS, "Timeshift service failure: $msg")
                // Stop timeshift cleanly so UI/service state doesn't get stuck.
                timeshiftActive = false
                timeshiftIsLiveEdge = true
                timeshiftBehindLiveMs = 0L
                val src = tsSourceUrl ?: currentUrlValue
                val ctx = context ?: appContext
                // Without a source URL or a context only the flags change and the player is left
                // as is.
                if (!src.isNullOrBlank() && ctx != null) {
                    stopTimeshiftInternal(ctx)
                    // Fall back to playing the direct source.
                    play(ctx, src, currentChannelNameValue, currentChannelIndexValue)
                }
            }

            // Buffer limit reached or paused position evicted: if paused beyond the buffered window,
            // jump back to the live position and resume.
            val eosReason = status == "buffer_limit" || evictedPaused
            // Both a buffer_limit status and an eviction of the paused position lead to the same
            // check.
            if (eosReason) {
                val p = player
                // A playing player is not touched here; only a paused one can have drifted past
                // the buffer.
                if (p != null && !p.playWhenReady) {
                    // For example, paused 120 000 ms behind with 100 000 ms available snaps to
                    // live, while 60 000 ms behind with 100 000 ms available stays paused.
                    if (timeshiftBehindLiveMs >= timeshiftBufferAvailableMs) {
                        runCatching {
                            player?.seekToDefaultPosition()
                            player?.playWhenReady = true
                            player?.play()
                        }
                        stopPauseTick()
                        timeshiftActive = false
                        timeshiftBehindLiveMs = 0L
                        timeshiftIsLiveEdge = true
                    }
                }
            }

            // Listeners and the remote state are refreshed on every broadcast, including statuses
            // that changed nothing but the available buffer.
            emitTimeshiftState()
            publishRemoteState()
        }
    }
    /**
     * True at or within 5 s of live after a seek, and reset to true by every stop, go-live and
     * teardown path.
     */
    @Volatile internal var timeshiftIsLiveEdge: Boolean = true

    /** Back-buffer length chosen for this device when the player was built. */
    @Volatile internal var backBufferDurationMs: Long = 180_000L

    /**
     * Guards against a second pauseForBackground overwriting the saved channel, and gates
     * resumeAfterBackground.
     */
    @Volatile private var pausedForBackground: Boolean = false

    /** True while VOD playback has paused the shared live player. */
    @Volatile var pausedForVod = false

    /** True while the shared player is suspended because the user launched an external player. */
    @Volatile var pausedForExternalPlayback = false
    /**
     * stop() clears currentUrlValue, so these saved fields are the only record of what to replay
     * after the background pause.
     */
    private var backgroundSavedUrl: String? = null
    private var backgroundSavedName: String? = null

    // Channel captured by pauseForBackground so resumeAfterBackground can replay it.
    private var backgroundSavedIndex: Int = 0

    internal var surfaceHealAttempts: Int = 0
    internal var lastSurfaceHealAtMs: Long = 0L
    /**
     * handleStall re-binds the surface at most once per SURFACE_REBIND_COOLDOWN_MS, measured from
     * this stamp.
     */
    private var lastSurfaceRebindAtMs: Long = 0L

    /**
     * Read by forceReconnect to skip reconnects during the grace period after a view attach or
     * detach.
     */
    @Volatile
    internal var lastSurfaceSwitchAtMs: Long = 0L
    // Weak reference to the PlayerView bound to the shared player, so a rebuilt
    // player can be re-attached to it.
    @Volatile internal var attachedPlayerViewRef: WeakReference<PlayerView>? = null
    /**
     * Spacing between watchdog surface re-binds for DECODER_STUCK stalls. Stalls inside it go to
     * the recovery ladder instead.
     */
    private val SURFACE_REBIND_COOLDOWN_MS = 15_000L

    /**
     * A single ticker job; startPauseTick cancels any previous one before launching.
     */
    @Volatile private var pauseTickJob: Job? = null

    /**
     * Stops the buffer service, the pause ticker and per-channel timeshift storage, then resets
     * every timeshift field and notifies listeners and remote clients.
     */
    private fun stopTimeshiftInternal(context: Context) {
        // A failure to stop the service is swallowed so the state reset below still runs.
        try {
            TimeShiftBufferService.stop(context.applicationContext)
        } catch (_: Throwable) {
            // ignore
        }
        stopPauseTick()

        // Reads tsChannelId before it is nulled a few lines down; moving that reset above this
        // block would skip the channel cleanup.
        tsChannelId?.let { id ->
            val appCtx = context.applicationContext
            // Cleanup runs on IO with the application context captured, so it does not depend on
            // the caller's context staying alive.
            scope.launch(Dispatchers.IO) {
                stopTimeshiftChannel(appCtx, id)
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
        val itemUrl = player?.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
        return itemUrl.contains("/timeshift/", ignoreCase = true) && itemUrl.endsWith("buffer.m3u8", ignoreCase = true)
    }

    /**
     * Seeks backwards within the player's back buffer, then recomputes how far behind live
     * playback is. The live offset is used when the player reports one; otherwise the requested
     * amount is added. Either way the result is clamped to backBufferDurationMs. For example, with
     * a 180 000 ms buffer, 170 000 ms behind and seekBack(15 000) with no live offset, the result
     * is 185 000 clamped to 180 000, and the next call is capped.
     */
    fun seekBack(ms: Long) {
        if (!timeshiftEnabled) { Log.w(TAG_TS, "TS_TRANSPORT seekBack BLOCKED timeshiftEnabled=false"); return }
        if (ms <= 0L) return

        val exo = player ?: return

        // Clamp to back buffer window.
        val maxBehind = backBufferDurationMs.coerceAtLeast(0L)
        // Already at the back-buffer limit, so the call returns without seeking or publishing.
        if (timeshiftBehindLiveMs >= maxBehind) {
            ts { "TS_TRANSPORT seekBack CAPPED behind=$timeshiftBehindLiveMs max=$maxBehind" }
            return
        }

        // Marked active and off the live edge before seeking, so these flags hold even when the
        // seek throws.
        if (!timeshiftActive) {
            timeshiftActive = true
        }
        timeshiftIsLiveEdge = false

        // Relative seek from the current position.
        val posBefore = exo.currentPosition
        // Clamped at 0: a position of 10 000 ms with ms of 15 000 seeks to 0.
        val target = (posBefore - ms).coerceAtLeast(0L)
        try {
            exo.seekTo(target)
        } catch (t: Throwable) {
            Log.e(TAG_TS, "TS_TRANSPORT seekBack FAILED", t)
        }
        val posAfter = exo.currentPosition
        ts { "TS_TRANSPORT seekBack ms=$ms posBefore=$posBefore posAfter=$posAfter target=$target behind=$timeshiftBehindLiveMs max=$maxBehind" }

        // currentLiveOffset is C.TIME_UNSET when the player has no live offset for the current
        // item; the fallback then accumulates the request.
        val lo = exo.currentLiveOffset
        timeshiftBehindLiveMs = if (lo != C.TIME_UNSET && lo >= 0L) lo.coerceAtMost(maxBehind) else (timeshiftBehindLiveMs + ms).coerceAtMost(maxBehind)
        // Treated as live when within 5 s, the same threshold seekForward uses.
        timeshiftIsLiveEdge = timeshiftBehindLiveMs <= 5_000L
        emitTimeshiftState()
        publishRemoteState()
    }

    /**
     * Moves forward within the buffer and recomputes the distance behind live. Landing within 5 s
     * of live snaps to the default live position and ends timeshift. For example, 40 000 ms behind
     * and seekForward(30 000) leaves 10 000 ms behind and timeshift stays active, while 20 000 ms
     * behind and the same call reaches 0 and goes live.
     */
    fun seekForward(ms: Long) {
        if (!timeshiftEnabled) { Log.w(TAG_TS, "TS_TRANSPORT seekForward BLOCKED timeshiftEnabled=false"); return }
        if (ms <= 0L) return
        val exo = player ?: return

        val behind = timeshiftBehindLiveMs.coerceAtLeast(0L)
        // Already live: the flags are normalised and published without seeking.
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
        // A reported live offset wins; otherwise the distance shrinks by ms, with 0 as its floor.
        val newBehind = when {
            lo != C.TIME_UNSET && lo >= 0L -> lo.coerceAtLeast(0L)
            else -> (behind - ms).coerceAtLeast(0L)
        }
        timeshiftBehindLiveMs = newBehind
        timeshiftIsLiveEdge = newBehind <= 5_000L

        // Snapping to the default position lands on the live edge exactly rather than up to 5 s
        // short, and stops the pause ticker.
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

    /**
     * Ensures the status receiver is registered, records channel and source for the failure
     * fallback, computes the disk budget and starts the buffer service. It returns true once the
     * start call returns.
     */
    private fun startTimeshiftInternal(context: Context, channelId: String, sourceUrl: String?) : Boolean {
        val appCtx = context.applicationContext
        ensureTimeshiftStatusReceiver(appCtx)
        tsChannelId = channelId
        tsSourceUrl = sourceUrl

        // Compute a safe disk budget for TS.
        val safeMax = computeSafeTimeshiftMaxBytes(appCtx)
        // The budget is kept so it matches what the service was given.
        tsMaxBytes = safeMax
        // Path of the local playlist for this channel key, from TimeshiftStorage.
        tsPlaylistPath = TimeshiftStorage.playlistFile(appCtx, channelId).absolutePath
        TimeShiftBufferService.start(appCtx, channelId, sourceUrl, safeMaxBytes = safeMax, segmentSeconds = TS_SEGMENT_SECONDS)

        return true
    }

    /**
     * Registers once on the application context. From Android 13 on, the not-exported flag limits
     * delivery to broadcasts from this app. If registration throws, the flag stays false and the
     * next timeshift start retries.
     */
    private fun ensureTimeshiftStatusReceiver(context: Context) {
        if (tsReceiverRegistered) return
        val applicationContext = context.applicationContext
        val filter = IntentFilter("com.obrivio.tv.timeshift.STATUS")
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationContext.registerReceiver(timeshiftStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                applicationContext.registerReceiver(timeshiftStatusReceiver, filter)
            }
            // Set only after registerReceiver returned, so release() unregisters only a receiver
            // that is actually registered.
            tsReceiverRegistered = true
        }
    }

    // Safe time-shift buffer cap: usable space in the files directory minus a 400 MB margin,
    // clamped to [256 MB .. 2 GB]. Falls back to 2 GB when the free space cannot be read.
    private fun computeSafeTimeshiftMaxBytes(context: Context): Long {
        // For example, 1 GB usable gives 1 024 − 400 = 624 MB. 500 MB usable gives 100 MB, raised
        // to the 256 MB floor. 5 GB usable is capped at 2 GB. If the free-space read throws, 2 GB
        // minus the margin is used.
        val free = try { context.filesDir.usableSpace } catch (_: Throwable) { 2L * 1024L * 1024L * 1024L }
        return (free - TS_SAFETY_MARGIN_BYTES)
            .coerceAtLeast(256L * 1024L * 1024L)
            .coerceAtMost(TS_HARD_CAP_BYTES)
    }

    /**
     * Holds one provider stream slot at a time. The provider id comes from LiveAlternateUrls, with
     * a fixed default when the lookup fails or returns null. Re-tuning within the same provider
     * keeps the existing slot; switching providers ends the old slot before beginning the new one.
     */
    private fun claimStreamGate(url: String) {
        val providerId = runCatching { LiveAlternateUrls.providerIdFor(url.trim()) }.getOrNull() ?: "primary-xtream"
        // Same provider as before: no end/begin pair, so re-tunes and forced rebuilds do not churn
        // the gate.
        if (gatedProviderId == providerId) return
        gatedProviderId?.let { runCatching { ProviderStreamGate.endStream(it) } }
        runCatching { ProviderStreamGate.beginStream(providerId) }
        gatedProviderId = providerId
    }

    /**
     * Safe to call repeatedly; with no gated provider it only leaves the field null.
     */
    private fun releaseStreamGate() {
        gatedProviderId?.let { runCatching { ProviderStreamGate.endStream(it) } }
        gatedProviderId = null
    }

    /**
     * Stamped by attach and detach so forceReconnect stays quiet during SURFACE_SWITCH_GRACE_MS.
     */
    fun notifySurfaceSwitch() {
        lastSurfaceSwitchAtMs = android.os.SystemClock.elapsedRealtime()
    }

    /**
     * Only a TextureView can be read back as a bitmap. It returns null with no attached view, with
     * a SurfaceView surface, before the texture is available, or when the read throws.
     */
    fun captureCurrentFrame(): android.graphics.Bitmap? {
        val view = attachedPlayerViewRef?.get() ?: return null
        val surface = runCatching { view.getVideoSurfaceView() }.getOrNull()
        if (surface is android.view.TextureView && surface.isAvailable) {
            return runCatching { surface.bitmap }.getOrNull()
        }
        return null
    }

    /**
     * Moves the shared player onto this view. It unbinds and pauses the previously attached view,
     * binds this one, re-binds once on the next loop turn, and schedules two black-screen checks.
     * If a channel is tuned and not paused for VOD or external playback, it prepares an idle
     * player and starts playback. With force=false, a view already bound to this player returns
     * early, right after onResume.
     */
    fun attachToPlayerView(view: PlayerView, force: Boolean = false) {
        val context = view.context
        val exo = get(context)
        val currentView = attachedPlayerViewRef?.get()

        // A different view held the player: the switch is stamped first so the watchdog does not
        // reconnect during the hand-over.
        if (currentView != null && currentView !== view) {
            notifySurfaceSwitch()
            runCatching { currentView.onPause() }
            runCatching { currentView.player = null }
        }

        // keepContentOnPlayerReset = true keeps the last frame on screen while the
        // player binding is momentarily null.
        runCatching { view.setKeepContentOnPlayerReset(true) }
        // onResume runs before the early return, so re-attaching the same view still resumes it.
        runCatching { view.onResume() }
        // Only skip when forced=false AND this view is already bound to the player.
        if (!force && currentView === view && view.player === exo) {
            return
        }
        // Binding happens even with force=true on the same view, which re-attaches its surface.
        runCatching { view.player = exo }
        // The weak reference lets a released view be collected; later checks compare against it to
        // detect a newer attach.
        attachedPlayerViewRef = WeakReference(view)

        // Race guard: re-bind once on the next loop turn if the view still holds
        // this player, so the surface is attached afresh.
        view.post {
            // Re-binds only if the view still holds this player when the posted block runs; a
            // detach in between skips it.
            runCatching {
                if (view.player === exo) {
                    view.player = null
                    view.player = exo
                    android.util.Log.d("LivePlaybackManager", "PIP surface re-attach (race guard)")
                }
            }
        }

        // Two checks at 1.2 s and 2.8 s give a slow first frame a second chance before the session
        // continues unchecked.
        scheduleSurfaceRenderCheck(view, exo, 1200L)
        scheduleSurfaceRenderCheck(view, exo, 2800L)

        // Restarts every stall clock so the watchdog does not count the re-binding gap as a stall.
        markProgress(exo)

        val url = currentUrlValue
        if (!pausedForVod && !pausedForExternalPlayback && !url.isNullOrBlank()) {
            // Without appContext the method returns here, before the remote state below is
            // published.
            val ctx = appContext ?: return
            runCatching {
                // An idle player has no prepared media, for example after the connection-limited
                // release in muteForHome, so it needs prepareLive before playWhenReady can start
                // it.
                if (exo.playbackState == Player.STATE_IDLE) {
                    prepareLive(exo, ctx, url)
                }
                exo.playWhenReady = true
            }
            markProgress(exo)
        }
        publishRemoteState()
    }

    /**
     * Unbinds only when this view holds the shared player, and forgets the reference only when it
     * is the tracked view. Detaching a stale view therefore leaves the current one attached. The
     * player itself keeps its play state.
     */
    fun detachFromPlayerView(view: PlayerView) {
        val exo = player ?: return
        notifySurfaceSwitch()
        if (view.player === exo) {
            runCatching { view.player = null }
        }
        runCatching { view.onPause() }
        if (attachedPlayerViewRef?.get() === view) {
            attachedPlayerViewRef = null
        }
        markProgress(exo)
        publishRemoteState()
    }

    // Re-binds the surface when the view is still playing this player but no frame
    // has advanced for at least 900 ms.
    private fun scheduleSurfaceRenderCheck(
        playerView: PlayerView,
        exo: ExoPlayer,
        delayMs: Long,
    ) {
        // Each check returns early if a newer view was attached, the view no longer holds this
        // player, playback is paused for VOD or external playback, playWhenReady is off, or the
        // player is not READY. Otherwise it re-binds when no frame advance was seen within 900 ms.
        // For example, an advance 500 ms ago skips, and one 1 000 ms ago re-binds. An advance
        // counts only as recorded by markProgress samples.
        playerView.postDelayed(
            {
                runCatching {
                    if (attachedPlayerViewRef?.get() !== playerView || playerView.player !== exo) {
                        return@runCatching
                    }
                    if (pausedForVod || pausedForExternalPlayback || !exo.playWhenReady || exo.playbackState != Player.STATE_READY) {
                        return@runCatching
                    }
                    val now = android.os.SystemClock.elapsedRealtime()
                    val silentFor = now - lastFrameAdvanceAtMs
                    if (lastFrameAdvanceAtMs != 0L && silentFor < 900L) {
                        return@runCatching
                    }
                    playerView.player = null
                    playerView.player = exo
                    markProgress(exo)
                    android.util.Log.d(
                        "LivePlaybackManager",
                        "PIP surface re-bind (black-screen verifier, sinceFrame=${silentFor}ms)",
                    )
                }
            },
            delayMs,
        )
    }

    /**
     * Emits right away so a new subscriber gets the current state without waiting for the next
     * change.
     */
    fun setTimeshiftListener(listener: ((TimeshiftState) -> Unit)?) {
        timeshiftListener = listener
        emitTimeshiftState()
    }

    /**
     * Cancels any previous ticker so only one pauseTickLoop runs against the player.
     */
    private fun startPauseTick(exo: ExoPlayer) {
        pauseTickJob?.cancel()
        pauseTickJob = scope.launch { pauseTickLoop(exo) }
    }

    /**
     * Called by every path that leaves the paused timeshift state, including go-live, resume,
     * channel change and teardown.
     */
    fun stopPauseTick() {
        pauseTickJob?.cancel()
        pauseTickJob = null
    }

    /**
     * Cancels the previous ramp so a re-tune restarts runBufferRamp from scratch.
     */
    private fun startBufferRamp() {
        bufferRampJob?.cancel()
        bufferRampJob = scope.launch { runBufferRamp() }
    }

    /**
     * Switching off tears timeshift down and zeroes its fields. Switching on from off starts a
     * buffer ramp and the buffer service for the current channel key. Enabling when already
     * enabled only re-emits state. Devices whose profile has no DVR support force the switch off.
     */
    fun enableTimeshift(enabled: Boolean) {
        val ctx = appContext
        // The DVR check needs appContext. Without one, enabling proceeds, but with currentCtx also
        // null the service is not started.
        if (enabled && ctx != null && !com.obrivio.tv.device.DeviceProfileRegistry.current(ctx).dvrSupported) {
            android.util.Log.i("LivePlaybackManager", "enableTimeshift(true) ignored — DVR disabled on low-end hardware")
            timeshiftEnabled = false
            return
        }
        // The previous value decides whether enabling is a transition that needs the service
        // started.
        val wasEnabled = timeshiftEnabled
        timeshiftEnabled = enabled
        val currentCtx = appContext

        if (!enabled) {
            stopPauseTick()
            bufferRampJob?.cancel()
            bufferRampJob = null
            timeshiftActive = false
            timeshiftBufferAvailableMs = 0L
            timeshiftBehindLiveMs = 0L
            timeshiftIsLiveEdge = true
            currentCtx?.let { stopTimeshiftInternal(it) }
        } else if (!wasEnabled) {
            // A ramp already running is left alone, so a quick off/on does not start a second one.
            if (bufferRampJob == null || bufferRampJob?.isActive == false) {
                timeshiftBufferAvailableMs = 0L
                startBufferRamp()
            }
            // Key example: name " News " at index 4 gives "News-idx_4", and a blank name gives
            // "live-idx_4".
            currentCtx?.let { startTimeshiftInternal(it, buildTimeshiftChannelKey(), currentUrlValue) }
        }
        emitTimeshiftState()
        publishRemoteState()
    }

    /**
     * The previous warmup is cancelled even for an empty list, so stale neighbours stop warming
     * when the caller has none.
     */
    fun warmupNeighborChannels(urls: List<String>) {
        prefetchJob?.cancel()
        if (urls.isEmpty()) return

        prefetchJob = scope.launch(Dispatchers.IO) {
            com.obrivio.tv.ui.warmupNeighborChannels(urls)
        }
    }

    fun isTimeshiftEnabled(): Boolean = timeshiftEnabled
    /**
     * Reports active only when timeshift is also enabled, so a stale active flag after disabling
     * reads as inactive.
     */
    fun isTimeshiftActive(): Boolean = timeshiftEnabled && timeshiftActive
    fun currentTimeshiftSpeed(): Float = timeshiftSpeed
    fun currentTimeshiftAvailableMs(): Long = timeshiftBufferAvailableMs.coerceAtLeast(0L)
    /**
     * At least 1 ms, so callers dividing by the window size never see 0.
     */
    fun currentTimeshiftMaxMs(): Long = backBufferDurationMs.coerceAtLeast(1L)
    fun currentTimeshiftBehindLiveMs(): Long = timeshiftBehindLiveMs.coerceAtLeast(0L)
    fun isTimeshiftAtLiveEdge(): Boolean = timeshiftIsLiveEdge
    fun currentTimeshiftChannelKey(): String? = tsChannelId

    /**
     * Pausing live playback enters timeshift: the player pauses, the state becomes active and off
     * the live edge, speed returns to 1x, and the pause ticker starts.
     */
    fun pauseTimeshift() {
        if (!timeshiftEnabled) {
            Log.w("LivePlaybackManagerTS", "TS_TRANSPORT pauseTimeshift BLOCKED timeshiftEnabled=false")
            return
        }
        val exo = player ?: return
        Log.d("LivePlaybackManagerTS", "TS_TRANSPORT pauseTimeshift isPlaying=${exo.isPlaying} state=${exo.playbackState}")
        runCatching { exo.pause() }
        // Active is set even if exo.pause() threw, since the failure is swallowed by runCatching.
        timeshiftActive = true
        timeshiftIsLiveEdge = false
        timeshiftSpeed = 1.0f
        startPauseTick(exo)
        emitTimeshiftState()
        publishRemoteState()
    }

    /**
     * Resuming keeps timeshift active because playback stays behind live.
     * applyTimeshiftSpeedInternal(1.0f) also restores audio if it was muted by fast playback.
     */
    fun resumeTimeshift() {
        if (!timeshiftEnabled) {
            Log.w("LivePlaybackManagerTS", "TS_TRANSPORT resumeTimeshift BLOCKED timeshiftEnabled=false")
            return
        }
        stopPauseTick()
        // Nothing here resets timeshiftBehindLiveMs; only seeks, goLive, stop paths and status
        // broadcasts change it.
        timeshiftActive = true
        timeshiftSpeed = 1.0f
        applyTimeshiftSpeedInternal(1.0f)
        emitTimeshiftState()
        player?.let { exo -> runCatching { exo.playWhenReady = true; exo.play() } }
        publishRemoteState()
    }

    /**
     * Ignored unless timeshift is enabled and active.
     */
    fun setTimeshiftSpeed(speed: Float) {
        if (!timeshiftEnabled || !timeshiftActive) return
        // For example, 0.5 becomes 1.0 and 16 becomes 8.0. Any speed other than 1.0 mutes audio in
        // applyTimeshiftSpeedInternal.
        timeshiftSpeed = speed.coerceIn(1.0f, 8f)
        applyTimeshiftSpeedInternal(timeshiftSpeed)
        emitTimeshiftState()
        publishRemoteState()
    }

        /**
         * Returns to the live edge regardless of how far behind playback was, resetting speed to
         * 1x. This also applies the pending live position after a pause.
         */
        fun goLive() {
        val p = player ?: return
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
        // Sets the playback speed, then fixes audio to match: silent at any speed other than 1x,
        // and at 1x restored to lastAudibleVolume only when not muted and the guide preview does
        // not own audio. Failures are swallowed.
        val p = player ?: return
        try {
            p.setPlaybackParameters(PlaybackParameters(speed))

                        // Audio plays only at normal (1x) speed; any other speed is muted.
                        if (speed == 1f) {
                            if (muteMode == MuteMode.NONE && !guidePreviewOwnsAudio) {
                                applyVolumeInternal(lastAudibleVolume.coerceIn(0.05f, 1f))
                            }
                        } else {
                            applyVolumeInternal(0f)
                        }
        } catch (_: Throwable) {}
    }

    /**
     * Key for timeshift storage and the buffer service, built from the current channel name and
     * index; see the example at enableTimeshift.
     */
    private fun buildTimeshiftChannelKey(): String {
        val safeIndex = currentChannelIndexValue.coerceAtLeast(0)
        val safeName = currentChannelNameValue?.trim().takeUnless { it.isNullOrBlank() } ?: "live"
        // A negative index becomes 0, so -3 with name "Sports" gives "Sports-idx_0".
        return "$safeName-idx_$safeIndex"
    }

    /**
     * The listener gets a snapshot whose active flag requires enabled and whose times are never
     * negative.
     */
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
        // Emits right away, like setTimeshiftListener.
        recordingListener = listener
        emitRecordingState()
    }

    /**
     * Disabling also drops an in-progress recording flag and its start time; enabling only sets
     * the switch.
     */
    fun enableRecording(enabled: Boolean) {
        recordingEnabled = enabled
        // Clearing here keeps isRecordingValue from surviving into the next enable.
        if (!enabled) {
            isRecordingValue = false
            recordingStartedAtMs = 0L
        }
        emitRecordingState()
        publishRemoteState()
    }

    fun isRecordingEnabled(): Boolean = recordingEnabled

    /**
     * Needs both the switch and the flag, so disabling hides a stale flag.
     */
    fun isRecording(): Boolean = recordingEnabled && isRecordingValue

    /**
     * Ignored when disabled or already recording, so the start time of a running recording is not
     * overwritten.
     */
    fun startRecording() {
        if (!recordingEnabled || isRecordingValue) return
        isRecordingValue = true
        // Wall-clock time for display, not elapsed realtime.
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

    /**
     * Listener snapshot; the recording flag is combined with the switch the same way as in
     * isRecording().
     */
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

        /**
         * Name of the current MuteMode constant, used in the audio-state log lines.
         */
        fun currentMuteMode(): String = muteMode.name

        /**
         * Silences live for the home screen. For connection-limited URLs it drops the stream
         * completely: it stops the watchdog, releases the gate, stops and clears the player, and
         * flags releasedForConnLimit. Other URLs are only paused, so unmuteForLive can resume them
         * with play().
         */
        fun muteForHome() {
        muteMode = MuteMode.HOME
        applyVolumeInternal(0f)

        // isConnectionLimitedUrl decides which of the two paths below runs.
        if (isConnectionLimitedUrl(currentUrlValue)) {
            releasedForConnLimit = true

            // Cancelled before the player is stopped, so no stall recovery runs against the
            // cleared player.
            watchdogJob?.cancel()
            watchdogJob = null

            // Release the stream gate and stop the player, dropping its media items.
            releaseStreamGate()

            // clearMediaItems leaves the player idle with nothing to resume; unmuteForLive must
            // rebuild.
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

        // Pausing keeps the media items, so playback can resume without re-preparing.
        try { player?.pause() } catch (_: Throwable) {}

        android.util.Log.d(
            "LivePlaybackManager",
            "LIVE_GUIDE_AUDIO_STATE state=HOME_MUTED volume=${currentSharedVolume()} muteMode=${currentMuteMode()}"
        )

        publishRemoteState()
    }

        /**
         * Disables or re-enables the whole audio track type through track selection. get() builds
         * the player if none exists yet, and failures are swallowed.
         */
        fun setLiveAudioTrackEnabled(context: Context, enabled: Boolean) {
        val p = get(context)
        try {
            p.trackSelectionParameters = p.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !enabled)
                .build()
        } catch (_: Throwable) {}
    }

        /**
         * Clears the mute and the external-playback flag, then restores audio. After a
         * connection-limited release it replays the channel with a forced rebuild and restarts the
         * watchdog, because muteForHome cancelled it. Otherwise it resumes the paused player and
         * applies the volume.
         */
        fun unmuteForLive(volume: Float = lastAudibleVolume.coerceIn(0.05f, 1f)) {
        muteMode = MuteMode.NONE
        pausedForExternalPlayback = false

        // If the stream was released for connection-limit safety, un-mute requires
        // a full re-tune because the player was stopped and cleared.
        if (releasedForConnLimit) {
            // Cleared before replay, so a second unmute does not rebuild again.
            releasedForConnLimit = false
            val ctx = appContext
            val url = currentUrlValue
            if (ctx != null && !url.isNullOrBlank()) {
                // Rebuild playback for the current channel.
                play(ctx, url, currentChannelNameValue, currentChannelIndexValue, forceRebuild = true)
                // startWatchdog also resets the watchdog counters, so the rebuild starts with an
                // empty stall history.
                player?.let { startWatchdog(it) }
                applyVolumeInternal(volume)
                android.util.Log.d(
                    "LivePlaybackManager",
                    "LIVE_GUIDE_AUDIO_STATE state=LIVE_UNMUTED_CONNLIMIT_RETUNE muteMode=${currentMuteMode()}"
                )
                publishRemoteState()
                return
            }
        }

        // Resumes a player paused by muteForHome; no re-prepare is needed because the media items
        // were kept.
        try { player?.play() } catch (_: Throwable) {}
        applyVolumeInternal(volume)

        android.util.Log.d(
            "LivePlaybackManager",
            "LIVE_GUIDE_AUDIO_STATE state=LIVE_UNMUTED volume=${currentSharedVolume()} muteMode=${currentMuteMode()}"
        )

        publishRemoteState()
    }

        /**
         * Hands audio and playback to an external player. It stops and mutes the shared player and
         * resets the watchdog baselines and recent-event queues, so pre-hand-off history does not
         * count later. handleStall also returns early while pausedForExternalPlayback is set.
         */
        fun pauseAndMuteForExternalPlayback(context: Context) {
        val p = get(context)
        // Set before pausing, so publishRemoteState reports idle and handleStall ignores stalls
        // from here on.
        pausedForExternalPlayback = true
        muteMode = MuteMode.EXTERNAL

        try {
            p.playWhenReady = false
            p.pause()
        } catch (_: Throwable) { }

        // applyVolumeInternal writes 0 directly, so lastAudibleVolume keeps the level to restore
        // later.
        applyVolumeInternal(0f)

        // Reset watchdog sampling baselines.
        totalRenderedFrames = 0L
        // Position and buffer baselines come from the current player, while frame counts restart
        // at 0.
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
        // Recent errors, underruns and escalations are dropped so they do not tip the next
        // classification after the hand-back.
        recentLoadErrors.clear()
        recentAudioUnderruns.clear()
        escalationEvents.clear()

        publishRemoteState()
    }

    // LIVE TV GUIDE AUDIO OWNERSHIP:
    // Transfers audible output between fullscreen Live and the compact guide preview
    // without re-tuning. When preview owns audio, full Live must remain silent.
    fun setGuidePreviewOwnsAudio(previewOwns: Boolean) {
        // Taking ownership silences live at once. Giving it back restores lastAudibleVolume only
        // when muteMode is NONE, so a home or external mute stays silent.
        guidePreviewOwnsAudio = previewOwns
        if (previewOwns) {
            applyVolumeInternal(0f)
        } else if (muteMode == MuteMode.NONE) {
            applyVolumeInternal(lastAudibleVolume.coerceIn(0.05f, 1f))
        }
        publishRemoteState()
    }

    /**
     * Stores and applies a volume clamped to 0..1. For example, 1.4 becomes 1.0. A request of 0 is
     * applied but not stored, so a later unmute restores the previous level.
     */
    fun setLiveVolume(volume: Float) {
        val clamped = volume.coerceIn(0f, 1f)
        // Remember the requested volume, but keep the shared ExoPlayer silent while
        // muted or while the guide preview owns audio.
        if (clamped > 0f) lastAudibleVolume = clamped
        // While muted or preview-owned the player stays at 0, and the stored value waits for
        // unmute.
        if (muteMode == MuteMode.NONE && !guidePreviewOwnsAudio) {
            applyVolumeInternal(clamped)
        } else {
            applyVolumeInternal(0f)
        }
        publishRemoteState()
    }

    /**
     * Volume writes in this object go through here, except the initial setVolume in get(). Preview
     * ownership turns every requested level into 0, and the result is clamped to 0..1. It does
     * nothing when no player exists.
     */
    internal fun applyVolumeInternal(volume: Float) {
        val p = player ?: return
        val effectiveVolume = if (guidePreviewOwnsAudio) 0f else volume
        try { p.volume = effectiveVolume.coerceIn(0f, 1f) } catch (_: Throwable) {}
    }

    // ------------------------------------------------------------------
    // Remote state publishing

    internal fun publishRemoteState(forceMode: String? = null) {
        // Derives mode, title, playing flag and URL for remote clients. For example, a tuned
        // channel not paused gives mode live, the channel name (or "Live TV" when blank) and its
        // URL. Paused for VOD or external playback gives mode idle with playing false, a fixed app
        // title and an empty URL. forceMode overrides the derived mode.
        val p = player
        val url = currentUrlValue ?: ""
        val name = currentChannelNameValue ?: ""
        val idx = currentChannelIndexValue

        // Paused for VOD or external playback is reported as idle and not playing.
        val isStandby = pausedForVod || pausedForExternalPlayback

        // With no current URL the mode is idle even when a player exists.
        val mode = forceMode ?: when {
            isStandby -> "idle"
            url.isNotBlank() -> "live"
            else -> "idle"
        }

        // A standby player reports not playing even if ExoPlayer still says isPlaying.
        val playing = when {
            isStandby -> false
            p != null -> p.isPlaying
            else -> false
        }

        // Only live mode sends the channel name as title, and only live mode sends the URL.
        val titleToSend = if (mode == "live") name.ifBlank { "Live TV" } else "HudsonTV"
        val urlToSend = if (mode == "live") url else ""

        // The channel index and raw name are sent in every mode; the two zero values are passed as
        // constants.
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
        // Published on RemoteStateBus on every call, even when nothing changed.
        com.obrivio.tv.remote.RemoteStateBus.publish(state)
    }

    /**
     * Falls back to the normal tolerance until get() has stored appContext.
     */
    internal fun stallToleranceMs(): Long {
        val ctx = appContext ?: return WATCHDOG_STALL_MS_NORMAL
        return if (DeviceProfileRegistry.current(ctx).isLowEndHardware()) WATCHDOG_STALL_MS_LOW_END else WATCHDOG_STALL_MS_NORMAL
    }

    /**
     * Same fallback as stallToleranceMs, selecting the low-end value from the device profile.
     */
    private fun videoOnlyStuckMs(): Long {
        val ctx = appContext ?: return VIDEO_ONLY_STUCK_MS_NORMAL
        val p = DeviceProfileRegistry.current(ctx)
        return if (p.isLowEndHardware()) VIDEO_ONLY_STUCK_MS_LOW_END else VIDEO_ONLY_STUCK_MS_NORMAL
    }

    /**
     * Case-insensitive substring test over the whole URL, so a marker in the host, path or query
     * all match. Null or blank is not limited.
     */
    private fun isConnectionLimitedUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val u = url.lowercase(Locale.US)
        return CONN_LIMITED_HOST_MARKERS.any { u.contains(it) }
    }

        /**
         * Public wrapper over isConnectionLimitedUrl.
         */
        fun isConnectionLimited(url: String?): Boolean = isConnectionLimitedUrl(url)
    /**
     * Scans the platform codec list once for any decoder (not encoder) listing an AC-3 or E-AC-3
     * audio MIME type, and caches the answer. A scan that throws caches false.
     */
    private fun hasDolbyHwDecoder(): Boolean {
        // A cached answer returns without scanning, so the decision cannot change while the
        // process lives.
        dolbyHwDecoderCached?.let { return it }
        val found = try {
            // REGULAR_CODECS lists codecs suitable for normal playback.
            val list = android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS)
            list.codecInfos.any { ci ->
                !ci.isEncoder && ci.supportedTypes.any {
                    it.equals("audio/ac3", ignoreCase = true) ||
                    it.equals("audio/eac3", ignoreCase = true)
                }
            }
        } catch (_: Throwable) { false }
        // Written without a lock; two first callers can both scan, and each writes its own result.
        dolbyHwDecoderCached = found
        return found
    }

    /**
     * While true, handleStall does not promote stalls to an L5 retune.
     */
    fun setCatchupActive(on: Boolean) { catchupActive = on }

    /**
     * Catch-up is forced through the full rebuild even when the URL equals the current one, and
     * flags a seek to start for the new item.
     */
    fun playCatchup(context: Context, url: String, channelName: String?, index: Int?) {
        catchupActive = true
        pendingCatchupSeekToStart = true
        play(context, url, channelName, index, forceRebuild = true)
    }

        /**
         * Only one listener is held; setting a new one replaces the previous, and release() clears
         * it.
         */
        fun setWatchdogUiListener(listener: ((WatchdogUiEvent) -> Unit)?) {
        watchdogUiListener = listener
    }
    /**
     * Same value as the currentUrl property.
     */
    fun propCurrentUrl(): String? = currentUrlValue

    /**
     * Maps the current formats to display strings. Height picks the bucket: 2160 gives 4K, 1088
     * gives 1080p, 576 gives 480p, and 360 stays "360p". Codec strings keep only the part before
     * the first dot before mapping, so "avc1.64001f" becomes H.264 and "mp4a.40.2" becomes AAC. An
     * unmapped codec such as "vp8" is passed through.
     */
    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    fun getTrackInfo(): TrackInfo {
        val videoFormat = player?.videoFormat
        val audioFormat = player?.audioFormat
        // A null video format yields an empty resolution, as before the first frame or for
        // audio-only streams.
        val res = if (videoFormat == null) ""
            else if (videoFormat.height >= 2160) "4K"
            else if (videoFormat.height >= 1080) "1080p"
            else if (videoFormat.height >= 720) "720p"
            else if (videoFormat.height >= 480) "480p"
            else "${videoFormat.height}p"

        // Codec may be a full RFC 6381 string like "avc1.64001f" — strip the profile suffix.
        val videoCodec = videoFormat?.codecs
            ?.split(".")
            ?.firstOrNull()
            ?.replace("avc1", "H.264")
            ?.replace("hvc1", "H.265")
            ?.replace("hev1", "H.265")
            ?.replace("vp9", "VP9")
            ?.replace("av01", "AV1")
            ?: ""
        // Same prefix mapping for audio; a null audio format yields an empty string.
        val audioCodec = audioFormat?.codecs
            ?.split(".")
            ?.firstOrNull()
            ?.replace("mp4a", "AAC")
            ?.replace("ac-3", "AC3")
            ?.replace("ec-3", "EAC3")
            ?.replace("opus", "Opus")
            ?: ""
        // Returns a fresh value each call; nothing is cached.
        return TrackInfo(res, videoCodec, audioCodec)
    }

    // Aliases for the current channel name and index.
    fun propCurrentChannelName(): String? = currentChannelNameValue
    fun propCurrentChannelIndex(): Int = currentChannelIndexValue
    fun propCurrentIndex(): Int = currentChannelIndexValue
    fun propCurrentName(): String? = currentChannelNameValue

    /**
     * Returns the shared player, building it on first use with double-checked locking. It picks
     * buffer sizes and a quality cap by device tier, chooses a PCM-only audio sink when
     * passthrough is not wanted, and wraps the shared data source for DVR capture. It then
     * registers the watchdog listeners, starts the watchdog and emits initial state. appContext is
     * first set here.
     */
    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    fun get(context: Context): ExoPlayer {
        // Lock-free fast path. The @Volatile player field makes a finished build visible to other
        // threads.
        player?.let { return it }
        return synchronized(this) {
            // Re-checked under the lock, so two threads racing the first call still build one
            // player.
            player?.let { return it }
            val app = context.applicationContext
            // Set before anything else, because the watchdog, config reads and tolerance lookups
            // started below read appContext.
            appContext = app
            // The device profile decides back-buffer length, load-control durations and the
            // low-end quality cap.
            val tier = com.obrivio.tv.device.DeviceProfileRegistry.current(app)
            // Adaptive LoadControl: low-end devices get a smaller buffer + smaller back-buffer.
            val backBufferMs = if (tier.isLowEndHardware()) 15_000 else 180_000
            // This length bounds seekBack's clamp and what currentTimeshiftMaxMs reports.
            backBufferDurationMs = backBufferMs.toLong()
            // Low-end devices get explicit durations. Others keep the library default durations
            // and only set the back buffer.
            val loadControl = if (tier.isLowEndHardware()) {
                // LOW-END: 20s buffer floor, 3s to start playback, reduced back-buffer.
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        /* minBufferMs               = */ 20_000,
                        /* maxBufferMs               = */ 40_000,
                        /* bufferForPlaybackMs       = */ 3_000,
                        /* bufferForPlaybackAfterRebufferMs = */ 8_000,
                    )
                    .setBackBuffer(backBufferMs, /* retainBackBufferFromKeyframe = */ true)
                    .build()
            } else {
                // Library defaults apart from the longer back buffer retained from keyframes.
                DefaultLoadControl.Builder()
                    .setBackBuffer(backBufferMs, /* retainBackBufferFromKeyframe = */ true)
                    .build()
            }
            // Falls back to false if the preference read or the decoder probe fails.
            val playPcmFallback = runCatching {
                // PCM is used when the user forces it or when no AC-3/E-AC-3 decoder was found.
                AppPreferences.get(app).forcePcmAudioOutput || !hasDolbyHwDecoder()
            }.getOrDefault(false)
            // Renderers factory that decodes audio to PCM when passthrough is not wanted.
            val factory = object : DefaultRenderersFactory(app) {
                // The PCM-only capabilities make the sink refuse compressed passthrough, so Dolby
                // audio is decoded to PCM on the device.
                override fun buildAudioSink(
                    context: Context,
                    enableFloatOutput: Boolean,
                    enableAudioTrackPlaybackParams: Boolean,
                ): AudioSink? =
                    if (playPcmFallback) {
                        DefaultAudioSink.Builder(context)
                            .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                            .setEnableFloatOutput(enableFloatOutput)
                            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                            .build()
                    } else {
                        // Otherwise the library default sink is used, which decides passthrough
                        // from the device's reported capabilities.
                        super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams)
                    }
            }
                .setExtensionRendererMode(
                    androidx.media3.exoplayer.DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON,
                )
            // Failure to configure the capture ring is ignored, and the player is built anyway.
            runCatching {
                com.obrivio.tv.ui.DVR.PreCaptureRing.configure(app)
            }
            // Wrap the shared data source in `TeeDataSource` so the bytes the
            // player reads are also teed to the DVR capture.
            val mediaSourceFactory: androidx.media3.exoplayer.source.MediaSource.Factory =
                androidx.media3.exoplayer.source.DefaultMediaSourceFactory(
                    com.obrivio.tv.ui.DVR.TeeDataSource.Factory(
                        com.obrivio.tv.network.XtreamClient.sharedDataSourceFactory,
                    ),
                )
            // The 15 s and 30 s increments apply to the Player's own seekBack() and seekForward()
            // commands, not to this object's seekBack(ms) and seekForward(ms). The tee-wrapped
            // factory serves media items; HLS URLs prepared by prepareLive use the shared factory
            // directly instead.
            ExoPlayer.Builder(app, factory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                // Rewind / fast-forward increments.
                .setSeekBackIncrementMs(15_000L)
                .setSeekForwardIncrementMs(30_000L)
                .build()
                .apply {
                    // Playback starts as soon as media is prepared, without a separate play call.
                    playWhenReady = true
                    repeatMode = Player.REPEAT_MODE_OFF
                    val attrs = AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build()
                    // With audio-focus handling on, the player reacts to focus loss from other
                    // apps by itself.
                    setAudioAttributes(attrs, /* handleAudioFocus = */ true)
                    // Playback pauses when audio output becomes noisy, such as when headphones are
                    // unplugged.
                    setHandleAudioBecomingNoisy(true)
                    // Initial volume follows muteMode only. Guide-preview ownership is applied
                    // later through applyVolumeInternal in play().
                    setVolume(if (muteMode == MuteMode.NONE) lastAudibleVolume.coerceIn(0.05f, 1f) else 0f)
                    // LOW-END: downshift quality cap — prefer AVC + 720p ceiling.
                    if (tier.isLowEndHardware()) {
                        // Failure to apply the cap is ignored, and the player stays uncapped.
                        runCatching {
                            trackSelectionParameters = trackSelectionParameters.buildUpon()
                                .setMaxVideoBitrate(3_500_000) // 3.5 Mbps
                                .setMaxVideoSize(1280, 720)
                                .setPreferredVideoMimeTypes("video/avc", "video/hevc")
                                .build()
                            InternalLogBuffer.log("PLAYBACK",
                                "LOW_END_QUALITY_CAP applied (3.5 Mbps / 720p / AVC-preferred)")
                        }
                    }
                }.also {
                    // Assigned before listeners and the watchdog start, so publishRemoteState and
                    // the watchdog see this instance.
                    player = it
                    // Listeners are attached before startWatchdog so the first watchdog samples
                    // have frame and analytics data feeding them.
                    attachWatchdogAndListeners(it)
                    // startWatchdog resets all counters and stall clocks for the new player.
                    startWatchdog(it)
                    // Publish the initial timeshift, recording and remote state.
                    emitTimeshiftState()
                    emitRecordingState()
                    publishRemoteState()
                }
        }
    }

    /**
     * Builds an [HlsMediaSource] for the given live URL. Returns null for non-`.m3u8`
     * inputs so callers can fall back to `player.setMediaItem(...)`.
     * With [cushion], playback holds a 12 s offset behind the live edge.
     */
    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    private fun buildLiveMediaSource(ctx: Context, url: String, cushion: Boolean = false): MediaSource? {
        // The .m3u8 test is a substring match, so a URL with .m3u8 in its query also gets an HLS
        // source. With cushion set, the live configuration targets 12 s behind live and allows
        // playback speed between 0.94x and 1.06x to hold that offset.
        if (!url.contains(".m3u8", ignoreCase = true)) return null
        // Only the cushion path adds a live configuration; otherwise the stream's own defaults
        // apply.
        val item = if (cushion) {
            MediaItem.Builder()
                .setUri(Uri.parse(url))
                .setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(CUSHION_TARGET_OFFSET_MS)
                        .setMinPlaybackSpeed(CUSHION_MIN_SPEED)
                        .setMaxPlaybackSpeed(CUSHION_MAX_SPEED)
                        .build(),
                )
                .build()
        } else {
            MediaItem.fromUri(Uri.parse(url))
        }
        // Chunkless preparation lets HLS prepare from playlist information without first loading
        // media segments.
        return HlsMediaSource.Factory(XtreamClient.sharedDataSourceFactory)
            .setAllowChunklessPreparation(true)
            .createMediaSource(item)
    }

    /**
     * Loads a URL into the player and prepares it. HLS gets a dedicated source; anything else goes
     * through the player's media source factory as a plain media item. Callers loading a new
     * channel stop and clear the player first.
     */
    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    private fun prepareLive(exo: ExoPlayer, ctx: Context, url: String, cushion: Boolean = false) {
        // A null source means the URL is not HLS.
        val source = buildLiveMediaSource(ctx, url, cushion)
        if (source != null) {
            exo.setMediaSource(source)
        } else {
            // Non-HLS URLs fall back to the factory set on the player in get().
            exo.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
        }
        // prepare() only starts loading; playback begins when ready because the callers set
        // playWhenReady.
        exo.prepare()
    }

    /**
     * Convenience overload that never forces a rebuild.
     */
    fun play(
        context: Context,
        url: String,
        channelName: String? = null,
        index: Int? = null,
    ) {
        // Delegates with forceRebuild=false.
        play(context, url, channelName, index, false)
    }

    /**
     * Main play() path — fast path (`playWhenReady=true`) when the same channel is
     * already loaded, full rebuild otherwise.
     */
    fun play(
        context: Context,
        url: String,
        channelName: String?,
        index: Int?,
        /** Force the full rebuild path even when the url matches the current one. */
        forceRebuild: Boolean,
    ) {
        // A blank URL returns before any state changes, including the VOD and external pause
        // flags.
        if (url.isBlank()) return
        // Builds the player on first use, which also sets appContext.
        val exo = get(context)
        val app = context.applicationContext

        // Clear the VOD and external-player pause flags.
        pausedForVod = false
        pausedForExternalPlayback = false

        val sameChannel = currentUrlValue == url
        // A forced rebuild on the same URL takes the full path but keeps the per-channel history
        // below.
        val reallyNeedsRebuild = !sameChannel || forceRebuild
        // Updated before the gate and resets, so anything published from here on reports the new
        // channel.
        currentUrlValue = url
        // Key for per-channel recovery state.
        currentChannelRecoveryKey = url.trim()
        // The gate is claimed before preparing, so the provider slot is held while loading.
        claimStreamGate(url)

        // Propagate optional name + index.
        if (channelName != null) currentChannelNameValue = channelName
        // A null name or index keeps the previous value, so a re-tune without them keeps the old
        // labels.
        if (index != null) currentChannelIndexValue = index

        // Per-channel state is reset only when the URL changed. Quality tier, stall and escalation
        // history, slow mode, cushion, tune time, retune throttle, failover set and breaker all
        // start fresh for the new channel.
        if (!sameChannel) {
            // cancel every handler in the reconnect family.
            cancelHeartbeatReconnect()
            // Clear stall counter + per-channel recovery state on fresh channel.
            currentQualityTier = 0
            // Tier state resets here, but track selection keeps any caps from the previous channel
            // until applyQualityTier changes them.
            qualityTierChangesThisSession = 0
            lastQualityTierChangeAtMs = 0L
            stallEvents.clear()
            // clear stale escalation window + step so a channel swap doesn't
            // inherit the previous channel's escalation history.
            escalationEvents.clear()
            currentRecoveryStep = 0
            // exit any active slow-channel mode on channel swap.
            slowChannelModeUntilMs = 0L
            // exit cushion mode.
            cushionActive = false
            // Uptime for the long-uptime retune is measured from this stamp.
            currentChannelTunedAtMs = android.os.SystemClock.elapsedRealtime()
            // The dead-stream escalation count starts from zero for the new channel.
            consecutiveStallEscalations = 0
            // per-channel retune-attempt throttle must not leak across channel swaps.
            lastRetuneAttemptAtMs = 0L
            // reset per-channel failover state so the new channel gets a
            // fresh walk on its first recovery attempt.
            attemptedProviderIds.clear()
            // A null or blank provider id leaves the set empty.
            com.obrivio.tv.data.LiveAlternateUrls.providerIdFor(url)
                ?.takeIf { it.isNotBlank() }
                ?.let(attemptedProviderIds::add)
            // reset circuit breaker on channel swap.
            cbReset()
        }

        // Return timeshift to the live edge.
        if (timeshiftEnabled) {
            // When timeshift is active, stop it and let startBufferRamp() restart it.
            if (timeshiftActive) {
                // The buffer service records the previous channel, so it is stopped before the new
                // tune.
                stopTimeshiftInternal(app)
            }
            // Stop any pending pause ticker.
            stopPauseTick()
            // Cancel the pending buffer ramp.
            bufferRampJob?.cancel()
            // Reset internal time-shift state.
            timeshiftActive = false
            // Every re-tune lands at the live edge, so timeshift fields return to live values even
            // for the same URL.
            timeshiftIsLiveEdge = true
            timeshiftBehindLiveMs = 0L
            timeshiftBufferAvailableMs = 0L
            timeshiftSpeed = 1f
            emitTimeshiftState()
            // A new ramp starts from zero available buffer for this tune.
            startBufferRamp()
        }

        // ── FAST PATH ───────────────────────────────────────────────────────
        // Same channel already loaded — resume and re-publish state.
        // No stop(), no setMediaSource().
        if (!reallyNeedsRebuild && exo.playbackState != Player.STATE_IDLE) {
            // The fast path needs a non-idle player; after a stop or clear, even the same URL goes
            // through the full rebuild.
            if (!exo.playWhenReady) exo.playWhenReady = true
            // The tracker is told about a live start on both paths.
            PlaybackTracker.onLiveStarted(url, currentChannelNameValue ?: url)
            markProgress(exo)
            emitRecordingState()
            publishRemoteState()
            return
        }

        // ── FULL REBUILD PATH ───────────────────────────────────────────────
        // Fully stop, prepare the new source, resume.
        runCatching {
            // Stopping and clearing first means the previous channel's media never stays queued
            // ahead of the new source.
            exo.stop()
            exo.clearMediaItems()
            // The application context is passed, not the caller's.
            prepareLive(exo, app, url)
            exo.playWhenReady = true
            // Right after prepare() the tracks are usually not known yet, so this mostly records
            // UNKNOWN until a later refresh.
            refreshStreamType(exo, "play_prepare")
        }.onFailure { t ->
            android.util.Log.e("LivePlaybackManager",
                "play() failed to prepare media item url=$url", t)
            // Publish idle on failure so the remote UI learns
            // about the dead stream immediately.
            publishRemoteState("idle")
            // Returning here skips the tracker, health log, metrics loop, volume and progress
            // updates for the failed tune.
            return
        }
        // Reached only after a successful prepare.
        PlaybackTracker.onLiveStarted(url, currentChannelNameValue ?: url)
        // ── ADMIN OBSERVABILITY: mark stream start for health tracker ──
        val key = currentChannelNameValue ?: url
        com.obrivio.tv.admin.ChannelHealthTracker.recordPlayStart(key)
        com.obrivio.tv.admin.AdminLogCollector.info(
            "PLAYBACK",
            "STREAM_STARTED",
            "Live: $key",
            mapOf("stream" to key),
        )
        // A fresh stats loop per rebuild; the previous one is cancelled first.
        metricsJob?.cancel()
        metricsJob = scope.launch { runStatsReportLoop() }

        // Volume is re-applied after every rebuild in the same priority order as elsewhere:
        // preview ownership, then muteMode, then lastAudibleVolume.
        if (guidePreviewOwnsAudio) {
            // Guide preview owns audio; keep live muted.
            applyVolumeInternal(0f)
        } else if (muteMode == MuteMode.NONE) {
            // Clamped to at least 0.05, so an unmuted rebuild is audible.
            applyVolumeInternal(lastAudibleVolume.coerceIn(0.05f, 1f))
        } else {
            // Muted mode.
            applyVolumeInternal(0f)
        }

        // Restarts stall clocks so the prepare time is not counted as a stall.
        markProgress(exo)
        emitRecordingState()

        // Publish the playing state to remote clients.
        publishRemoteState()
    }

    /**
     * Gives playback to VOD by stopping timeshift and the ramp, then fully releasing the shared
     * player, listeners and view binding, and resetting watchdog state. With nothing tuned it
     * returns early and leaves pausedForVod false, so resumeAfterVod does nothing. resumeAfterVod
     * later replays the saved channel on a new player.
     */
    fun pauseForVod(context: Context) {
        // Timeshift is stopped before the player is released, so the service is torn down while
        // the channel id is still known.
        if (timeshiftActive) {
            stopTimeshiftInternal(context.applicationContext)
        }

        // Ticker and ramp are stopped even when nothing is tuned.
        stopPauseTick()
        bufferRampJob?.cancel()
        bufferRampJob = null

        // Nothing is playing, so there is no player to release.
        val url = currentUrlValue
        if (url.isNullOrBlank()) {
            return
        }

        // Set before publishing so remote state reports idle, and so resumeAfterVod knows to
        // replay.
        pausedForVod = true
        // The provider slot is released because the player is about to be released.
        releaseStreamGate()

        // Full teardown of the shared player; resumeAfterVod replays the channel.
        synchronized(this) {
            // Under the object lock, so a concurrent get() cannot hand out the player while it is
            // being released.
            watchdogJob?.cancel()
            watchdogJob = null
            val p = player
            if (p != null) {
                // The view is unbound before release so it never holds a released player.
                runCatching { attachedPlayerViewRef?.get()?.player = null }
                runCatching { analyticsListener?.let { p.removeAnalyticsListener(it) } }
                runCatching { playerListener?.let { p.removeListener(it) } }
                // Each teardown step is wrapped separately, so one failure does not skip the rest.
                runCatching { p.release() }
            }
            analyticsListener = null
            playerListener = null
            // Nulled after release; the next get() builds a new instance.
            player = null
            attachedPlayerViewRef = null
        }

        timeshiftActive = false
        timeshiftIsLiveEdge = true
        timeshiftBehindLiveMs = 0L
        timeshiftBufferAvailableMs = 0L
        timeshiftSpeed = 1f
        // Listeners learn timeshift is off before remote state goes idle.
        emitTimeshiftState()

        // Reset the playback metrics so the next play() starts from a clean slate.
        totalRenderedFrames = 0L
        lastSampleFrames = 0L
        lastSamplePosMs = 0L
        lastSampleBufferedMs = 0L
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
        // Stream type and tier state reset so the next channel is classified afresh.
        currentStreamType = StreamType.UNKNOWN
        currentQualityTier = 0
        qualityTierChangesThisSession = 0
        lastQualityTierChangeAtMs = 0L
        slowChannelModeUntilMs = 0L
        // Forced idle; currentUrlValue is kept, so resumeAfterVod knows what to replay.
        publishRemoteState("idle")
    }

    /**
     * Replays the channel that was tuned when VOD took over, posted to the main looper. URL, name
     * and index are read before posting, so a stop in between does not change what replays.
     */
    fun resumeAfterVod(context: Context) {
        // Only a real VOD pause is resumed; a second call is a no-op because the flag is cleared
        // right away.
        if (!pausedForVod) return
        pausedForVod = false
        // With no URL the flag is still cleared and nothing replays.
        val url = currentUrlValue ?: return
        val name = currentChannelNameValue
        val index = currentChannelIndexValue
        // A blank URL likewise ends the resume after the flag is cleared.
        if (url.isBlank()) return
        // The application context is captured so the posted block does not keep the caller's
        // context.
        val ctx = context.applicationContext
        // Replay on the main looper; a failure is logged instead of propagated.
        Handler(Looper.getMainLooper()).post {
            // play() clears the pause flags again and picks the fast path or a rebuild.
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
        // Nothing is saved when no channel is tuned.
        val url = currentUrlValue
        if (url.isNullOrBlank()) return
        if (pausedForVod) {
            return
        }
        // A second call while paused would otherwise overwrite the saved channel with nulls left
        // by stop().
        if (pausedForBackground) return
        // Saved before stop(), which clears the current URL, name and index.
        backgroundSavedUrl = url
        backgroundSavedName = currentChannelNameValue
        backgroundSavedIndex = currentChannelIndexValue
        // Set before stop(), so resumeAfterBackground sees the pause.
        pausedForBackground = true
        // Unlike pauseForVod, stop() keeps the player instance and only stops and clears it.
        stop(context)
    }

    /**
     * Replays the channel saved by pauseForBackground. The flag is cleared first, so a failed or
     * skipped resume is not retried by a second call.
     */
    fun resumeAfterBackground(context: Context) {
        if (!pausedForBackground) return
        // Cleared even when the replay below is skipped.
        pausedForBackground = false
        val url = backgroundSavedUrl
        val name = backgroundSavedName
        val index = backgroundSavedIndex
        if (url.isNullOrBlank()) return
        // VOD opened while backgrounded keeps ownership of playback.
        if (pausedForVod) return
        // play() decides between the fast path and a rebuild; after stop() the player is idle, so
        // this rebuilds.
        play(context, url, name, index)
        // The saved fields are cleared only after a replay. The VOD early return above keeps them.
        backgroundSavedUrl = null
        backgroundSavedName = null
        backgroundSavedIndex = 0
    }

    /**
     * Stops the current channel but keeps the player instance. It stops timeshift, releases the
     * gate, stops and clears the player, cancels metrics and heartbeat jobs, and clears the
     * channel, pause, timeshift, recording and watchdog state. Remote state is then reported idle.
     */
    fun stop(context: Context) {
        // Timeshift is stopped first, while its channel id is still set.
        if (timeshiftActive) {
            stopTimeshiftInternal(context.applicationContext)
        }
        stopPauseTick()
        // The provider slot is released before the player stops.
        releaseStreamGate()
        bufferRampJob?.cancel()
        bufferRampJob = null
        // get() builds a player if none exists, so stop() works before the first play as well.
        val p = get(context)
        // Stop and clear failures are swallowed so the state reset below still runs.
        runCatching {
            p.playWhenReady = false
            p.stop()
            p.clearMediaItems()
        }
        // The stats loop and heartbeat reconnect end with the stream.
        metricsJob?.cancel()
        metricsJob = null
        cancelHeartbeatReconnect()
        // Reported before the channel fields are cleared.
        PlaybackTracker.onStreamStopped()
        // Clearing the URL makes publishRemoteState derive idle and makes the next play() take the
        // channel-swap path.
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
        // Listeners hear about recording only if it was running.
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
        // Muted modes stay silent; with NONE the volume is left as is for the next play.
        if (muteMode != MuteMode.NONE) {
            applyVolumeInternal(0f)
        }
        // Forced idle for remote clients.
        publishRemoteState("idle")
    }

    /**
     * Read-only view of currentUrlValue.
     */
    val currentUrl: String?
        get() = currentUrlValue

    /**
     * The callback is run by runRecoveryL5 on Dispatchers.Default; pass null to turn L5 off.
     */
    fun setRetuneCallback(cb: (() -> Unit)?) {
        retuneCallback = cb
    }

    val currentName: String?
        get() = currentChannelNameValue

    val currentIndex: Int
        get() = currentChannelIndexValue

    /**
     * Changes only the index; the URL and name stay, so this re-labels without re-tuning.
     */
    fun setIndex(index: Int) {
        currentChannelIndexValue = index
        // The channel changed; re-emit so subscribers see its state.
        emitRecordingState()
        emitTimeshiftState()
        publishRemoteState()
    }

    /**
     * Replaces both lists at once, so lookups never mix categories and channels from different
     * loads.
     */
    fun setLiveDataset(categories: List<LiveCategoryRef>, channels: List<LiveChannelRef>) {
        liveDatasetValue = LiveDataset(categories = categories, channels = channels)
    }

    fun getLiveDataset(): LiveDataset? = liveDatasetValue

    /**
     * The query is trimmed, but stored ids are compared as is, so a stored id with spaces never
     * matches.
     */
    fun findChannelById(channelId: String): LiveChannelRef? {
        val id = channelId.trim()
        // A blank id returns null without touching the dataset.
        if (id.isBlank()) return null
        // The first match wins when ids repeat; null when no dataset is loaded.
        return liveDatasetValue?.channels?.firstOrNull { it.id == id }
    }

    /**
     * Both keys must be non-blank, and the channel must match both category and id.
     */
    fun findChannelInCategory(categoryId: String, channelId: String): LiveChannelRef? {
        val categoryKey = categoryId.trim()
        val channelKey = channelId.trim()
        if (categoryKey.isBlank() || channelKey.isBlank()) return null
        return liveDatasetValue?.channels?.firstOrNull {
            it.categoryId == categoryKey && it.id == channelKey
        }
    }

    /**
     * A blank key or "all" (any case) returns every channel. Otherwise channels are filtered by
     * exact category id. For example, " 12 " matches category "12". With no dataset the result is
     * empty.
     */
    fun channelsInCategory(categoryId: String): List<LiveChannelRef> {
        val key = categoryId.trim()
        return liveDatasetValue?.let { dataset ->
            if (key.isBlank() || key.equals("all", ignoreCase = true)) dataset.channels
            else dataset.channels.filter { it.categoryId == key }
        } ?: emptyList()
    }

    /**
     * Releases the player and replays the current channel with a forced rebuild, so get() builds a
     * new player and re-evaluates the PCM choice. The decoder probe is cached, so only the
     * preference read can change the outcome. The attached view is then pointed at the new player.
     */
    internal fun rebuildPlayerForAudioFallback(ctx: Context) {
        val url = currentUrlValue ?: return
        val name = currentChannelNameValue
        val index = currentChannelIndexValue
        // Released under the lock, as in pauseForVod, so get() cannot return the old instance
        // during teardown.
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
            player = null
        }
        // Build a fresh player for the same channel, then re-bind the attached view to it.
        play(ctx, url, name, index, forceRebuild = true)
        // The weak reference is kept here, so the same view is re-bound to the newly built player.
        runCatching { attachedPlayerViewRef?.get()?.player = player }
    }
    // Per-channel escalation cap within [ESCALATION_WINDOW_MS]. Past the cap
    // the watchdog shows an error and hands off to the heartbeat reconnect.
    private const val MAX_ESCALATIONS_PER_CHANNEL = 3

    // ─── Release ─────────────────────────────────────────────────────────

    fun release() {
        // Full shutdown. Jobs, gate and tracker are stopped first. Then, under the lock, the
        // player and all state including appContext are cleared. After the lock the buffer service
        // is stopped and the receiver unregistered, using the context captured before appContext
        // was nulled.
        metricsJob?.cancel()
        metricsJob = null
        // Heartbeat reconnect is cancelled before the player goes, so it cannot act on a released
        // player.
        cancelHeartbeatReconnect()
        releaseStreamGate()
        // Report the stream stop before tearing down state.
        PlaybackTracker.onStreamStopped()
        // Capture the context for timeshift service teardown after the lock.
        val ctx = appContext

        // The lock keeps get() from handing out the player while it is released and nulled.
        synchronized(this) {
            watchdogJob?.cancel()
            watchdogJob = null
            player?.let { p ->
                analyticsListener?.let { p.removeAnalyticsListener(it) }
                playerListener?.let { p.removeListener(it) }
                p.release()
            }
            analyticsListener = null
            playerListener = null
            player = null
            // After this, the next get() call sets appContext again.
            appContext = null
            attachedPlayerViewRef = null
            currentUrlValue = null
            currentChannelNameValue = null
            currentChannelIndexValue = 0
            liveDatasetValue = null
            pausedForVod = false
            pausedForExternalPlayback = false
            stopPauseTick()
            bufferRampJob?.cancel()
            bufferRampJob = null
            // Timeshift cleanup
            timeshiftActive = false
            timeshiftIsLiveEdge = true
            timeshiftBehindLiveMs = 0L
            timeshiftBufferAvailableMs = 0L
            timeshiftSpeed = 1.0f
            isRecordingValue = false
            recordingStartedAtMs = 0L
            totalRenderedFrames = 0L
            lastSampleFrames = 0L
            lastFrameAdvanceAtMs = 0L
            lastRealFrameAtMs = 0L
            // Stall-detection cleanup
            lastSamplePosMs = 0L
            lastSampleBufferedMs = 0L
            lastProgressAtMs = 0L
            lastBufferedGrowthAtMs = 0L
            lastAudioProgressAtMs = 0L
            lastVideoProgressAtMs = 0L
            lastReconnectAtMs = 0L
            lastRecoveryAttemptAtMs = 0L
            recentLoadErrors.clear()
            escalationEvents.clear()
            stallEvents.clear()
            currentStreamType = StreamType.UNKNOWN
            currentQualityTier = 0
            qualityTierChangesThisSession = 0
            lastQualityTierChangeAtMs = 0L
            lastStallAtMs = 0L
            slowChannelModeUntilMs = 0L
            currentChannelRecoveryKey = ""
            watchdogUiListener = null
            // Notify UI of the cleared timeshift and recording state
            emitTimeshiftState()
            emitRecordingState()
        }
        // Uses the context captured before the lock, because appContext is null by now.
        if (ctx != null) {
            runCatching { TimeShiftBufferService.stop(ctx) }
            if (tsReceiverRegistered) {
                runCatching { ctx.unregisterReceiver(timeshiftStatusReceiver) }
                tsReceiverRegistered = false
            }
        }
        // Remote state is cleared rather than published as idle.
        RemoteStateBus.clear()
    }

    /**
     * Wires the analytics listener, a per-frame liveness stamp and the player listener onto a new
     * player. The references are kept so teardown can remove them.
     */
    private fun attachWatchdogAndListeners(exo: ExoPlayer) {
        // Stored before it is added, so teardown can remove it even if a later step fails.
        val listener = WatchdogAnalyticsListener()
        analyticsListener = listener
        exo.addAnalyticsListener(listener)
        // Frame-liveness signal: stamps [lastRealFrameAtMs] for each video
        // frame about to be rendered. Best-effort: a failure to register is
        // ignored.
        runCatching {
            // The metadata callback runs for each frame about to render; only the time is
            // recorded.
            exo.setVideoFrameMetadataListener { _, _, _, _ ->
                lastRealFrameAtMs = SystemClock.elapsedRealtime()
            }
        }
        // The player listener gets this player instance.
        val pl = LivePlaybackListener(exo)
        playerListener = pl
        exo.addListener(pl)
    }

    // ─── Watchdog ────────────────────────────────────────────────────────

    private fun startWatchdog(exo: ExoPlayer) {
        // Any previous watchdog is cancelled so only one loop samples the player.
        watchdogJob?.cancel()
        // Counters and clocks are reset before the loop starts, so its first checks do not see
        // stale timestamps.
        resetWatchdogCounters(exo)
        // Runs on the main-thread scope.
        watchdogJob = scope.launch {
            watchdogLoop(exo)
        }
    }

    /**
     * Turns the progress clocks and recent events into a stall type, or null for healthy playback.
     * Rules are tried in order. For example, with a 2.5 s tolerance, BUFFERING with no buffer
     * growth for 3 s gives BUFFER_UNDERRUN. READY with frames unchanged for 7 s while audio moved
     * 1 s ago gives DECODER_STUCK. Three underruns in 15 s with nothing else gives
     * BUFFER_UNDERRUN. Load errors lead to SOURCE_DEAD only when no underrun rule matched first.
     * The call prunes recentAudioUnderruns as a side effect.
     */
    internal fun classifyStall(exo: ExoPlayer, now: Long): StallType? {
        val timeoutMs = stallToleranceMs()
        val bufferStalled = (now - lastBufferedGrowthAtMs) >= timeoutMs
        val videoStalled = (now - lastVideoProgressAtMs) >= timeoutMs
        val audioStalled = (now - lastAudioProgressAtMs) >= timeoutMs
        // Starts at 1 so a lastLoadErrorAtMs of 0 (no error yet) never falls inside it.
        val recentLoadErrorWindow = 1L..timeoutMs
        // Two queued errors count as recent regardless of age.
        val hasRecentLoadError = recentLoadErrors.size >= 2 ||
            (now - lastLoadErrorAtMs in recentLoadErrorWindow)
        // Requires a frame seen earlier (a nonzero stamp) and audio still moving, so a fully
        // frozen player goes to rule 2 instead.
        val videoOnlyDecoderFrozen = exo.playbackState == Player.STATE_READY &&
            (now - lastFrameAdvanceAtMs) >= videoOnlyStuckMs() &&
            lastFrameAdvanceAtMs > 0L &&
            !audioStalled
        // Pruned here, so the underrun count only reflects the last 15 s.
        pruneTimedDeque(recentAudioUnderruns, now - 15_000L)
        val hasAudioUnderruns = recentAudioUnderruns.size >= 3
        // Unlike the rule above, this also matches while buffering or when audio is stalled.
        val frameStuck = lastFrameAdvanceAtMs > 0 && (now - lastFrameAdvanceAtMs) >= videoOnlyStuckMs()

        // The order matters: a stall matching several rules takes the first type.
        return when {
            // Rule 1 — buffer dead
            exo.playbackState == Player.STATE_BUFFERING && bufferStalled -> StallType.BUFFER_UNDERRUN
            // Rule 2 — video AND audio dead while READY
            exo.playbackState == Player.STATE_READY && videoStalled && audioStalled -> StallType.DECODER_STUCK
            // Rule 3a — video-only frozen while READY
            videoOnlyDecoderFrozen -> StallType.DECODER_STUCK
            // Rule 3 — video frame stuck + audio underruns = decoder issue
            frameStuck && hasAudioUnderruns -> StallType.DECODER_STUCK
            // Rule 6 — audio-only underruns (≥3 in 15s)
            hasAudioUnderruns -> StallType.BUFFER_UNDERRUN
            // Rule 4 — repeated load errors + no buffer growth
            hasRecentLoadError && bufferStalled -> StallType.SOURCE_DEAD
            // Rule 5 — normal playback (no stall)
            else -> null
        }
    }

    /**
     * Decides whether and how to recover from a classified stall. It bails while paused for VOD or
     * external playback, while timeshift is paused or more than 5 s behind, and inside the
     * cooldown. Otherwise it resets history when the channel changed, tries a surface re-bind for
     * decoder stalls, records the stall, caps escalations, and may promote to an L5 retune.
     * Finally it applies quality assist and dispatches step 1, 2 or 3 to L1, L2 or L4.
     */
    internal fun handleStall(
        stallType: StallType,
        exo: ExoPlayer,
        cfg: WatchdogConfig,
        now: Long
    ) {
        // Standby playback is not recovered at all.
        if (pausedForVod || pausedForExternalPlayback) {
            return
        }
        // Timeshift-paused guard: no recovery while timeshift playback is paused.
        if (timeshiftEnabled && timeshiftActive && !exo.playWhenReady) {
            return
        }
        // No recovery while timeshift playback is more than 5 s behind live.
        if (timeshiftEnabled && timeshiftBehindLiveMs > 5_000L) {
            return
        }

        // Connection-limited URLs get a 35 s cooldown floor.
        val connectionLimited = isConnectionLimitedUrl(currentUrlValue)
        // For example, a 30 s configured cooldown becomes 35 s for a connection-limited URL, while
        // a 40 s cooldown stays 40 s.
        val effectiveCooldownMs = if (connectionLimited)
            maxOf(cfg.cooldownMs, CONN_LIMITED_COOLDOWN_MS)
        else
            cfg.cooldownMs
        // Zero at first, so the first stall after a reset is far past any cooldown.
        val sinceLast = now - lastRecoveryAttemptAtMs
        // Inside the cooldown, only an armed L1 confirmation older than
        // L1_CONFIRM_MS lets a non-connection-limited stall through.
        if (sinceLast < effectiveCooldownMs) {
            // Inside the cooldown, only a non-connection-limited stall with L1 armed and at least
            // 4 s since that attempt passes. With a 30 s cooldown and L1 at t=0, a stall at t=6 s
            // escalates and one at t=2 s is dropped.
            if (connectionLimited || !awaitingL1Confirm || sinceLast < L1_CONFIRM_MS) return
        }
        // Disarmed on every accepted stall, so the L1 shortcut applies once.
        awaitingL1Confirm = false
        // Marks the stall for maybeRelaxQualityTier, even if this call ends in a surface re-bind.
        lastStallAtMs = now

        val channelUrl = (currentUrlValue ?: "").trim()
        // The channel changed since the last stall without play()'s own reset, so this channel's
        // recovery starts clean.
        if (currentChannelRecoveryKey != channelUrl) {
            currentChannelRecoveryKey = channelUrl
            escalationEvents.clear()
            currentRecoveryStep = 0
            stallEvents.clear()
            qualityTierChangesThisSession = 0
            slowChannelModeUntilMs = 0L
            cushionActive = false
            awaitingL1Confirm = false
        }

        // On DECODER_STUCK, try a PlayerView surface re-bind before the
        // recovery ladder, rate-limited by SURFACE_REBIND_COOLDOWN_MS.
        if (stallType == StallType.DECODER_STUCK && now - lastSurfaceRebindAtMs >= SURFACE_REBIND_COOLDOWN_MS) {
            // The surface re-bind sets both the re-bind stamp and the recovery stamp, so stalls in
            // the next cooldown are dropped by the gate. It returns without counting an escalation
            // or recording a stall event.
            val pv = attachedPlayerViewRef?.get()
            if (pv != null) {
                // Sanity: confirm the PlayerView is still bound to OUR
                // ExoPlayer instance before clearing.
                if (pv.player == exo) {
                    // Only done when the view still holds this player, so another player's view is
                    // never cleared.
                    lastSurfaceRebindAtMs = now
                    // Refresh lastRecoveryAttemptAtMs so subsequent
                    // handleStall() entries inside the cooldown window
                    // hit the gate early and bail without re-firing.
                    lastRecoveryAttemptAtMs = now
                    // Clearing and setting the player re-attaches the video surface.
                    runCatching {
                        pv.player = null
                        pv.player = exo
                    }
                    // This path returns before the recovery ladder, so stamp
                    // the progress clocks and log the re-bind here.
                    markProgress(exo)
                    InternalLogBuffer.log("PLAYBACK",
                        "Watchdog surface re-bind (video-only freeze — pre-escalation)")
                    Log.d("LivePlaybackManager", "PIP surface re-bind (watchdog)")
                    // Returning here means the first DECODER_STUCK of each 15 s window is handled
                    // by the re-bind alone.
                    return
                }
            }
        }

        // Record this stall event for repeated-stall detection
        stallEvents.addLast(now)
        // Pruned right after adding, so the count only covers the last 60 s.
        pruneStallEvents(now)

        // Slow channel mode: 2+ recent stalls for the same channel
        val repeatedStalls = stallEvents.size >= SLOW_CHANNEL_STALL_THRESHOLD
        // For example, stalls at t=0 s and t=40 s make two events and start slow mode; a third at
        // t=110 s finds only itself in the window.
        if (repeatedStalls) {
            slowChannelModeUntilMs = now + SLOW_CHANNEL_EXIT_STABLE_MS
            InternalLogBuffer.log("PLAYBACK", "Slow channel mode stallCount=${stallEvents.size}")
        }

        // Cap escalations per channel; past the cap, show an error and hand
        // off to the heartbeat reconnect.
        pruneTimedDeque(escalationEvents, now - ESCALATION_WINDOW_MS)
        // Past the cap the ladder is skipped: the UI shows an error and the heartbeat reconnect
        // takes over, at most one loop running. The stamp and escalation count below are not
        // updated on this path.
        if (escalationEvents.size >= MAX_ESCALATIONS_PER_CHANNEL) {
            val typeKey = stallType.name.lowercase(Locale.US)
            val reason = "stall_cap_$typeKey"
            notifyWatchdogUi(
                WatchdogUiEvent(
                    phase = "ERROR",
                    message = "Stream unavailable — retrying…",
                    diagnostics = reason
                )
            )
            // Does nothing when a heartbeat loop is already active.
            scheduleHeartbeatReconnect()
            return
        }

        // ── Adaptive multi-recovery coordinator ─────────────────────────────
        currentRecoveryStep = (currentRecoveryStep + 1).coerceAtMost(3)
        // Repeated stalls skip the L1 nudge: a step of 0 goes to 1 and is then raised to 2.
        if (repeatedStalls) {
            currentRecoveryStep = currentRecoveryStep.coerceAtLeast(2)
        }
        // Starts the cooldown for the next stall.
        lastRecoveryAttemptAtMs = now
        // Counted toward the per-channel cap checked above.
        escalationEvents.addLast(now)
        // Reaching 2 here makes the L5 check below treat the stream as dead.
        consecutiveStallEscalations += 1

        // Record the stall decision for telemetry and bump the stall counter.
        val typeKey = currentStreamType.name.lowercase(Locale.US)
        val stallKey = stallType.name.lowercase(Locale.US)
        // Records the stream type before refreshStreamType below may update it.
        WatchdogTelemetry.record(
            WatchdogTelemetry.Kind.STALL_DETECTED,
            typeKey,
            "type=$stallKey step=$currentRecoveryStep esc=$consecutiveStallEscalations",
            currentChannelNameValue.orEmpty()
        )
        // Counter failures are ignored.
        runCatching {
            appContext?.let { TelemetryCounters.inc(it, "stalls") }
        }

        // Long-uptime safety net: after 5+ minutes of uptime at step 2+, or
        // after repeated escalations, try a clean L5 retune (at most once a
        // minute).
        val tunedAt = currentChannelTunedAtMs
        // An unset tune stamp gives an uptime of 0, so only the dead-stream condition can promote.
        val uptimeMs = if (tunedAt > 0L) now - tunedAt else 0L
        // True from the second consecutive escalation without real progress.
        val multipleStallsEscalated = consecutiveStallEscalations >= DEAD_STREAM_ESCALATIONS
        // For example, a channel tuned 6 minutes ago reaching step 2 qualifies, as does any second
        // consecutive escalation. Catch-up playback, a missing callback or a retune less than 60 s
        // ago blocks promotion.
        if (!catchupActive &&
            ((uptimeMs >= LONG_UPTIME_RETUNE_MS && currentRecoveryStep >= 2) ||
                multipleStallsEscalated) &&
            retuneCallback != null && now - lastRetuneAttemptAtMs >= RETUNE_COOLDOWN_MS) {
            InternalLogBuffer.log(
                "PLAYBACK",
                "Watchdog promoting to L5 retune" +
                    " uptimeMs=$uptimeMs" +
                    " consecutiveEscalations=$consecutiveStallEscalations" +
                    " stallType=${stallType.name}"
            )
            // Labels look like dead_stream or long_uptime_7min; 7.5 minutes of uptime rounds down
            // to 7. If L5 declines, the ladder below still runs.
            if (runRecoveryL5(if (multipleStallsEscalated) "dead_stream" else "long_uptime_${uptimeMs / 60_000L}min")) return
        }

        // Adaptive quality assist: step quality down on repeated stalls,
        // deeper in aggressive mode.
        if (repeatedStalls && cfg.adaptiveQualityAssistEnabled) {
            // Aggressive mode asks for tier 2 and gentle mode for tier 1. applyQualityTier caps
            // the request at cfg.maxAssistTier.
            val aggressive = cfg.assistAggressiveness == "aggressive"
            // Quality assist runs before the ladder step, so the step runs with the new caps
            // already applied.
            val targetTier = if (aggressive) 2 else 1
            // applyQualityTier skips non-adaptive streams, the 30 s cooldown and the per-session
            // cap on its own.
            applyQualityTier(exo, targetTier, "SLOW_CHANNEL_MODE", cfg)
        }

        val stallTypeKey = stallType.name.lowercase(Locale.US)
        val streamKey = currentStreamType.name.lowercase(Locale.US)
        // Dropped by notifyWatchdogUi unless the diagnostics overlay is on.
        notifyWatchdogUi(
            WatchdogUiEvent(
                phase = "STALLED",
                message = "Playback stalled",
                diagnostics = "type=$stallTypeKey stream=$streamKey"
            )
        )

        // This refreshStreamType call also updates currentStreamType as a side effect.
        InternalLogBuffer.log(
            "PLAYBACK",
            "Watchdog stall type=${stallType.name} step=$currentRecoveryStep " +
                "stream=${refreshStreamType(exo, "stall").name}"
        )

        // Arm L1 confirmation before executing
        awaitingL1Confirm = (currentRecoveryStep == 1)
        // Dispatch to recovery step
        val dispatched = when (currentRecoveryStep) {
            // Step 1 is the gentle play nudge; awaitingL1Confirm was armed just above for it.
            1 -> runRecoveryL1(exo, cfg)
            2 -> runRecoveryL2(exo, cfg)
            else -> runRecoveryL4(exo, "step${currentRecoveryStep}")
        }
        // A dispatch fails when the step threw, or when L4's forceReconnect declined because there
        // was no player or URL, a surface switch grace period was active, or a reconnect happened
        // under 1 s ago.
        if (!dispatched) {
            notifyWatchdogUi(
                WatchdogUiEvent(
                    phase = "ERROR",
                    message = "Stream unavailable. Try again or change channel.",
                    diagnostics = "recovery_failed_step=$currentRecoveryStep"
                )
            )
        }
    }

    // ── Heartbeat + background reconnect helpers ───────────────────────
    private fun scheduleHeartbeatReconnect() {
        // Only one loop runs; a second call while it is active returns.
        if (heartbeatReconnectJob?.isActive == true) return
        heartbeatReconnectJob = scope.launch {
            runHeartbeatReconnectLoop()
        }
    }

    /**
     * Cancelling and nulling lets the next scheduleHeartbeatReconnect start a new loop.
     */
    internal fun cancelHeartbeatReconnect() {
        heartbeatReconnectJob?.cancel()
        heartbeatReconnectJob = null
    }

    // ── Recovery implementations ───────────────────────────────────────
    private fun runRecoveryL1(exo: ExoPlayer, cfg: WatchdogConfig): Boolean {
        // L1 only makes sure playback is requested; it returns whether those calls threw.
        notifyWatchdogUi(recoveryEvent(1, "Stabilizing", "L1 gentle nudge", cfg))
        // Success means no exception, not that playback recovered; markRealProgress settles that
        // later.
        return runCatching {
            if (!exo.playWhenReady) exo.playWhenReady = true
            exo.play()
        }.isSuccess
    }

    private fun runRecoveryL2(exo: ExoPlayer, cfg: WatchdogConfig): Boolean {
        // L2 seeks back by the stability offset to land behind the live edge. For example, with
        // "12s" at position 100 000 ms it seeks to 88 000. With "off" or an unknown mode the
        // offset is 0 and L2 falls through to L4.
        notifyWatchdogUi(recoveryEvent(2, "Seeking past live edge", "L2 seek back", cfg))
        // The mode string comes straight from preferences and is mapped by stabilityOffsetMs.
        val offset = stabilityOffsetMs(cfg.stabilityMode)
        // With no offset, seeking back would do nothing, so a reconnect is used instead.
        if (offset <= 0L) return runRecoveryL4(exo, "stability_off_step2")
        return runCatching {
            // Clamped at 0 for positions shorter than the offset.
            val target = (exo.currentPosition - offset).coerceAtLeast(0L)
            exo.seekTo(target)
            exo.playWhenReady = true
            exo.play()
        }.isSuccess
    }

    // ── L4: full reconnect of the current stream ──────────────────────
    private fun runRecoveryL4(exo: ExoPlayer, reason: String): Boolean {
        // The UI gets step 4 of 5 before the reconnect is attempted.
        notifyWatchdogUi(WatchdogUiEvent("RECOVERING", "Recovering", 4, 5, "L4 reprepare $reason"))
        return forceReconnect("watchdog_l4_$reason")
    }

    /**
     * Asks the registered callback to retune the channel, at most once per 60 s. End-of-stream and
     * dead-stream reasons also stamp the EOS recovery fields. The retune runs on
     * Dispatchers.Default with failures ignored. It returns true once launched, regardless of the
     * retune's outcome.
     */
    internal fun runRecoveryL5(reason: String): Boolean {
        val retune = retuneCallback ?: return false
        val now = SystemClock.elapsedRealtime()
        // The same 60 s throttle is checked in handleStall; this check also covers callers outside
        // it.
        if (now - lastRetuneAttemptAtMs < RETUNE_COOLDOWN_MS) return false  // 60 s cap
        lastRetuneAttemptAtMs = now
        // Only reasons starting with stream_ended or dead_stream update the EOS stamp, reason and
        // count.
        val isEosReason = reason.startsWith("stream_ended") || reason.startsWith("dead_stream")
        InternalLogBuffer.log("PLAYBACK", "Watchdog L5 deep zap recovery reason=$reason")
        if (isEosReason) {
            eosRecoveryStartAtMs = now
            eosRecoveryReason = reason
            eosRecoveryCount++
            InternalLogBuffer.log("PLAYBACK", "EOS_RECOVERY_START reason=$reason count=$eosRecoveryCount channel=${currentChannelNameValue ?: ""}")
        }
        WatchdogTelemetry.record(WatchdogTelemetry.Kind.RETUNE, currentStreamType.name.lowercase(Locale.US), "reason=$reason", currentChannelNameValue ?: "")
        runCatching { appContext?.let { TelemetryCounters.inc(it, "retunes") } }
        notifyWatchdogUi(WatchdogUiEvent("RECOVERING", "Refreshing channel…", 5, 5, "L5 deep zap $reason"))
        // Launched on the main scope, then switched to Default, so the caller is never blocked by
        // the retune.
        scope.launch {
            try {
                withContext(Dispatchers.Default) { retune() }
            } catch (_: Throwable) {
                // retune failures are ignored here
            }
        }
        // True only means a retune was launched.
        return true
    }

    /**
     * Schedules a reconnect of the current stream after drainMs (750 ms by default). It refuses
     * with no player or URL, within 2 s of a surface switch, or within 1 s of the last reconnect.
     * Timeshift state is captured now, so the deferred reconnect sees it as it was when requested.
     */
    internal fun forceReconnect(reason: String, drainMs: Long = 750L): Boolean {
        val exo = player ?: return false
        val url = currentUrlValue?.trim().orEmpty()
        if (url.isBlank()) return false
        val now = SystemClock.elapsedRealtime()
        // skip right after a surface switch or a recent reconnect
        if (now - lastSurfaceSwitchAtMs < SURFACE_SWITCH_GRACE_MS) return false
        // Stamped only after both guards pass, so a refused call does not push the 1 s window
        // forward.
        if (now - lastReconnectAtMs < 1_000L) return false
        lastReconnectAtMs = now
        InternalLogBuffer.log("PLAYBACK", "Watchdog force reconnect reason=$reason")
        // Read before launching; timeshift may change before the deferred work runs.
        val timeshift = isTimeshiftActive()
        val behindLiveMs = currentTimeshiftBehindLiveMs()

        // The reconnect itself happens in forceReconnectDeferred on the main scope.
        scope.launch {
            forceReconnectDeferred(drainMs, url, exo, timeshift, behindLiveMs)
        }
        return true
    }

    // ── Retry current stream ───────────────────────────────────────────
    fun retryCurrentStream(reason: String = "manual_retry"): Boolean {
        // A manual retry resets the ladder and the circuit breaker, then goes straight to L4. It
        // can still return false inside the surface-switch grace or 1 s of the last reconnect.
        currentRecoveryStep = 0
        cbReset()
        val exo = player ?: return false
        return runRecoveryL4(exo, reason)
    }

    /**
     * Drops entries from the front until one is at or after cutoffMs. This relies on the deque
     * being in ascending time order, which holds because every caller appends with addLast. For
     * example, [10, 20, 30] with cutoff 25 leaves [30].
     */
    internal fun pruneTimedDeque(dq: ArrayDeque<Long>, cutoffMs: Long) {
        while (dq.isNotEmpty() && dq.first() < cutoffMs) dq.removeFirst()
    }

    /**
     * Resets every progress clock to now and samples position, buffer and the frame counter. The
     * frame-advance stamp moves only if frames changed since the previous sample. It also sends
     * HIDE, which notifyWatchdogUi always lets through.
     */
    internal fun markProgress(exo: ExoPlayer) {
        val now = SystemClock.elapsedRealtime()
        val frames = totalRenderedFrames
        // Unchanged frames leave lastFrameAdvanceAtMs as is, so a stuck decoder keeps ageing even
        // though the other clocks reset.
        if (frames != lastSampleFrames) {
            lastFrameAdvanceAtMs = now
        }
        lastSampleFrames = frames
        lastSamplePosMs = exo.currentPosition
        lastSampleBufferedMs = exo.bufferedPosition
        lastProgressAtMs = now
        lastBufferedGrowthAtMs = now
        lastAudioProgressAtMs = now
        lastVideoProgressAtMs = now
        // HIDE is sent on every call, clearing any stall overlay.
        notifyWatchdogUi(WatchdogUiEvent("HIDE"))
    }

    /**
     * Called for real playback progress rather than bookkeeping. Beyond markProgress it clears the
     * circuit breaker, the escalation backoff and the armed L1. A RECOVERED event is recorded only
     * if escalations happened.
     */
    internal fun markRealProgress(exo: ExoPlayer) {
        if (consecutiveStallEscalations > 0) {
            WatchdogTelemetry.record(WatchdogTelemetry.Kind.RECOVERED, currentStreamType.name.lowercase(Locale.US), "after $consecutiveStallEscalations escalation(s)", currentChannelNameValue ?: "")
        }
        markProgress(exo)
        // Progress proves the provider answers, so accumulated failures are dropped.
        cbReset()
        // Real progress clears the escalation backoff.
        consecutiveStallEscalations = 0
        awaitingL1Confirm = false
    }

    /**
     * Clears frame counters, recent events and per-channel recovery and tier state, then
     * re-samples via markProgress. Reconnect and recovery stamps are left as they were. With no
     * player it does nothing.
     */
    private fun resetWatchdogCounters(exo: ExoPlayer? = player) {
        // The default argument is the current player, so a call before get() is a no-op.
        exo ?: return
        totalRenderedFrames = 0L
        lastFrameAdvanceAtMs = 0L
        lastRealFrameAtMs = 0L
        recentLoadErrors.clear()
        recentAudioUnderruns.clear()
        escalationEvents.clear()
        stallEvents.clear()
        currentRecoveryStep = 0
        currentStreamType = StreamType.UNKNOWN
        currentQualityTier = 0
        qualityTierChangesThisSession = 0
        lastQualityTierChangeAtMs = 0L
        lastStallAtMs = 0L
        slowChannelModeUntilMs = 0L
        awaitingL1Confirm = false
        markProgress(exo)
    }

    // ── Config ─────────────────────────────────────────────────────────
    internal fun readWatchdogConfig(): WatchdogConfig {
        // Without a context the last cached config is returned.
        val ctx = appContext ?: return watchdogConfig
        // Reads preferences and normalises them. Strings are trimmed and lowercased. An unknown
        // level becomes gentle, an unknown fallback becomes allow_lower, and an unknown
        // aggressiveness becomes gentle. Cooldown seconds are clamped to 8..60, so 5 gives 8 000
        // ms and 90 gives 60 000 ms. Max tier is clamped to 1..3, and the stability window to
        // 2..10 minutes in ms. stabilityMode is passed on unvalidated; stabilityOffsetMs maps
        // unknown values to 0.
        val prefs = AppPreferences.get(ctx)
        val enabled = prefs.playbackWatchdogEnabled
        val level = prefs.playbackWatchdogLevel.trim().lowercase(Locale.US)
        val stabilityMode = prefs.stabilityBufferMode.trim().lowercase(Locale.US)
        val fallbackMode = prefs.qualityFallbackMode.trim().lowercase(Locale.US)
        // Seconds are clamped before conversion, so the cooldown lands between 8 and 60 s.
        val cooldownSec = prefs.watchdogCooldownSeconds.coerceIn(8, 60)
        val diagnostics = prefs.watchdogDiagnosticsOverlay
        val adaptiveEnabled = prefs.adaptiveQualityAssistEnabled
        val adaptiveAggressiveness = prefs.adaptiveQualityAssistAggressiveness.trim().lowercase(Locale.US)
        val adaptiveMaxTier = prefs.adaptiveQualityAssistMaxTier.coerceIn(1, 3)
        val adaptiveStableMinutes = prefs.adaptiveQualityAssistStabilityWindowMinutes.coerceIn(2, 10)

        // A new config object per call; nothing here stores it in watchdogConfig.
        return WatchdogConfig(
            enabled,
            if (level in setOf("off", "gentle", "aggressive")) level else "gentle",
            stabilityMode,
            if (fallbackMode in setOf("off", "allow_lower", "force_lower")) fallbackMode else "allow_lower",
            cooldownSec * 1_000L,
            diagnostics,
            adaptiveEnabled,
            if (adaptiveAggressiveness in setOf("gentle", "aggressive")) adaptiveAggressiveness else "gentle",
            adaptiveMaxTier,
            adaptiveStableMinutes * 60_000L,
        )
    }

    /**
     * Only 8s, 12s and 15s give an offset; anything else, including "off", gives 0, which makes L2
     * defer to L4.
     */
    private fun stabilityOffsetMs(mode: String): Long = when (mode.lowercase(Locale.US)) {
        "8s" -> 8_000L
        "12s" -> 12_000L
        "15s" -> 15_000L
        else -> 0L
    }

    // ── Stream type detection ──────────────────────────────────────────
    private fun detectStreamType(exo: ExoPlayer): StreamType {
        // A video group counts as adaptive when it has more than one track and the tracks differ
        // in known bitrate or resolution. For example, two 1920x1080 tracks with unknown bitrates
        // are not adaptive. The first adaptive group returns at once. Video without adaptivity
        // gives SINGLE_BITRATE, and no video group at all gives UNKNOWN.
        val tracks = exo.currentTracks
        var sawVideo = false
        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_VIDEO) {
                val videoBitrates = mutableSetOf<Int>()
                val videoResolutions = mutableSetOf<String>()
                for (i in 0 until group.mediaTrackGroup.length) {
                    val f = group.mediaTrackGroup.getFormat(i)
                    if (f.bitrate > 0) videoBitrates.add(f.bitrate)
                    if (f.width > 0 && f.height > 0) videoResolutions.add("${f.width}x${f.height}")
                }
                // Both conditions are needed: two tracks with the same bitrate and size count as
                // single bitrate.
                if (group.mediaTrackGroup.length > 1 && (videoBitrates.size > 1 || videoResolutions.size > 1)) {
                    return StreamType.ADAPTIVE
                }
                sawVideo = true
            }
        }
        // Also UNKNOWN before tracks are known, as right after prepare().
        return if (sawVideo) StreamType.SINGLE_BITRATE else StreamType.UNKNOWN
    }

    /**
     * Re-detects and stores the type, logging only when it changed; the reason string appears only
     * in that log.
     */
    internal fun refreshStreamType(exo: ExoPlayer, reason: String = "tracks_changed"): StreamType {
        val detected = detectStreamType(exo)
        // A changed type is logged once, so repeated checks of the same stream stay quiet.
        if (detected != currentStreamType) {
            currentStreamType = detected
            InternalLogBuffer.log("PLAYBACK", "STREAM_TYPE_DETECTED adaptive=${detected == StreamType.ADAPTIVE} type=${detected.name} reason=$reason")
        }
        return detected
    }

    /**
     * Wrapper that also refreshes currentStreamType as a side effect.
     */
    private fun isAdaptiveVideo(exo: ExoPlayer): Boolean = refreshStreamType(exo, "adaptive_check") == StreamType.ADAPTIVE

    /**
     * Tier 0 has no caps, so applyQualityTier writes Int.MAX_VALUE limits. Out-of-range input is
     * clamped, so 5 maps to tier 3 and -1 to tier 0.
     */
    private fun tierSpec(tier: Int): QualityTierSpec = when (tier.coerceIn(0, 3)) {
        1 -> QualityTierSpec(1, 4_000_000, null, null, "Tier 1 (4.0 Mbps cap)")
        2 -> QualityTierSpec(2, 2_000_000, null, null, "Tier 2 (2.0 Mbps cap)")
        3 -> QualityTierSpec(3, 1_200_000, 1280, 720, "Tier 3 (1.2 Mbps + 720p cap)")
        else -> QualityTierSpec(0, null, null, null, "Tier 0 (Auto)")
    }

    /**
     * Snapshot passed to the timeshift listener by emitTimeshiftState.
     */
    data class TimeshiftState(
        val enabled: Boolean,
        val active: Boolean,
        val isLiveEdge: Boolean,
        val behindLiveMs: Long,
        val availableMs: Long
    )

    /**
     * Snapshot passed to the recording listener; startedAtMs is wall-clock time, 0 when not
     * recording.
     */
    data class RecordingState(
        val enabled: Boolean,
        val recording: Boolean,
        val channelName: String?,
        val channelIndex: Int,
        val startedAtMs: Long
    )

    /**
     * Produced by classifyStall. DECODER_STUCK is the only type that can be handled by a surface
     * re-bind in handleStall.
     */
    enum class StallType {
        BUFFER_UNDERRUN,
        DECODER_STUCK,
        SOURCE_DEAD
    }

    /**
     * Category entry of the dataset set by setLiveDataset.
     */
    data class LiveCategoryRef(
        val id: String,
        val name: String
    )

    /**
     * Channel entry. categoryId ties it to a LiveCategoryRef for channelsInCategory and
     * findChannelInCategory.
     */
    data class LiveChannelRef(
        val id: String,
        val name: String,      // display name
        val categoryId: String,// owning category
        val streamUrl: String,
        val originalIndex: Int
    )

    /**
     * Immutable pair of lists, replaced as a whole by setLiveDataset.
     */
    data class LiveDataset(
        val categories: List<LiveCategoryRef>,
        val channels: List<LiveChannelRef>
    )

    /**
     * Null limits mean no cap; width and height apply only together.
     */
    private data class QualityTierSpec(
        val tier: Int,
        val maxBitrate: Int?,
        val maxWidth: Int?,
        val maxHeight: Int?,
        val label: String
    )

    /**
     * Caps video bitrate and size for an adaptive stream. The checks run in order: assist enabled,
     * fallback not off, stream adaptive, then (unless forced) the 30 s cooldown and the session
     * cap. The target is clamped to 0..maxAssistTier, so tier 3 with a max of 2 becomes 2. A
     * non-forced request for the current tier returns true without touching the player. On success
     * the tier and cooldown stamp update, and the change counter rises only when the tier differs.
     */
    private fun applyQualityTier(
        exo: ExoPlayer,
        targetTier: Int,
        reason: String,
        cfg: WatchdogConfig,
        force: Boolean = false
    ): Boolean {
        /**
         * Both gates return false, so callers see that no tier was applied.
         */
        if (!cfg.adaptiveQualityAssistEnabled) return false
        /**
         * The fallback mode "off" turns the assist off even when it is enabled.
         */
        if (cfg.qualityFallbackMode == "off") return false

        // Quality assist only applies to adaptive streams.
        val detectedType = refreshStreamType(exo, "tier_apply_$reason")
        /**
         * The skip log always says SINGLE_BITRATE, even when the stream type is UNKNOWN.
         */
        if (detectedType != StreamType.ADAPTIVE) {
            InternalLogBuffer.log("PLAYBACK", "QUALITY_ASSIST_SKIPPED reason=SINGLE_BITRATE")
            return false
        }

        val now = SystemClock.elapsedRealtime()
        /**
         * For example, a change 20 s ago blocks a non-forced request, while one 31 s ago allows
         * it.
         */
        if (!force && (now - lastQualityTierChangeAtMs) < QUALITY_TIER_CHANGE_COOLDOWN_MS) return false
        /**
         * Forced calls from maybeRelaxQualityTier pass both of these gates.
         */
        if (!force && qualityTierChangesThisSession >= MAX_TIER_CHANGES_PER_CHANNEL_SESSION) return false

        val maxAllowed = cfg.maxAssistTier.coerceIn(1, 3)
        /**
         * The lower bound is 0, so a relax can reach the uncapped tier.
         */
        val tier = targetTier.coerceIn(0, maxAllowed)
        /**
         * Reported as success, so the caller treats an unchanged tier as already applied.
         */
        if (tier == currentQualityTier && !force) return true
        val spec = tierSpec(tier)

        val ok = runCatching {
            val params = exo.trackSelectionParameters
                .buildUpon()
                .apply {
                    // Unset caps are written as Int.MAX_VALUE, which removes a cap left by a
                    // previous tier.
                    if (spec.maxBitrate != null) setMaxVideoBitrate(spec.maxBitrate)
                    else setMaxVideoBitrate(Int.MAX_VALUE)
                    if (spec.maxWidth != null && spec.maxHeight != null) {
                        setMaxVideoSize(spec.maxWidth, spec.maxHeight)
                    } else {
                        setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
                    }
                }
                .build()
            // Replacing the whole parameter set keeps other preferences already on it, since it
            // was built from the current parameters.
            exo.trackSelectionParameters = params
            val resumePos = exo.currentPosition.coerceAtLeast(0L)
            exo.seekTo(resumePos)
            exo.playWhenReady = true
            exo.play()
            // Restarts stall clocks so the re-seek after the tier change is not counted as a
            // stall.
            markProgress(exo)
        }.isSuccess

        /**
         * A failure leaves the tier, stamp and counter untouched, so the next call can retry.
         */
        if (ok) {
            val previousTier = currentQualityTier
            currentQualityTier = tier
            lastQualityTierChangeAtMs = now
            // A forced re-apply of the same tier still refreshes the stamp but does not count.
            if (tier != previousTier) qualityTierChangesThisSession++
            InternalLogBuffer.log(
                "PLAYBACK",
                "QUALITY_TIER_APPLIED tier=$tier reason=$reason label=${spec.label}"
            )
            // Shown only with the diagnostics overlay, matching notifyWatchdogUi's filter for
            // RECOVERING.
            if (cfg.diagnosticsOverlay) {
                notifyWatchdogUi(
                    WatchdogUiEvent(
                        phase = "RECOVERING",
                        message = "Stabilizing",
                        step = 3,
                        total = 5,
                        diagnostics = "Quality fallback: ${spec.label} | Stream: Adaptive"
                    )
                )
            }
        }
        return ok
    }

    /**
     * Steps quality back up one tier after a stable period. It waits max(cfg.stabilityWindowMs, 2
     * min) since both the last stall and the last tier change, then applies the next lower tier
     * with force. For example, with a 5 min window, tier 2, and the last stall and change 6 min
     * ago, tier 1 is applied. Each call relaxes at most one tier.
     */
    internal fun maybeRelaxQualityTier(exo: ExoPlayer, now: Long, cfg: WatchdogConfig) {
        // Nothing to relax at tier 0.
        if (currentQualityTier <= 0) return
        // Tiers are only applied to adaptive streams, so only those are relaxed.
        if (refreshStreamType(exo, "tier_relax_check") != StreamType.ADAPTIVE) return
        // With lastStallAtMs at 0 after a reset, stable time equals elapsed realtime, so only the
        // tier-change hold applies.
        val stableFor = now - lastStallAtMs
        // The 2 min floor applies even if a config carries a shorter window.
        val minHoldMs = maxOf(cfg.stabilityWindowMs, QUALITY_RELAX_MIN_MS)
        if (stableFor < minHoldMs) return
        if ((now - lastQualityTierChangeAtMs) < minHoldMs) return
        val relaxed = (currentQualityTier - 1).coerceAtLeast(0)
        // Forced, so the 30 s cooldown and session cap do not block relaxing.
        if (applyQualityTier(exo, relaxed, "STABLE", cfg, force = true)) {
            InternalLogBuffer.log("PLAYBACK", "QUALITY_TIER_RELAXED tier=$relaxed reason=STABLE")
        }
    }

    /**
     * Keeps the 60 s window used for slow-channel detection.
     */
    private fun pruneStallEvents(now: Long) {
        pruneTimedDeque(stallEvents, now - SLOW_CHANNEL_WINDOW_MS)
    }

    /**
     * Diagnostics text is blanked when the config's overlay is off; notifyWatchdogUi also drops
     * RECOVERING events in that case.
     */
    private fun recoveryEvent(step: Int, message: String, diagnostics: String, cfg: WatchdogConfig): WatchdogUiEvent {
        return WatchdogUiEvent(
            phase = "RECOVERING",
            message = message,
            step = step,
            total = 5,
            diagnostics = if (cfg.diagnosticsOverlay) diagnostics else ""
        )
    }

    /**
     * STALLED and RECOVERING events reach the listener only with the overlay enabled in
     * watchdogConfig. HIDE, ERROR and other phases always pass. Listener exceptions are swallowed
     * so UI faults do not break the watchdog.
     */
    internal fun notifyWatchdogUi(event: WatchdogUiEvent) {
        if ((event.phase == "STALLED" || event.phase == "RECOVERING") && !watchdogConfig.diagnosticsOverlay) {
            return
        }
        // A null listener makes this a no-op.
        runCatching { watchdogUiListener?.invoke(event) }
    }

    // ── Circuit breaker ───────────────────────────────────────────────────────────
    internal fun cbRecordFailure(): Boolean {
        // Appends a failure, drops those older than 60 s, and trips the breaker for 30 s at the
        // fifth failure in the window, clearing the history on trip. It returns true only on the
        // call that trips it.
        val now = SystemClock.elapsedRealtime()
        val windowStart = now - CB_WINDOW_MS
        // The deque's own lock serialises appends from different callers.
        synchronized(cbFailureTimestamps) {
            cbFailureTimestamps.addLast(now)
            while (cbFailureTimestamps.isNotEmpty() && cbFailureTimestamps.first() < windowStart) {
                cbFailureTimestamps.removeFirst()
            }
            // Clearing on trip means five more failures are needed to trip it again after the
            // cooldown.
            if (cbFailureTimestamps.size >= CB_THRESHOLD) {
                cbTrippedUntilMs = now + CB_COOLDOWN_MS
                cbFailureTimestamps.clear()
                return true
            }
        }
        return false
    }

    /**
     * Clears history and any open breaker. It is called on channel swap, manual retry and real
     * progress.
     */
    private fun cbReset() {
        synchronized(cbFailureTimestamps) { cbFailureTimestamps.clear() }
        cbTrippedUntilMs = 0L
    }

    /**
     * A stamp of 0 compares false, so the breaker reads closed until it first trips.
     */
    internal fun cbIsTripped(): Boolean = SystemClock.elapsedRealtime() < cbTrippedUntilMs

    /**
     * Shows a short toast at most once every 12 s, posted to the main looper, since toasts need a
     * looper thread. For example, calls at 0 s and 13 s show and one at 5 s is dropped.
     */
    internal fun postDevToastThrottled(ctx: Context, message: String) {

        // A single fixed key makes every message share one throttle.
        val key = "default_dev_toast"
        val now = SystemClock.elapsedRealtime()
        // A call inside the window returns before the stamp is refreshed, so dropped calls do not
        // extend the window.
        devToastLastAtMs[key]?.let { last ->
            if (now - last < 12_000L) return
        }
        devToastLastAtMs[key] = now
        // Posted even from the main thread, so the toast shows on a later loop turn.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
        }
    }

    // No-op.
    fun setFailoverListener(listener: ((String) -> Unit)?) {}

    /**
     * Throttle stamps keyed by toast key, in elapsed-realtime ms.
     */
    private val devToastLastAtMs = mutableMapOf<String, Long>()

    /**
     * Unlike get(), this never builds a player and returns null before the first get() or after a
     * teardown.
     */
    fun getPlayer(): ExoPlayer? = player

    /** The watchdog settings, read from AppPreferences by [readWatchdogConfig]. */
    data class WatchdogConfig(
        val enabled: Boolean,
        val level: String,
        val stabilityMode: String,
        val qualityFallbackMode: String,
        val cooldownMs: Long,
        val diagnosticsOverlay: Boolean,
        val adaptiveQualityAssistEnabled: Boolean,
        val assistAggressiveness: String,
        val maxAssistTier: Int,
        val stabilityWindowMs: Long,
    )

    /** What the watchdog tells the player screen: phase HIDE, BUFFERING, STALLED, RECOVERING or ERROR. */
    data class WatchdogUiEvent(
        val phase: String,
        val message: String = "",
        val step: Int = 0,
        val total: Int = 0,
        val diagnostics: String = "",
    )

    /** Resolution and codec names of the playing stream. */
    data class TrackInfo(val resolution: String, val videoCodec: String, val audioCodec: String)
}
