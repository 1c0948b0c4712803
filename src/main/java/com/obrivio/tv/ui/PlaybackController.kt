/*
 * Keeps one shared ExoPlayer for the app and drives it through its lifetime: ensure builds it
 * once, attach and detach hand it to a single PlayerView, play loads a URL, and stop or release
 * tear it down. A listener on the player retries a failed stream with growing delays and starts a
 * repeating metrics poll on the main looper once playback is ready. The fields currentUrl,
 * currentTitle, retryCount and pendingRetry are shared between the public calls and those
 * callbacks. play does nothing until ensure has created the player.
 */
package com.obrivio.tv.ui

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.obrivio.tv.admin.AdminLogCollector
import com.obrivio.tv.admin.DeviceIdentity
import com.obrivio.tv.admin.PlaybackTracker
import com.obrivio.tv.network.XtreamClient

object PlaybackController {
    private var player: ExoPlayer? = null
    private var attachedView: PlayerView? = null
    var currentUrl: String? = null
        private set

    private var currentTitle: String? = null
    /**
     * Counts retries already scheduled for the current stream; compared against MAX_RETRIES in
     * onPlayerError.
     */
    private var retryCount = 0
    /**
     * Holds the last posted retry so play, stop and release can cancel it before it fires.
     */
    private var pendingRetry: Runnable? = null
    private val MAX_RETRIES = 2
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Only the first call builds the player, so the buffer sizes chosen here stay fixed until
     * release; the application context is used so the player does not keep the caller's context.
     */
    fun ensure(context: Context) {
        if (player != null) return
        val appContext = context.applicationContext
        val dataSourceFactory = XtreamClient.sharedDataSourceFactory
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Devices with at most 1.5 GB of RAM use the smaller buffers
        val isLow = am.isLowRamDevice ||
            ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }.totalMem in 1L..1_610_612_736L
        
        // Low-RAM devices buffer 10 to 30 s ahead and start after 2.5 s (6 s after a rebuffer),
        // others 15 to 50 s, 3 s and 8 s; a totalMem of 0 falls outside the range, so only
        // isLowRamDevice can select the small set then.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                if (isLow) 10_000 else 15_000, // minBufferMs
                if (isLow) 30_000 else 50_000, // maxBufferMs
                if (isLow) 2_500 else 3_000,   // bufferForPlaybackMs
                if (isLow) 6_000 else 8_000    // bufferForPlaybackAfterRebufferMs
            )
            .build()

        player = ExoPlayer.Builder(appContext)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build()
            .also { exo ->
                exo.repeatMode = Player.REPEAT_MODE_OFF
                exo.playWhenReady = true
                exo.addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        // Errors arriving after stop or release, when no URL is set, are ignored.
                        val streamUrl = currentUrl ?: return
                        val streamTitle = currentTitle ?: streamUrl
                        val errorMsg = "${streamTitle}: ${error.message}"
                        DeviceIdentity.setLastError(errorMsg)

                        // Worked case: the first error sets retryCount to 1 and waits 400 ms, the
                        // second sets 2 and waits 800 ms, and the third finds 2 < 2 false and
                        // gives up.
                        if (retryCount < MAX_RETRIES) {
                            retryCount++
                            val attempt = retryCount
                            val delayMs = retryCount * 400L
                            val retry = Runnable {
                                // The URL is captured at error time, but the title is read when
                                // the retry runs.
                                play(streamUrl, currentTitle, force = true)
                                // play() starts the count afresh; a retry keeps the attempts made.
                                retryCount = attempt
                            }
                            pendingRetry = retry
                            mainHandler.postDelayed(retry, delayMs)
                        } else {
                            AdminLogCollector.error("PLAYBACK",
                                "PLAYBACK_FAILED_TIMEOUT",
                                "Stream failed after $MAX_RETRIES retries: $errorMsg")
                            // After the final failure the tracker is told the stream stopped,
                            // although currentUrl stays set.
                            PlaybackTracker.onStreamStopped()
                        }
                    }

                    override fun onPlaybackStateChanged(state: Int) {
                        when (state) {
                            Player.STATE_READY -> {
                                // Reaching READY gives later failures the full retry budget again;
                                // removing before posting keeps a single metrics loop running.
                                retryCount = 0
                                mainHandler.removeCallbacks(metricsRunnable)
                                mainHandler.post(metricsRunnable)
                            }
                            Player.STATE_BUFFERING -> {
                                // Buffering is logged as an underrun only while no retry is
                                // counted.
                                if (retryCount == 0) {
                                    AdminLogCollector.log("WARN", "PLAYBACK",
                                        "STREAM_BUFFER_UNDERRUN",
                                        "Buffering on ${currentTitle ?: currentUrl ?: "unknown"}",
                                        mapOf("stream" to (currentTitle ?: currentUrl ?: "")))
                                }
                            }
                            Player.STATE_ENDED, Player.STATE_IDLE -> {
                                mainHandler.removeCallbacks(metricsRunnable)
                            }
                        }
                    }
                })
            }
    }

    /**
     * Reschedules itself every 5 s only while the player is playing; once it stops, only a new
     * READY state restarts it.
     */
    private val metricsRunnable = object : Runnable {
        override fun run() {
            updateMetrics()
            if (player?.isPlaying == true) {
                mainHandler.postDelayed(this, 5000L)
            }
        }
    }

    private fun updateMetrics() {
        val p = player ?: return
        val format = p.videoFormat
        // A missing or non-positive bitrate is reported as 0.
        val bitrate = format?.bitrate?.takeIf { it > 0 }?.toLong() ?: 0L
        val codec = format?.codecs
        val width = format?.width ?: 0
        val height = format?.height ?: 0
        // With bufferedPosition 12000 and currentPosition 9000 this gives 3000 ms; a negative gap
        // is clamped to 0, and a paused player reports 0.
        val bufferAhead = if (p.isPlaying) (p.bufferedPosition - p.currentPosition).coerceAtLeast(0L) else 0L
        
        PlaybackTracker.updateMetrics(bitrate, codec, width, height, bufferAhead)
    }

    /**
     * Moving the player to a new view first clears it from the previous one, so one view at a time
     * renders it.
     */
    fun attach(playerView: PlayerView, context: Context) {
        ensure(context)
        val p = player ?: return
        attachedView?.player = null
        attachedView = playerView
        playerView.player = p
    }

    fun detach(playerView: PlayerView) {
        // The identity check keeps a stale view from unhooking the view that has taken over since.
        if (attachedView === playerView) {
            playerView.player = null
            attachedView = null
        }
    }

    private fun cancelPendingRetry() {
        pendingRetry?.let { mainHandler.removeCallbacks(it) }
        pendingRetry = null
    }

    fun play(url: String, title: String? = null, force: Boolean = false) {
        val p = player ?: return
        cancelPendingRetry()
        val isSame = (currentUrl == url)
        currentUrl = url
        currentTitle = title

        // Same URL, not forced, already ready or playing: playback simply resumes without
        // reloading, though the title is still updated.
        if (!force && isSame && (p.playbackState == Player.STATE_READY || p.isPlaying)) {
            p.playWhenReady = true
            return
        }

        // Every reload, including a forced retry, resets the count and clears the old item before
        // the new one is set.
        retryCount = 0
        p.stop()
        p.clearMediaItems()

        val item = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .setMediaId(url)
            .setTag(title ?: url)
            .build()

        // Passing true starts the item from its default position.
        p.setMediaItem(item, true)
        p.prepare()
        p.playWhenReady = true

        val displayName = title ?: url
        PlaybackTracker.onStreamStarted(displayName)
        AdminLogCollector.info("PLAYBACK", "STREAM_STARTED",
            "Playing: $displayName",
            mapOf("stream" to displayName))
    }

    /**
     * Unlike release, this keeps the player for reuse; the name is read before the fields are
     * cleared, so a stop log is written only if a stream was set.
     */
    fun stop() {
        mainHandler.removeCallbacks(metricsRunnable)
        cancelPendingRetry()
        val streamName = currentTitle ?: currentUrl
        attachedView?.player = null
        attachedView = null
        player?.stop()
        player?.clearMediaItems()
        currentUrl = null
        currentTitle = null
        retryCount = 0
        PlaybackTracker.onStreamStopped()
        if (streamName != null) {
            AdminLogCollector.info("PLAYBACK", "STREAM_STOPPED",
                "Stopped: $streamName")
        }
    }

    /**
     * After this, the next ensure or attach builds a new player and rechecks the device memory.
     */
    fun release() {
        mainHandler.removeCallbacks(metricsRunnable)
        cancelPendingRetry()
        attachedView?.player = null
        attachedView = null
        player?.release()
        player = null
        currentUrl = null
        currentTitle = null
        retryCount = 0
        PlaybackTracker.onStreamStopped()
    }
}
