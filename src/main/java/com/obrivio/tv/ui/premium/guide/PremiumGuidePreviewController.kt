package com.obrivio.tv.ui.premium.guide

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecList
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.ui.PlayerView
import com.obrivio.tv.ui.VideoDecoderGovernor

/**
 * Premium guide preview: a single shared, muted player for the focused channel.
 *
 * Error handling: on a decoder-resource error we free transient decoders and
 * retry ONCE. If it still fails we invoke [onPreviewUnavailable] and stop
 * accepting preview requests.
 */
class PremiumGuidePreviewController(context: Context) {
    private val appCtx = context.applicationContext

    private val player: ExoPlayer by lazy {
        val renderers = DefaultRenderersFactory(appCtx).setEnableDecoderFallback(true)
        // Only on devices that list a decoder named realtek for video/avc; decoder fallback still
        // lets later decoders be tried.
        if (prefersSoftwarePreview) {
            renderers.setMediaCodecSelector { mime, requiresSecureDecoder, requiresTunnelingDecoder ->
                val decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(mime, requiresSecureDecoder, requiresTunnelingDecoder)
                // Sorting on a Boolean descending puts software-only decoders first and keeps the
                // original order within each group; non-video lists are untouched.
                if (mime.startsWith("video/")) decoders.sortedByDescending { it.softwareOnly } else decoders
            }
        }
        ExoPlayer.Builder(appCtx, renderers).build().apply {
            volume = 0f
            repeatMode = Player.REPEAT_MODE_OFF
            addListener(playerListener)
        }
    }
    private var currentChannelId: String? = null
    private var currentUrl: String? = null
    private var pendingShow: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())
    private var retryCount = 0
    private var triedFreeingDecoders = false

    /** Called once if the guide preview permanently fails; caller should stop preview requests. */
    var onPreviewUnavailable: (() -> Unit)? = null

    /** Guide browsing waits for focus to settle before opening a preview stream; longer on low-memory devices. */
    private val debounceMs: Long by lazy {
        runCatching {
            val am = appCtx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
            // E.g. a device reporting 1_000_000_000 bytes waits 900 ms, one with 2_000_000_000
            // waits 350 ms; any failure falls back to DEBOUNCE_MS.
            if (mem.totalMem < 1_300_000_000L) 900L else 350L
        }.getOrDefault(DEBOUNCE_MS)
    }

    /**
     * Periodic watchdog: forces a restart when the player has stopped rendering.
     * Cheap no-op on healthy streams because we only restart when [playbackState]
     * is [Player.STATE_IDLE] or [Player.STATE_ENDED].
     */
    private val watchdog = object : Runnable {
        override fun run() {
            val url = currentUrl
            if (decoderUnavailable) {
                // Permanently unavailable; keep ticking but never restart.
                handler.postDelayed(this, WATCHDOG_INTERVAL_MS)
                return
            }
            // Buffering and ready states are left alone. An error also leaves the player IDLE, so
            // a stream that ran out of retries is tried again on the next tick.
            if (url != null && (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED)) {
                restart(url)
            }
            handler.postDelayed(this, WATCHDOG_INTERVAL_MS)
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                // Reaching READY restores the full retry budget for later errors.
                Player.STATE_READY -> {
                    retryCount = 0
                    triedFreeingDecoders = false
                }
                Player.STATE_ENDED -> currentUrl?.let { restart(it) }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            if (isDecoderResourceError(error)) {
                // Free transient decoders, then retry once.
                if (!triedFreeingDecoders) {
                    triedFreeingDecoders = true
                    VideoDecoderGovernor.freeTransient()
                    currentUrl?.let { handler.postDelayed({ restart(it) }, 250L) } ?: return
                } else {
                    // Permanently unavailable: release AND mark dead so watchdog/requests can't re-arm.
                    decoderUnavailable = true
                    currentChannelId = null
                    currentUrl = null
                    handler.removeCallbacks(watchdog)
                    runCatching {
                        player.stop()
                        player.clearMediaItems()
                    }
                    onPreviewUnavailable?.invoke()
                }
                return
            }
            val url = currentUrl ?: return
            // Non-retryable errors, or a third failure after MAX_RETRIES, reset the count and stop
            // the backoff chain.
            if (!isRetryableError(error) || retryCount >= MAX_RETRIES) {
                retryCount = 0
                return
            }
            // Backoff grows linearly: 1500 ms after the first error, 3000 ms after the second.
            retryCount++
            handler.postDelayed({ if (currentUrl == url) restart(url) }, 1500L * retryCount)
        }
    }

    /** Decoder init/query failures and reclaimed decoding resources. */
    private fun isDecoderResourceError(error: PlaybackException): Boolean =
        error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
        error.errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED ||
        error.errorCode == PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED

    /** Transport, connection and decoding errors that warrant a bounded restart. */
    private fun isRetryableError(error: PlaybackException): Boolean =
        error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
        error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
        error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ||
        error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED

    /** Set after a persistent decoder error; blocks restarts and further preview requests. */
    @Volatile private var decoderUnavailable = false

    private fun restart(url: String) {
        // Failures here are swallowed; the watchdog and error listener are the only recovery
        // paths.
        runCatching {
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            player.playWhenReady = true
        }
    }

    fun request(channelId: String, url: String, into: PlayerView) {
        if (decoderUnavailable || channelId.isBlank() || url.isBlank()) return
        // Re-requesting the playing channel is ignored; cancelPending clears currentChannelId so
        // the same channel can open again.
        if (channelId == currentChannelId) return
        // Only the last request inside the debounce window opens a stream.
        pendingShow?.let { handler.removeCallbacks(it) }
        val action = Runnable { show(channelId, url, into) }
        pendingShow = action
        handler.postDelayed(action, debounceMs)
    }

    private fun show(channelId: String, url: String, into: PlayerView) {
        // State is set before restart so listener callbacks for the new stream see its URL and a
        // fresh retry count.
        currentChannelId = channelId
        currentUrl = url
        retryCount = 0
        // Free other transient decoders before opening the preview.
        VideoDecoderGovernor.freeTransient()
        restart(url)
        into.player = player
        // Arm the watchdog so a stuck render gets kicked back to life.
        handler.removeCallbacks(watchdog)
        handler.postDelayed(watchdog, WATCHDOG_INTERVAL_MS)
    }

    fun isAudible(): Boolean = runCatching { player.volume > 0f }.getOrDefault(false)

    fun setAudible(on: Boolean) {
        runCatching { player.volume = if (on) 1f else 0f }
    }

    fun cancelPending() {
        pendingShow?.let { handler.removeCallbacks(it) }
        pendingShow = null
        currentChannelId = null
    }

    fun release() {
        cancelPending()
        handler.removeCallbacks(watchdog)
        currentUrl = null
        // The listener is detached before stop so teardown cannot trigger restarts.
        runCatching { player.removeListener(playerListener) }
        runCatching { player.stop() }
        runCatching { player.release() }
    }

    companion object {
        private const val DEBOUNCE_MS = 350L
        private const val MAX_RETRIES = 2
        /** Watchdog tick interval. */
        private const val WATCHDOG_INTERVAL_MS = 20_000L

        /**
         * Scanned once per process and shared by all controllers; a failed codec query means no
         * preference.
         */
        private val prefersSoftwarePreview: Boolean by lazy {
            runCatching {
                val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
                list.codecInfos.any { info ->
                    !info.isEncoder &&
                        info.name.contains("realtek", ignoreCase = true) &&
                        info.supportedTypes.any { it.equals("video/avc", ignoreCase = true) }
                }
            }.getOrDefault(false)
        }
    }
}
