package com.obrivio.tv.ui

import android.os.SystemClock
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.obrivio.tv.admin.PlaybackTracker
import com.obrivio.tv.admin.TelemetryCounters
import com.obrivio.tv.remote.RemoteStateBus
import com.obrivio.tv.ui.remote.InternalLogBuffer
import com.obrivio.tv.ui.timeshift.TimeShiftBufferService
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@OptIn(markerClass = [UnstableApi::class])
object LivePlaybackManager {
    // Per-channel escalation cap within [ESCALATION_WINDOW_MS]. Past the cap
    // the watchdog shows an error and hands off to the heartbeat reconnect.
    private const val MAX_ESCALATIONS_PER_CHANNEL = 3
    private const val ESCALATION_WINDOW_MS = 600_000L // 10 minutes

    private var consecutiveStallEscalations = 0
    private var lastReconnectAtMs = 0L

    // ─── Timeshift state ─────────────────────────────────────────────────

    @Volatile private var timeshiftEnabled = false

    /**
     * The SupervisorJob keeps one failed child from cancelling the watchdog or metrics jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // ─── Release ─────────────────────────────────────────────────────────

    fun release() {
        metricsJob?.cancel()
        metricsJob = null
        cancelHeartbeatReconnect()
        releaseStreamGate()
        // Report the stream stop before tearing down state.
        PlaybackTracker.onStreamStopped()
        // Capture the context for timeshift service teardown after the lock.
        val ctx = appContext

        // Context use and unregistering happen after this block, so the lock is not held during
        // service calls.
        synchronized(this) {
            watchdogJob?.cancel()
            watchdogJob = null
            // Listeners are detached before release, then all references are dropped.
            player?.let { p ->
                analyticsListener?.let { p.removeAnalyticsListener(it) }
                playerListener?.let { p.removeListener(it) }
                p.release()
            }
            analyticsListener = null
            playerListener = null
            player = null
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
        // When no context was ever attached, there is no service to stop or receiver to
        // unregister.
        if (ctx != null) {
            runCatching { TimeShiftBufferService.stop(ctx) }
            if (tsReceiverRegistered) {
                runCatching { ctx.unregisterReceiver(timeshiftStatusReceiver) }
                tsReceiverRegistered = false
            }
        }
        RemoteStateBus.clear()
    }

    private fun attachWatchdogAndListeners(exo: ExoPlayer) {
        val listener = WatchdogAnalyticsListener()
        analyticsListener = listener
        exo.addAnalyticsListener(listener)
        // Frame-liveness signal: stamps [lastRealFrameAtMs] for each video
        // frame about to be rendered. Best-effort: a failure to register is
        // ignored.
        runCatching {
            // Any failure here only loses this signal. Stall rules that use the other progress
            // clocks still work.
            exo.setVideoFrameMetadataListener { _, _, _, _ ->
                lastRealFrameAtMs = SystemClock.elapsedRealtime()
            }
        }
        val pl = WatchdogPlayerListener(exo)
        playerListener = pl
        exo.addListener(pl)
    }

    // ─── Watchdog ────────────────────────────────────────────────────────

    private fun startWatchdog(exo: ExoPlayer) {
        // Cancelling first keeps only one loop per player. Resetting before launch means the first
        // iteration sees fresh timestamps instead of stale ones.
        watchdogJob?.cancel()
        resetWatchdogCounters(exo)
        watchdogJob = scope.launch {
            watchdogLoop(exo)
        }
    }

    private fun classifyStall(exo: ExoPlayer, now: Long): StallType? {
        val timeoutMs = stallToleranceMs()
        val bufferStalled = (now - lastBufferedGrowthAtMs) >= timeoutMs
        val videoStalled = (now - lastVideoProgressAtMs) >= timeoutMs
        val audioStalled = (now - lastAudioProgressAtMs) >= timeoutMs
        // The range starts at 1, so an error stamped at exactly `now`, or one in the future, does
        // not count as recent. Example: with timeoutMs 8000, an error 3000 ms ago counts and one
        // 9000 ms ago does not.
        val recentLoadErrorWindow = 1L..timeoutMs
        val hasRecentLoadError = recentLoadErrors.size >= 2 ||
            (now - lastLoadErrorAtMs in recentLoadErrorWindow)
        val videoOnlyDecoderFrozen = exo.playbackState == Player.STATE_READY &&
            (now - lastFrameAdvanceAtMs) >= videoOnlyStuckMs() &&
            lastFrameAdvanceAtMs > 0L &&
            !audioStalled
        // Pruning before counting means only underruns from the last 15 s count toward the
        // threshold of 3.
        pruneTimedDeque(recentAudioUnderruns, now - 15_000L)
        val hasAudioUnderruns = recentAudioUnderruns.size >= 3
        // This is looser than rule 3a because it ignores player state and audio. The `> 0` check
        // skips the zeroed state left by release and reset.
        val frameStuck = lastFrameAdvanceAtMs > 0 && (now - lastFrameAdvanceAtMs) >= videoOnlyStuckMs()

        // The first matching rule wins, so order matters. Rule 3 must come before rule 6, or a
        // stuck frame with underruns would be classed as BUFFER_UNDERRUN instead of DECODER_STUCK.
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

    private fun handleStall(
        stallType: StallType,
        exo: ExoPlayer,
        cfg: WatchdogConfig,
        now: Long
    ) {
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
        // Example: a cooldownMs of 10000 becomes 35000, and 60000 stays 60000.
        val effectiveCooldownMs = if (connectionLimited)
            maxOf(cfg.cooldownMs, 35_000L)
        else
            cfg.cooldownMs
        val sinceLast = now - lastRecoveryAttemptAtMs
        // Inside the cooldown, only an armed L1 confirmation older than
        // L1_CONFIRM_MS lets a non-connection-limited stall through.
        if (sinceLast < effectiveCooldownMs) {
            // Within the cooldown, only an armed L1 confirmation that is at least L1_CONFIRM_MS
            // old gets through. Connection-limited URLs never bypass the cooldown.
            if (connectionLimited || !awaitingL1Confirm || sinceLast < L1_CONFIRM_MS) return
        }
        // Consumed here, so one armed confirmation lets through at most one early stall.
        awaitingL1Confirm = false
        lastStallAtMs = now

        val channelUrl = (currentUrlValue ?: "").trim()
        // A new channel resets all per-channel recovery state. Trimming makes whitespace-only URL
        // differences count as the same channel, and a null URL is keyed as "".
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
            val pv = attachedPlayerViewRef?.get()
            if (pv != null) {
                // Sanity: confirm the PlayerView is still bound to OUR
                // ExoPlayer instance before clearing.
                if (pv.player == exo) {
                    // The re-bind adds nothing to stallEvents or escalationEvents, so it never
                    // counts toward slow-channel mode or the escalation cap.
                    lastSurfaceRebindAtMs = now
                    // Refresh lastRecoveryAttemptAtMs so subsequent
                    // handleStall() entries inside the cooldown window
                    // hit the gate early and bail without re-firing.
                    lastRecoveryAttemptAtMs = now
                    runCatching {
                        // Clearing the player first forces the view to detach and re-attach its
                        // surface. Assigning the same instance alone would leave the binding
                        // unchanged.
                        pv.player = null
                        pv.player = exo
                    }
                    // This path returns before the recovery ladder, so stamp
                    // the progress clocks and log the re-bind here.
                    markProgress(exo)
                    InternalLogBuffer.log("PLAYBACK",
                        "Watchdog surface re-bind (video-only freeze — pre-escalation)")
                    Log.d("LivePlaybackManager", "PIP surface re-bind (watchdog)")
                    return
                }
            }
        }

        // Record this stall event for repeated-stall detection
        stallEvents.addLast(now)
        pruneStallEvents(now)

        // Slow channel mode: 2+ recent stalls for the same channel
        val repeatedStalls = stallEvents.size >= 2
        if (repeatedStalls) {
            // Each repeated stall pushes the end of slow-channel mode out to 10 minutes from now.
            slowChannelModeUntilMs = now + 600_000L
            InternalLogBuffer.log("PLAYBACK", "Slow channel mode stallCount=${stallEvents.size}")
        }

        // Cap escalations per channel; past the cap, show an error and hand
        // off to the heartbeat reconnect.
        pruneTimedDeque(escalationEvents, now - ESCALATION_WINDOW_MS)
        // With 3 escalations in the last 10 minutes, stalls keep landing here until the oldest one
        // ages out. lastRecoveryAttemptAtMs is not refreshed on this path.
        if (escalationEvents.size >= MAX_ESCALATIONS_PER_CHANNEL) {
            // Example: a DECODER_STUCK stall gives the reason "stall_cap_decoder_stuck".
            val typeKey = stallType.name.lowercase(Locale.US)
            val reason = "stall_cap_$typeKey"
            notifyWatchdogUi(
                WatchdogUiEvent(
                    state = "ERROR",
                    message = "Stream unavailable — retrying…",
                    reason = reason
                )
            )
            scheduleHeartbeatReconnect()
            return
        }

        // ── Adaptive multi-recovery coordinator ─────────────────────────────
        currentRecoveryStep = (currentRecoveryStep + 1).coerceAtMost(3)
        if (repeatedStalls) {
            currentRecoveryStep = currentRecoveryStep.coerceAtLeast(2)
        }
        // These are stamped before dispatch, so the cooldown and cap apply even when the recovery
        // call fails.
        lastRecoveryAttemptAtMs = now
        escalationEvents.addLast(now)
        consecutiveStallEscalations += 1

        // Record the stall decision for telemetry and bump the stall counter.
        val typeKey = currentStreamType.name.lowercase(Locale.US)
        val stallKey = stallType.name.lowercase(Locale.US)
        WatchdogTelemetry.record(
            WatchdogTelemetry.Kind.STALL_DETECTED,
            typeKey,
            "type=$stallKey step=$currentRecoveryStep esc=$consecutiveStallEscalations",
            currentChannelNameValue.orEmpty()
        )
        runCatching {
            appContext?.let { TelemetryCounters.inc(it, "stalls") }
        }

        // Long-uptime safety net: after 5+ minutes of uptime at step 2+, or
        // after repeated escalations, try a clean L5 retune (at most once a
        // minute).
        val tunedAt = currentChannelTunedAtMs
        // A zero tune time means uptime 0, so only repeated escalations can trigger L5. Example: a
        // channel tuned 7 minutes ago gives the reason "long_uptime_7min".
        val uptimeMs = if (tunedAt > 0L) now - tunedAt else 0L
        val longUptimeMs = 5 * 60_000L
        val multipleStallsEscalated = consecutiveStallEscalations >= 2
        if (!catchupActive &&
            ((uptimeMs >= longUptimeMs && currentRecoveryStep >= 2) ||
                multipleStallsEscalated) &&
            retuneCallback != null && now - lastRetuneAttemptAtMs >= 60_000L) {
            InternalLogBuffer.log(
                "PLAYBACK",
                "Watchdog promoting to L5 retune" +
                    " uptimeMs=$uptimeMs" +
                    " consecutiveEscalations=$consecutiveStallEscalations" +
                    " stallType=${stallType.name}"
            )
            // Returns only if L5 actually ran. Otherwise the normal ladder continues.
            if (runRecoveryL5(if (multipleStallsEscalated) "dead_stream" else "long_uptime_${uptimeMs / 60_000L}min")) return
        }

        // Adaptive quality assist: step quality down on repeated stalls,
        // deeper in aggressive mode.
        if (repeatedStalls && cfg.adaptiveQualityAssistEnabled) {
            // This is an exact string match, and any other value selects tier 1.
            val aggressive = cfg.assistAggressiveness == "aggressive"
            val targetTier = if (aggressive) 2 else 1
            applyQualityTier(exo, targetTier, "SLOW_CHANNEL_MODE", cfg)
        }

        val stallTypeKey = stallType.name.lowercase(Locale.US)
        val streamKey = currentStreamType.name.lowercase(Locale.US)
        notifyWatchdogUi(
            WatchdogUiEvent(
                state = "STALLED",
                message = "Playback stalled",
                reason = "type=$stallTypeKey stream=$streamKey"
            )
        )

        InternalLogBuffer.log(
            "PLAYBACK",
            "Watchdog stall type=${stallType.name} step=$currentRecoveryStep " +
                "stream=${refreshStreamType(exo, "stall").name}"
        )

        // Arm L1 confirmation before executing
        awaitingL1Confirm = (currentRecoveryStep == 1)
        // Dispatch to recovery step
        val dispatched = when (currentRecoveryStep) {
            1 -> runRecoveryL1(exo, cfg)
            2 -> runRecoveryL2(exo, cfg)
            else -> runRecoveryL4(exo, "step${currentRecoveryStep}")
        }
        // Step and counters have already advanced, so the next stall continues from the next step.
        if (!dispatched) {
            notifyWatchdogUi(
                WatchdogUiEvent(
                    state = "ERROR",
                    message = "Stream unavailable. Try again or change channel.",
                    reason = "recovery_failed_step=$currentRecoveryStep"
                )
            )
        }
    }

}
