package com.obrivio.tv.ui

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.obrivio.tv.admin.TelemetryCounters
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.remote.InternalLogBuffer
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

// This file shows part 7 of 9 of the LivePlaybackManager object. This part holds the
// watchdog recovery steps (L1, L2, L4, L5), forced reconnects, progress tracking,
// counter resets, watchdog config reading and stream and quality tier detection.
// Members used here but declared in other parts:
// fun isTimeshiftActive(): Boolean
// fun currentTimeshiftBehindLiveMs(): Long
// private fun recoveryEvent(step: Int, message: String, diagnostics: String, cfg: WatchdogConfig): WatchdogUiEvent
// internal fun notifyWatchdogUi(event: WatchdogUiEvent)
// private fun cbReset()
// private class QualityTierSpec
// class WatchdogConfig
// class WatchdogUiEvent
object LivePlaybackManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Volatile
    private var player: ExoPlayer? = null

    @Volatile
    private var appContext: Context? = null

    // Current stream context
    @Volatile
    private var currentUrlValue: String? = null

    @Volatile
    private var currentChannelNameValue: String? = null

    // Watchdog config
    private var watchdogConfig: WatchdogConfig? = null

    // Watchdog progress sampling
    @Volatile
    private var totalRenderedFrames: Long = 0L
    @Volatile
    private var lastRealFrameAtMs: Long = 0L
    private var lastFrameAdvanceAtMs: Long = 0L
    private var lastSampleFrames: Long = 0L
    private var lastSamplePosMs: Long = 0L
    private var lastSampleBufferedMs: Long = 0L
    private var lastProgressAtMs: Long = 0L
    private var lastBufferedGrowthAtMs: Long = 0L
    private var lastAudioProgressAtMs: Long = 0L
    private var lastVideoProgressAtMs: Long = 0L

    // Watchdog escalation state
    private var currentRecoveryStep = 0
    private var consecutiveStallEscalations = 0
    @Volatile
    private var awaitingL1Confirm = false
    private var lastStallAtMs: Long = 0L
    private val recentLoadErrors = ArrayDeque<Long>()
    private val recentAudioUnderruns = ArrayDeque<Long>()
    private val escalationEvents = ArrayDeque<Long>()
    private val stallEvents = ArrayDeque<Long>()

    // EOS / stream-ended recovery timer
    @Volatile
    private var eosRecoveryStartAtMs: Long = 0L
    @Volatile
    private var eosRecoveryReason: String = ""
    @Volatile
    private var eosRecoveryCount = 0

    // ── Timestamps ───────────────────────────────────────────────────────
    @Volatile private var lastSurfaceSwitchAtMs: Long = 0L
    private var lastReconnectAtMs: Long = 0L

    // Slow channel mode stays active until this time.
    private var slowChannelModeUntilMs: Long = 0L

    // ── Stream type detection ──────────────────────────────────────────
    enum class StreamType { ADAPTIVE, SINGLE_BITRATE, UNKNOWN }
    private var currentStreamType = StreamType.UNKNOWN

    // ── Heartbeat + background reconnect helpers ───────────────────────
    private fun scheduleHeartbeatReconnect() {
        // Only one heartbeat reconnect job runs at a time. A call while it is active is ignored.
        if (heartbeatReconnectJob?.isActive == true) return
        heartbeatReconnectJob = scope.launch {
            heartbeatReconnect()
        }
    }

    private fun cancelHeartbeatReconnect() {
        heartbeatReconnectJob?.cancel()
        heartbeatReconnectJob = null
    }

    // ── Recovery implementations ───────────────────────────────────────
    private fun runRecoveryL1(exo: ExoPlayer, cfg: WatchdogConfig): Boolean {
        notifyWatchdogUi(recoveryEvent(1, "Stabilizing", "L1 gentle nudge", cfg))
        // Any exception thrown by the player call makes L1 report false.
        return runCatching {
            // playWhenReady is written only when it is false.
            if (!exo.playWhenReady) exo.playWhenReady = true
            exo.play()
        }.isSuccess
    }

    private fun runRecoveryL2(exo: ExoPlayer, cfg: WatchdogConfig): Boolean {
        notifyWatchdogUi(recoveryEvent(2, "Seeking past live edge", "L2 seek back", cfg))
        val offset = stabilityOffsetMs(cfg.stabilityMode)
        // An offset of 0 covers "off" and any mode other than 8s, 12s or 15s. In that case L2
        // cannot seek back, so it goes straight to the L4 full reconnect.
        if (offset <= 0L) return runRecoveryL4(exo, "stability_off_step2")
        return runCatching {
            // Example: at position 30_000 in "12s" mode the target is 18_000. A position below the
            // offset is clamped to 0.
            val target = (exo.currentPosition - offset).coerceAtLeast(0L)
            exo.seekTo(target)
            exo.playWhenReady = true
            exo.play()
        }.isSuccess
    }

    // ── L4: full reconnect of the current stream ──────────────────────
    private fun runRecoveryL4(exo: ExoPlayer, reason: String): Boolean {
        notifyWatchdogUi(WatchdogUiEvent("RECOVERING", "Recovering", 4, 5, "L4 reprepare $reason"))
        return forceReconnect("watchdog_l4_$reason")
    }

    private var lastRetuneAttemptAtMs: Long = 0L

    @Volatile
    private var retuneCallback: (() -> Unit)? = null

    private fun runRecoveryL5(reason: String): Boolean {
        val retune = retuneCallback ?: return false
        val now = SystemClock.elapsedRealtime()
        // At most one L5 attempt per 60 s. A refused attempt returns false and leaves
        // lastRetuneAttemptAtMs unchanged.
        if (now - lastRetuneAttemptAtMs < 60_000L) return false  // 60 s cap
        lastRetuneAttemptAtMs = now
        // Only stream_ended* and dead_stream* reasons start the EOS recovery timer and raise
        // eosRecoveryCount.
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
        // The retune runs on Dispatchers.Default and its errors are swallowed. So true means the
        // retune was launched, not that it succeeded.
        scope.launch {
            try {
                withContext(Dispatchers.Default) { retune() }
            } catch (_: Throwable) {
                // retune failures are ignored here
            }
        }
        return true
    }

    private var heartbeatReconnectJob: Job? = null

    private fun forceReconnect(reason: String, drainMs: Long = 750L): Boolean {
        val exo = player ?: return false
        val url = currentUrlValue?.trim().orEmpty()
        if (url.isBlank()) return false
        val now = SystemClock.elapsedRealtime()
        // skip right after a surface switch or a recent reconnect
        if (now - lastSurfaceSwitchAtMs < 2_000L) return false
        if (now - lastReconnectAtMs < 1_000L) return false
        lastReconnectAtMs = now
        InternalLogBuffer.log("PLAYBACK", "Watchdog force reconnect reason=$reason")
        // The timeshift state is read here, before the launch, so the drain uses the values from
        // the moment the reconnect was requested.
        val timeshift = isTimeshiftActive()
        val behindLiveMs = currentTimeshiftBehindLiveMs()

        scope.launch {
            forceReconnectDrain(drainMs, url, exo, timeshift, behindLiveMs)
        }
        return true
    }

    // ── Retry current stream ───────────────────────────────────────────
    fun retryCurrentStream(reason: String = "manual_retry"): Boolean {
        // The step and circuit breaker are reset before the player check, so they are cleared even
        // when there is no player.
        currentRecoveryStep = 0
        cbReset()
        val exo = player ?: return false
        return runRecoveryL4(exo, reason)
    }

    private fun pruneTimedDeque(dq: ArrayDeque<Long>, cutoffMs: Long) {
        // This assumes timestamps were appended in ascending order. Pruning stops at the first
        // entry at or after the cutoff.
        while (dq.isNotEmpty() && dq.first() < cutoffMs) dq.removeFirst()
    }

    private fun markProgress(exo: ExoPlayer) {
        val now = SystemClock.elapsedRealtime()
        val frames = totalRenderedFrames
        // lastFrameAdvanceAtMs moves only when the rendered frame count changed. The other
        // progress timestamps below always move to now.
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
        notifyWatchdogUi(WatchdogUiEvent("HIDE"))
    }

    private fun markRealProgress(exo: ExoPlayer) {
        // The RECOVERED event is recorded only when escalations were pending. The count is read
        // before it is cleared below.
        if (consecutiveStallEscalations > 0) {
            WatchdogTelemetry.record(WatchdogTelemetry.Kind.RECOVERED, currentStreamType.name.lowercase(Locale.US), "after $consecutiveStallEscalations escalation(s)", currentChannelNameValue ?: "")
        }
        markProgress(exo)
        cbReset()
        // Real progress clears the escalation backoff.
        consecutiveStallEscalations = 0
        awaitingL1Confirm = false
    }

    private fun resetWatchdogCounters(exo: ExoPlayer? = player) {
        // Without a player nothing is reset, including the deques and the tier state.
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
        // Ends with markProgress so the progress timestamps start from now instead of staying at
        // 0, and the overlay is hidden.
        markProgress(exo)
    }

    // ── Config ─────────────────────────────────────────────────────────
    private fun readWatchdogConfig(): WatchdogConfig? {
        // Without a context the last cached config is returned, which may be null.
        val ctx = appContext ?: return watchdogConfig
        val prefs = AppPreferences.get(ctx)
        val enabled = prefs.playbackWatchdogEnabled
        val level = prefs.playbackWatchdogLevel.trim().lowercase(Locale.US)
        // stabilityMode is not validated. An unknown value gives an offset of 0 in
        // stabilityOffsetMs.
        val stabilityMode = prefs.stabilityBufferMode.trim().lowercase(Locale.US)
        val fallbackMode = prefs.qualityFallbackMode.trim().lowercase(Locale.US)
        // Clamped to 8..60 s, then turned into ms below. Example: 5 becomes 8 and then 8_000.
        val cooldownSec = prefs.watchdogCooldownSeconds.coerceIn(8, 60)
        val diagnostics = prefs.watchdogDiagnosticsOverlay
        val adaptiveEnabled = prefs.adaptiveQualityAssistEnabled
        val adaptiveAggressiveness = prefs.adaptiveQualityAssistAggressiveness.trim().lowercase(Locale.US)
        val adaptiveMaxTier = prefs.adaptiveQualityAssistMaxTier.coerceIn(1, 3)
        // Clamped to 2..10 minutes, then turned into ms below. Example: 5 becomes 300_000.
        val adaptiveStableMinutes = prefs.adaptiveQualityAssistStabilityWindowMinutes.coerceIn(2, 10)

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

    private fun stabilityOffsetMs(mode: String): Long = when (mode.lowercase(Locale.US)) {
        "8s" -> 8_000L
        "12s" -> 12_000L
        "15s" -> 15_000L
        else -> 0L
    }

    // ── Stream type detection ──────────────────────────────────────────
    private fun detectStreamType(exo: ExoPlayer): StreamType {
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
                // A video group counts as adaptive only if it has more than one track and those
                // tracks differ in bitrate or resolution. Several identical tracks still count as
                // single bitrate.
                if (group.mediaTrackGroup.length > 1 && (videoBitrates.size > 1 || videoResolutions.size > 1)) {
                    return StreamType.ADAPTIVE
                }
                sawVideo = true
            }
        }
        // UNKNOWN means no video group was found in the current tracks.
        return if (sawVideo) StreamType.SINGLE_BITRATE else StreamType.UNKNOWN
    }

    private fun refreshStreamType(exo: ExoPlayer, reason: String = "tracks_changed"): StreamType {
        val detected = detectStreamType(exo)
        // The type is logged only when it changes, not on every check.
        if (detected != currentStreamType) {
            currentStreamType = detected
            InternalLogBuffer.log("PLAYBACK", "STREAM_TYPE_DETECTED adaptive=${detected == StreamType.ADAPTIVE} type=${detected.name} reason=$reason")
        }
        return detected
    }

    private fun isAdaptiveVideo(exo: ExoPlayer): Boolean = refreshStreamType(exo, "adaptive_check") == StreamType.ADAPTIVE

    // ── Adaptive quality assist ──────────────────────────────────────
    private var currentQualityTier = 0                 // 0 = auto
    private var qualityTierChangesThisSession = 0
    private var lastQualityTierChangeAtMs: Long = 0L

    /**
     * The tier is clamped first. Example: 5 maps to tier 3 and -1 maps to tier 0 (auto).
     */
    private fun tierSpec(tier: Int): QualityTierSpec = when (tier.coerceIn(0, 3)) {
        1 -> QualityTierSpec(1, 4_000_000, null, null, "Tier 1 (4.0 Mbps cap)")
        2 -> QualityTierSpec(2, 2_000_000, null, null, "Tier 2 (2.0 Mbps cap)")
        3 -> QualityTierSpec(3, 1_200_000, 1280, 720, "Tier 3 (1.2 Mbps + 720p cap)")
        else -> QualityTierSpec(0, null, null, null, "Tier 0 (Auto)")
    }

}
