/*
 * Stacks three children in one FrameLayout: the video surface, the poster above it, and a
 * bottom-aligned text block on top, since later children draw over earlier ones. The caller sets
 * callbacks with setOnExit and setOnError, feeds the title block through start and metaLine, and
 * starts playback with start. Player events and key presses reach the caller only through those
 * two callbacks. The player is released only by release(), so the owner calls it when the view is
 * done.
 */
package com.obrivio.tv.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.load

/**
 * A self-contained full-screen player: its own ExoPlayer in a PlayerView, a title block (title, subtitle,
 * meta line) and an optional poster shown until the first frame. BACK (or the stream ending) calls the exit
 * callback; a playback error calls the error callback with the error's name.
 */
class BrandedPlayerView(context: Context) : FrameLayout(context) {

    /**
     * Built when the view is constructed, so each view owns exactly one player for its whole life.
     */
    private val player: ExoPlayer = ExoPlayer.Builder(context).build()
    private val playerView = PlayerView(context).apply { useController = false; player = this@BrandedPlayerView.player }
    /**
     * Added after the player surface, so it covers the video until the first-frame listener hides
     * it.
     */
    private val poster = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titleView = label(22f, Color.WHITE)
    private val subtitleView = label(15f, 0xFFD0D0D0.toInt())
    private val metaView = label(13f, 0xFFB0B0B0.toInt())
    /**
     * Both callbacks start null and are invoked with `?.`, so events that arrive before
     * registration are dropped rather than queued.
     */
    private var onExit: (() -> Unit)? = null
    private var onError: ((String) -> Unit)? = null

    /**
     * Stores nothing itself: it reads and writes the meta TextView's text directly.
     */
    var metaLine: String
        get() = metaView.text.toString()
        set(value) { metaView.text = value }

    init {
        setBackgroundColor(Color.BLACK)
        // Lets the view take focus so that D-pad and BACK keys reach dispatchKeyEvent.
        isFocusable = true
        addView(playerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(poster, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Converts 24 dp to pixels, e.g. density 2.0 gives 48 px of padding on each side.
        val pad = (24 * resources.displayMetrics.density).toInt()
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(titleView); addView(subtitleView); addView(metaView)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        player.addListener(object : Player.Listener {
            // Nothing makes the poster visible again, so after a second start the new video shows
            // without a poster.
            override fun onRenderedFirstFrame() { poster.visibility = GONE }
            // The stream ending is handled exactly like BACK, through the same exit callback.
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) onExit?.invoke() }
            // Passes Media3's symbolic code name, e.g. "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED",
            // rather than the message text.
            override fun onPlayerError(error: PlaybackException) { onError?.invoke(error.errorCodeName) }
        })
    }

    private fun label(sp: Float, color: Int) = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        // The black shadow keeps light text readable over bright video frames.
        setShadowLayer(4f, 0f, 1f, Color.BLACK)
    }

    fun setOnExit(cb: () -> Unit) { onExit = cb }

    fun setOnError(cb: (String) -> Unit) { onError = cb }

    fun setPoster(url: String) {
        // A blank URL loads nothing, yet the poster view stays visible, an empty layer, until the
        // first frame arrives.
        if (url.isNotBlank()) poster.load(url)
    }

    /** Plays [url]; [drm] may give a Widevine "licenseUrl" (other keys are sent as license request headers). */
    fun start(url: String, drm: Map<String, String>, live: Boolean, title: String, subtitle: String) {
        titleView.text = title
        subtitleView.text = subtitle
        val item = MediaItem.Builder().setUri(url)
        // DRM turns on only for a non-blank licenseUrl; every other map entry becomes a request
        // header, so {"licenseUrl": …, "X-Token": "abc"} sends X-Token: abc.
        drm["licenseUrl"]?.takeIf { it.isNotBlank() }?.let { license ->
            item.setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setLicenseUri(license)
                    .setLicenseRequestHeaders(drm - "licenseUrl")
                    .build()
            )
        }
        // A default LiveConfiguration leaves live offset and speed limits to the stream's own
        // values.
        if (live) item.setLiveConfiguration(MediaItem.LiveConfiguration.Builder().build())
        player.setMediaItem(item.build())
        player.prepare()
        // Playback begins on its own as soon as the player reaches the ready state.
        player.playWhenReady = true
    }

    fun release() {
        player.release()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // BACK is consumed on both down and up, but exit fires only on up, so one press calls the
        // callback once.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) onExit?.invoke()
            return true
        }
        // Toggles on key down only, so the matching key-up is not a second toggle.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode in setOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            if (player.isPlaying) player.pause() else player.play()
            return true
        }
        // All other keys take the normal dispatch path to the children.
        return super.dispatchKeyEvent(event)
    }
}
