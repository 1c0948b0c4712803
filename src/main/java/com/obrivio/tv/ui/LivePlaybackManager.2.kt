package com.obrivio.tv.ui

import android.content.Context
import android.content.IntentFilter
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.obrivio.tv.data.LiveAlternateUrls
import com.obrivio.tv.data.ProviderStreamGate
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object LivePlaybackManager {
    @Volatile private var attachedPlayerViewRef: WeakReference<PlayerView>? = null
    @Volatile private var timeshiftEnabled = false
    @Volatile private var pausedForVod = false
    @Volatile private var pausedForExternalPlayback = false
    private var lastFrameAdvanceAtMs = 0L
    @Volatile private var timeshiftActive = false
    @Volatile private var backBufferDurationMs = 180_000L
    @Volatile private var timeshiftBufferAvailableMs = 0L
    @Volatile private var timeshiftBehindLiveMs = 0L
    @Volatile private var timeshiftIsLiveEdge = true
    @Volatile private var timeshiftSpeed = 1.0f
    @Volatile private var tsChannelId: String? = null
    @Volatile private var timeshiftListener: ((TimeshiftState) -> Unit)? = null
    @Volatile private var bufferRampJob: Job? = null
    @Volatile private var pauseTickJob: Job? = null

    /**
     * SupervisorJob keeps one failed job from cancelling the others. Main.immediate runs launches
     * inline when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    @Volatile private var tsReceiverRegistered = false

    @Volatile private var appContext: Context? = null
    @Volatile private var player: ExoPlayer? = null

    private fun ensureTimeshiftStatusReceiver(context: Context) {
        // The flag is set only after registration succeeds, so a failed attempt is retried on the
        // next call.
        if (tsReceiverRegistered) return
        val applicationContext = context.applicationContext
        val filter = IntentFilter("com.obrivio.tv.timeshift.STATUS")
        runCatching {
            applicationContext.registerReceiver(timeshiftStatusReceiver, filter)
            tsReceiverRegistered = true
        }
    }

    // Safe time-shift buffer cap: usable space in the files directory minus a 400 MB margin,
    // clamped to [256 MB .. 2 GB]. Falls back to 2 GB when the free space cannot be read.
    private fun computeSafeTimeshiftMaxBytes(context: Context): Long {
        // usableSpace can throw, so the 2 GB fallback keeps the clamp below working on a sensible
        // figure instead of failing.
        val free = try { context.filesDir.usableSpace } catch (_: Throwable) { 2L * 1024L * 1024L * 1024L }
        val safetyMargin = 400L * 1024L * 1024L          // 400 MB headroom
        // With 1 GB free the cap is 1024 - 400 = 624 MB. With 500 MB free, 100 MB is raised to the
        // 256 MB floor, which can exceed the space actually free.
        return (free - safetyMargin)
            .coerceAtLeast(256L * 1024L * 1024L)
            .coerceAtMost(2L * 1024L * 1024L * 1024L)
    }
    @Volatile private var gatedProviderId: String? = null
    @Volatile private var currentUrlValue: String? = null
    @Volatile private var prefetchJob: Job? = null

    @Volatile
    private var lastSurfaceSwitchAtMs: Long = 0L

    private fun claimStreamGate(url: String) {
        // Falls back to "primary-xtream" when the lookup throws or returns null.
        val providerId = runCatching { LiveAlternateUrls.providerIdFor(url.trim()) }.getOrNull() ?: "primary-xtream"
        // Switching between channels of the same provider keeps the single gate slot already held.
        if (gatedProviderId == providerId) return
        // The previous provider's slot is ended before the new one begins, so at most one slot is
        // held. Gate failures are swallowed.
        gatedProviderId?.let { runCatching { ProviderStreamGate.endStream(it) } }
        runCatching { ProviderStreamGate.beginStream(providerId) }
        gatedProviderId = providerId
    }

    private fun releaseStreamGate() {
        gatedProviderId?.let { runCatching { ProviderStreamGate.endStream(it) } }
        gatedProviderId = null
    }

    fun notifySurfaceSwitch() {
        lastSurfaceSwitchAtMs = android.os.SystemClock.elapsedRealtime()
    }

    fun captureCurrentFrame(): android.graphics.Bitmap? {
        val view = attachedPlayerViewRef?.get() ?: return null
        val surface = runCatching { view.getVideoSurfaceView() }.getOrNull()
        if (surface is android.view.TextureView && surface.isAvailable) {
            return runCatching { surface.bitmap }.getOrNull()
        }
        return null
    }

    fun attachToPlayerView(view: PlayerView, force: Boolean = false) {
        val context = view.context
        val exo = get(context)
        val currentView = attachedPlayerViewRef?.get()

        // Unbind the old view first so only one PlayerView ever holds the player's output.
        if (currentView != null && currentView !== view) {
            notifySurfaceSwitch()
            runCatching { currentView.onPause() }
            runCatching { currentView.player = null }
        }

        // keepContentOnPlayerReset = true keeps the last frame on screen while the
        // player binding is momentarily null.
        runCatching { view.setKeepContentOnPlayerReset(true) }
        runCatching { view.onResume() }
        // Only skip when forced=false AND this view is already bound to the player.
        if (!force && currentView === view && view.player === exo) {
            return
        }
        runCatching { view.player = exo }
        // Weak reference so a destroyed view is not kept alive by this singleton.
        attachedPlayerViewRef = WeakReference(view)

        // Race guard: re-bind once on the next loop turn if the view still holds
        // this player, so the surface is attached afresh.
        view.post {
            runCatching {
                if (view.player === exo) {
                    view.player = null
                    view.player = exo
                    android.util.Log.d("LivePlaybackManager", "PIP surface re-attach (race guard)")
                }
            }
        }

        // Two checks, at 1.2 s and 2.8 s, give a slow first frame a second chance.
        scheduleSurfaceRenderCheck(view, exo, 1200L)
        scheduleSurfaceRenderCheck(view, exo, 2800L)

        markProgress(exo)

        val url = currentUrlValue
        if (!pausedForVod && !pausedForExternalPlayback && !url.isNullOrBlank()) {
            // With no appContext this returns early, which also skips publishRemoteState for this
            // attach.
            val ctx = appContext ?: return
            runCatching {
                // Prepare only from IDLE so a stream that is already buffering or playing is not
                // restarted by a view swap.
                if (exo.playbackState == Player.STATE_IDLE) {
                    prepareLive(exo, ctx, url)
                }
                exo.playWhenReady = true
            }
            markProgress(exo)
        }
        publishRemoteState()
    }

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
        playerView.postDelayed(
            {
                runCatching {
                    // By the time this runs the view may have been replaced or detached, and then
                    // it must not be re-bound.
                    if (attachedPlayerViewRef?.get() !== playerView || playerView.player !== exo) {
                        return@runCatching
                    }
                    // Only check when frames are expected: playing, READY and not paused for VOD
                    // or external playback.
                    if (pausedForVod || pausedForExternalPlayback || !exo.playWhenReady || exo.playbackState != Player.STATE_READY) {
                        return@runCatching
                    }
                    val now = android.os.SystemClock.elapsedRealtime()
                    val silentFor = now - lastFrameAdvanceAtMs
                    // A zero timestamp means no frame has been recorded yet, so the view counts as
                    // silent and is re-bound.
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

    fun setTimeshiftListener(listener: ((TimeshiftState) -> Unit)?) {
        timeshiftListener = listener
        emitTimeshiftState()
    }

    private fun startPauseTick(exo: ExoPlayer) {
        // Cancel first so at most one pause tick runs.
        pauseTickJob?.cancel()
        pauseTickJob = scope.launch { pauseTick(exo) }
    }

    fun stopPauseTick() {
        pauseTickJob?.cancel()
        pauseTickJob = null
    }

    private fun startBufferRamp() {
        bufferRampJob?.cancel()
        bufferRampJob = scope.launch { bufferRamp() }
    }

    fun enableTimeshift(enabled: Boolean) {
        val ctx = appContext
        // Unsupported hardware forces timeshift off and returns before emitting or publishing
        // state. The check is skipped while appContext is null.
        if (enabled && ctx != null && !com.obrivio.tv.device.DeviceProfileRegistry.current(ctx).dvrSupported) {
            android.util.Log.i("LivePlaybackManager", "enableTimeshift(true) ignored — DVR disabled on low-end hardware")
            timeshiftEnabled = false
            return
        }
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
            // A ramp still running is left alone rather than reset to zero.
            if (bufferRampJob == null || bufferRampJob?.isActive == false) {
                timeshiftBufferAvailableMs = 0L
                startBufferRamp()
            }
        }
        emitTimeshiftState()
        publishRemoteState()
    }


    fun warmupNeighborChannels(urls: List<String>) {
        // The previous prefetch is cancelled even for an empty list, so an empty list just stops
        // prefetching.
        prefetchJob?.cancel()
        if (urls.isEmpty()) return

        prefetchJob = scope.launch(Dispatchers.IO) {
            prefetchNeighbors(urls)
        }
    }

    fun isTimeshiftEnabled(): Boolean = timeshiftEnabled
    /**
     * Active counts only while timeshift is enabled.
     */
    fun isTimeshiftActive(): Boolean = timeshiftEnabled && timeshiftActive
    fun currentTimeshiftSpeed(): Float = timeshiftSpeed
    fun currentTimeshiftAvailableMs(): Long = timeshiftBufferAvailableMs.coerceAtLeast(0L)
    /**
     * Never below 1.
     */
    fun currentTimeshiftMaxMs(): Long = backBufferDurationMs.coerceAtLeast(1L)
    fun currentTimeshiftBehindLiveMs(): Long = timeshiftBehindLiveMs.coerceAtLeast(0L)
    fun isTimeshiftAtLiveEdge(): Boolean = timeshiftIsLiveEdge
    fun currentTimeshiftChannelKey(): String? = tsChannelId

    fun pauseTimeshift() {
        if (!timeshiftEnabled) {
            Log.w("LivePlaybackManagerTS", "TS_TRANSPORT pauseTimeshift BLOCKED timeshiftEnabled=false")
            return
        }
        val exo = player ?: return
        Log.d("LivePlaybackManagerTS", "TS_TRANSPORT pauseTimeshift isPlaying=${exo.isPlaying} state=${exo.playbackState}")
        runCatching { exo.pause() }
        timeshiftActive = true
        // Pausing always leaves the live edge and resets speed to 1x.
        timeshiftIsLiveEdge = false
        timeshiftSpeed = 1.0f
        startPauseTick(exo)
        emitTimeshiftState()
        publishRemoteState()
    }

    fun resumeTimeshift() {
        if (!timeshiftEnabled) {
            Log.w("LivePlaybackManagerTS", "TS_TRANSPORT resumeTimeshift BLOCKED timeshiftEnabled=false")
            return
        }
        stopPauseTick()
        timeshiftActive = true
        timeshiftSpeed = 1.0f
        applyTimeshiftSpeedInternal(1.0f)
        emitTimeshiftState()
        // State is emitted before play is requested.
        player?.let { exo -> runCatching { exo.playWhenReady = true; exo.play() } }
        publishRemoteState()
    }

    fun setTimeshiftSpeed(speed: Float) {
        // Ignored unless timeshift is both enabled and active.
        if (!timeshiftEnabled || !timeshiftActive) return
        // For example, 0.5 becomes 1.0 and 16 becomes 8.0.
        timeshiftSpeed = speed.coerceIn(1.0f, 8f)
        applyTimeshiftSpeedInternal(timeshiftSpeed)
        emitTimeshiftState()
        publishRemoteState()
    }

}
