package com.obrivio.tv.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.media3.exoplayer.ExoPlayer
import com.obrivio.tv.ui.remote.InternalLogBuffer

object LivePlaybackManager {

    data class RecordingState(
        val enabled: Boolean,
        val recording: Boolean,
        val channelName: String?,
        val channelIndex: Int,
        val startedAtMs: Long
    )

    // StreamType — distinguishes how many video quality representations the stream exposes.
    // Quality assist only runs on ADAPTIVE sources: a single-bitrate source has only one
    // representation, and a cap could exclude it, leaving no tracks to play.
    enum class StreamType {
        ADAPTIVE,       // assist applies
        SINGLE_BITRATE, // assist skipped
        UNKNOWN         // assist skipped
    }

    enum class StallType {
        BUFFER_UNDERRUN,
        DECODER_STUCK,
        SOURCE_DEAD
    }

    private enum class MuteMode {
        NONE,
        HOME,
        EXTERNAL
    }

    data class LiveCategoryRef(
        val id: String,
        val name: String
    )

    data class LiveChannelRef(
        val id: String,
        val name: String,      // display name
        val categoryId: String,// owning category
        val streamUrl: String,
        val originalIndex: Int
    )

    data class LiveDataset(
        val categories: List<LiveCategoryRef>,
        val channels: List<LiveChannelRef>
    )

    // Circuit breaker stays open until this elapsed-realtime timestamp.
    @Volatile
    private var cbTrippedUntilMs: Long = 0L

    // Receives watchdog UI events.
    @Volatile
    private var watchdogUiListener: ((WatchdogUiEvent) -> Unit)? = null

    private var qualityTierChangesThisSession: Int = 0

    internal lateinit var watchdogConfig: WatchdogConfig

    private data class QualityTierSpec(
        val tier: Int,
        val maxBitrate: Int?,
        val maxWidth: Int?,
        val maxHeight: Int?,
        val label: String
    )

    private var currentQualityTier: Int = 0

    private var lastQualityTierChangeAtMs: Long = 0L

    private var lastStallAtMs: Long = 0L

    /**
     * Returns true when the tier was applied, or when it is already current and not forced.
     * Unforced changes need 30 s since the last change and fewer than 6 changes this session.
     */
    private fun applyQualityTier(
        exo: ExoPlayer,
        targetTier: Int,
        reason: String,
        cfg: WatchdogConfig,
        force: Boolean
    ): Boolean {
        if (!cfg.adaptiveQualityAssistEnabled) return false
        if (cfg.qualityFallbackMode == "off") return false

        // Quality assist only applies to adaptive streams.
        val detectedType = refreshStreamType(exo, "tier_apply_$reason")
        if (detectedType != StreamType.ADAPTIVE) {
            InternalLogBuffer.log("PLAYBACK", "QUALITY_ASSIST_SKIPPED reason=SINGLE_BITRATE")
            return false
        }

        val now = SystemClock.elapsedRealtime()
        if (!force && (now - lastQualityTierChangeAtMs) < 30_000L) return false
        if (!force && qualityTierChangesThisSession >= 6) return false

        // The cap is clamped to 1..3, so a tier above 0 is always reachable. For example, target 5
        // with maxAssistTier 10 gives tier 3.
        val maxAllowed = cfg.maxAssistTier.coerceIn(1, 3)
        val tier = targetTier.coerceIn(0, maxAllowed)
        if (tier == currentQualityTier && !force) return true
        val spec = tierSpec(tier)

        val ok = runCatching {
            val params = exo.trackSelectionParameters
                .buildUpon()
                .apply {
                    // A null limit sets Int.MAX_VALUE, which lifts an earlier tier's cap instead
                    // of keeping it.
                    if (spec.maxBitrate != null) setMaxVideoBitrate(spec.maxBitrate)
                    else setMaxVideoBitrate(Int.MAX_VALUE)
                    if (spec.maxWidth != null && spec.maxHeight != null) {
                        setMaxVideoSize(spec.maxWidth, spec.maxHeight)
                    } else {
                        setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
                    }
                }
                .build()
            exo.trackSelectionParameters = params
            // Seeking to the current position restarts loading there under the new limits.
            // Negative positions become 0.
            val resumePos = exo.currentPosition.coerceAtLeast(0L)
            exo.seekTo(resumePos)
            exo.playWhenReady = true
            exo.play()
            markProgress(exo)
        }.isSuccess

        // State changes only after the player accepted the parameters. A failed attempt leaves the
        // throttle and counter untouched.
        if (ok) {
            val previousTier = currentQualityTier
            currentQualityTier = tier
            lastQualityTierChangeAtMs = now
            // A forced re-apply of the same tier does not use up the session budget.
            if (tier != previousTier) qualityTierChangesThisSession++
            InternalLogBuffer.log(
                "PLAYBACK",
                "QUALITY_TIER_APPLIED tier=$tier reason=$reason label=${spec.label}"
            )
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

    internal fun maybeRelaxQualityTier(exo: ExoPlayer, now: Long, cfg: WatchdogConfig) {
        if (currentQualityTier <= 0) return
        // Tiers are only applied to adaptive streams, so only those are relaxed.
        if (refreshStreamType(exo, "tier_relax_check") != StreamType.ADAPTIVE) return
        val stableFor = now - lastStallAtMs
        // Holds for at least 120 s, or stabilityWindowMs if longer. For example, a 60_000 window
        // still waits 120_000 since both the last stall and the last tier change.
        val minHoldMs = maxOf(cfg.stabilityWindowMs, 120_000L)
        if (stableFor < minHoldMs) return
        if ((now - lastQualityTierChangeAtMs) < minHoldMs) return
        val relaxed = (currentQualityTier - 1).coerceAtLeast(0)
        // Forced, so the 30 s throttle and the 6-change cap never block a step down. It lowers one
        // tier per call.
        if (applyQualityTier(exo, relaxed, "STABLE", cfg, force = true)) {
            InternalLogBuffer.log("PLAYBACK", "QUALITY_TIER_RELAXED tier=$relaxed reason=STABLE")
        }
    }

    private fun pruneStallEvents(now: Long) {
        // Drops stall timestamps older than 60 s.
        pruneTimedDeque(stallEvents, now - 60_000L)
    }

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
     * Needs watchdogConfig set first, or the lateinit read throws. Listener exceptions are
     * swallowed so UI errors cannot reach the caller.
     */
    internal fun notifyWatchdogUi(event: WatchdogUiEvent) {
        if ((event.phase == "STALLED" || event.phase == "RECOVERING") && !watchdogConfig.diagnosticsOverlay) {
            return
        }
        runCatching { watchdogUiListener?.invoke(event) }
    }

    // ── Circuit breaker ───────────────────────────────────────────────────────────
    internal fun cbRecordFailure(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val windowStart = now - 60_000L
        synchronized(cbFailureTimestamps) {
            cbFailureTimestamps.addLast(now)
            while (cbFailureTimestamps.isNotEmpty() && cbFailureTimestamps.first() < windowStart) {
                cbFailureTimestamps.removeFirst()
            }
            if (cbFailureTimestamps.size >= 5) {
                cbTrippedUntilMs = now + 30_000L
                // Clearing means another trip needs 5 new failures.
                cbFailureTimestamps.clear()
                return true
            }
        }
        return false
    }

    private fun cbReset() {
        synchronized(cbFailureTimestamps) { cbFailureTimestamps.clear() }
        cbTrippedUntilMs = 0L
    }

    /**
     * A value of 0 reads as closed.
     */
    internal fun cbIsTripped(): Boolean = SystemClock.elapsedRealtime() < cbTrippedUntilMs

    internal fun postDevToastThrottled(ctx: Context, message: String) {

        // One fixed key, so every message shares a single 12 s throttle. The first call always
        // shows.
        val key = "default_dev_toast"
        val now = SystemClock.elapsedRealtime()
        devToastLastAtMs[key]?.let { last ->
            if (now - last < 12_000L) return
        }
        devToastLastAtMs[key] = now
        // Toasts must be shown from the main thread, so callers may be on any thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
        }
    }

    // No-op.
    fun setFailoverListener(listener: ((String) -> Unit)?) {}

    private val devToastLastAtMs = mutableMapOf<String, Long>()
    private val stallEvents = ArrayDeque<Long>()
    private val cbFailureTimestamps = ArrayDeque<Long>()

}
