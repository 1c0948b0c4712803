package com.obrivio.tv.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.obrivio.tv.R

/**
 * Controller for the in-app trailer popup: a compact box that can grow to
 * fullscreen, or a direct fullscreen overlay.
 */
class TrailerPopupController private constructor(
    private val activity: Activity,
    private val root: View,
    private val playerView: PlayerView,
    private val muteBadge: TextView,
    private val closeHint: TextView,
    private val unavailableLabel: TextView
) {
    // Invoked after the overlay is gone: true when the trailer ended naturally,
    // plus the last playback position.
    var onDismissed: ((endedNaturally: Boolean, lastPositionMs: Long) -> Unit)? = null
    private var resizeAnimator: ValueAnimator? = null
    // Primary mode (trailer button): compact → fullscreen toggle.
    // Direct mode: overlay is ALWAYS fullscreen and UP no longer
    // expands/collapses — the remote only mutes or closes.
    private var directFullscreen = false
    // Position to seek to before playback starts.
    private var startPositionMs: Long = 0L
    // Remember the ORIGINAL compact layout so the box slides
    // BACK to the card on collapse.
    private var compactWidth = 0
    private var compactHeight = 0
    private var compactTopMargin = 0
    private var compactRightMargin = 0
    private var compactCornerRadius = 0f

    private enum class Size { COMPACT, FULLSCREEN }

    private val handler = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null

    // Visual size mode
    private var size = Size.COMPACT

    private var shown = false

    private var dismissed = false

    private var endedNaturally = false

    private var currentUrl: String? = null

    // Set once a decoder failure has already been retried.
    private var decoderRetried = false

    // Host player to hand back on exit. Null when we created our own player.
    private var externalPlayer: ExoPlayer? = null
    var onReturnPlayer: ((player: ExoPlayer, lastPositionMs: Long) -> Unit)? = null

    // True when start() paused the shared live player for the trailer.
    private var pausedLiveForTrailer = false

    // Saved live volume, ducked while the trailer overlays
    private var savedLiveVolume: Float? = null

    /** Shows [message] in the popup briefly, then dismisses it. */
    fun showUnavailable(message: String = "\ud83c\udfac Trailer not available") {
        // A second call while the popup is visible is ignored. dismissed is never reset, so once
        // dismissed this controller will not show again.
        if (dismissed || shown) return
        unavailableLabel.text = message
        unavailableLabel.visibility = View.VISIBLE
        playerView.visibility = View.GONE
        muteBadge.visibility = View.GONE
        closeHint.visibility = View.GONE
        slideUp()
        // If the popup is dismissed sooner, removeCallbacksAndMessages in dismiss() drops this
        // pending call.
        handler.postDelayed({ dismiss() }, 2400L)
    }

    fun show(trailerUrl: String, autoStartDelayMs: Long = 1500L) {
        // Start after the delay unless dismissed meanwhile.
        handler.postDelayed({
            // Checked when the delay fires, because the activity may be finishing by then even
            // though dismiss() was never called.
            if (!dismissed && !activity.isFinishing) {
                start(trailerUrl)
            }
        }, autoStartDelayMs)
    }

    /**
     * Direct mode: shows the trailer fullscreen right away with a fresh
     * player, starting at [startPositionMs]. UP only mutes; the other
     * navigation keys close.
     */
    fun showFullscreen(trailerUrl: String, startPositionMs: Long = 0L) {
        directFullscreen = true
        // A negative start position is clamped to 0, which means play from the beginning.
        this.startPositionMs = startPositionMs.coerceAtLeast(0L)
        if (!dismissed && !activity.isFinishing) {
            start(trailerUrl)
        }
    }

    /**
     * Direct mode reusing the host's [existing] player. On exit the view is
     * detached and the player is handed back via [onReturnPlayer].
     */
    fun showFullscreenExternal(existing: ExoPlayer, trailerUrl: String, startPositionMs: Long = 0L) {
        directFullscreen = true
        externalPlayer = existing
        this.startPositionMs = startPositionMs.coerceAtLeast(0L)
        if (!dismissed && !activity.isFinishing) {
            start(trailerUrl)
        }
    }

    /**
     * Snaps the compact box to the given size, margins and corner radius.
     * Plain layout-param change, no animation.
     */
    fun setCompactBounds(widthPx: Int, heightPx: Int, topMarginPx: Int, rightMarginPx: Int, cornerRadiusPx: Float) {
        // Does nothing if root is not inside a FrameLayout.
        val lp = root.layoutParams as? FrameLayout.LayoutParams ?: return
        // Values are clamped to at least 1 px, so MATCH_PARENT and WRAP_CONTENT cannot be passed
        // here. enterFullscreen relies on a positive width and height to record the compact box.
        lp.width = widthPx.coerceAtLeast(1)
        lp.height = heightPx.coerceAtLeast(1)
        lp.topMargin = topMarginPx.coerceAtLeast(0)
        lp.rightMargin = rightMarginPx.coerceAtLeast(0)
        lp.gravity = android.view.Gravity.TOP or android.view.Gravity.END
        root.layoutParams = lp
        (root as? androidx.cardview.widget.CardView)?.radius = cornerRadiusPx
    }

    /**
     * Build the trailer player for [url]. A decoder-init error releases it
     * and retries once with a fresh player.
     */
    private fun mountPlayer(url: String) {
        // Apple-hosted trailers get an AppleCoreMedia user agent.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .apply {
                // Plain substring match anywhere in the URL, including the path and query.
                if (url.contains("apple.com", ignoreCase = true)) {
                    setUserAgent(APPLE_UA)
                }
            }
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(8000)
            .setReadTimeoutMs(10_000)
        val mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
        val mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(url))
        val exoPlayer = ExoPlayer.Builder(activity).build().apply {
            volume = 1f
            repeatMode = Player.REPEAT_MODE_OFF
            setMediaSource(mediaSource)
            // The seek is issued before prepare() so playback starts there. startPositionMs is not
            // updated, so a decoder retry also restarts from this position, not from where the
            // failure happened.
            if (startPositionMs > 0) seekTo(startPositionMs)
            prepare()
            playWhenReady = true
        }
        // This listener exists only on players built here. Errors and the end of playback on a
        // handed-in external player do not reach it.
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    // Mark the natural end before dismissing.
                    endedNaturally = true
                    // endedNaturally is set first so releaseOrHandBack keeps a borrowed player and
                    // onDismissed reports true.
                    dismiss()
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                Log.w(TAG, "trailer playback error: ${error.errorCodeName} cause=${error.cause?.message}", error)
                // Decoder errors: release this instance and retry once with a
                // clean state. Anything else (or a second failure) shows the
                // error and dismisses.
                val isDecoderInit = error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                    || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                    || error.errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
                // decoderRetried is never cleared, so a decoder failure is retried at most once in
                // this controller's lifetime.
                if (isDecoderInit && !decoderRetried) {
                    decoderRetried = true
                    Log.i(TAG, "decoder init failed — releasing + retrying once")
                    try {
                        // The view is detached before release so it does not keep rendering from a
                        // released player.
                        playerView.player = null
                        player?.release()
                    } catch (_: Throwable) {}
                    player = null
                    // Re-checked when the callback fires. dismiss() also removes this callback if
                    // it runs first.
                    handler.postDelayed({
                        if (!dismissed && !activity.isFinishing) {
                            mountPlayer(url)
                        }
                    }, DECODER_RETRY_DELAY_MS)
                    return
                }
                // Show the error on the badge, then dismiss after ~4s.
                muteBadge.text = "⚠ ${error.cause?.message?.take(40) ?: error.errorCodeName}"
                handler.postDelayed({ dismiss() }, 4000)
            }
        })
        playerView.player = exoPlayer
        player = exoPlayer
    }

    private fun start(trailerUrl: String) {
        try {
            currentUrl = trailerUrl
            // Reuse the host's player when one was handed in.
            val handed = externalPlayer
            if (handed != null) {
                try {
                    playerView.player = handed
                    player = handed
                    handed.volume = 1f
                    handed.playWhenReady = true
                } catch (_: Throwable) {}
            } else {
                // Release the live decoder so the trailer can use it.
                try {
                    // The live player is paused only if one exists. pausedLiveForTrailer is what
                    // restoreLiveForTrailer checks to resume it.
                    if (LivePlaybackManager.getPlayer() != null) {
                        LivePlaybackManager.pauseForVod(activity.applicationContext)
                        pausedLiveForTrailer = true
                        Log.i(TAG, "released live decoder for trailer (pauseForVod)")
                    }
                } catch (_: Throwable) {}
                mountPlayer(trailerUrl)
            }
            // Mute/duck live while trailer overlays — no simultaneous audio.
            try {
                // This runs after pauseForVod. If a live player is still returned, its volume is
                // saved and zeroed. dismiss() restores the saved volume.
                val lp = LivePlaybackManager.getPlayer()
                if (lp != null) {
                    savedLiveVolume = lp.volume
                    lp.volume = 0f
                }
            } catch (_: Throwable) {}
            // Pause any active VOD so the trailer is the only audio.
            try {
                if (VodPlaybackController.pauseIfPlaying()) {
                    Log.i(TAG, "paused active VOD for trailer (single-audio-owner)")
                }
            } catch (_: Throwable) {}
            if (directFullscreen) {
                // Fade in, then expand to fullscreen.
                shown = true
                root.visibility = View.VISIBLE
                root.alpha = 0f
                root.animate()
                    .alpha(1f)
                    .setDuration(440L)
                    .setInterpolator(APPLE_EASE_IN_OUT)
                    .start()
                // This is posted so it runs after layout, when the parent usually has a size. The
                // size check stops it from toggling back if fullscreen was already entered.
                root.post { if (!dismissed && size == Size.COMPACT) enterFullscreen() }
            } else {
                slideUp()
            }
            Log.i(TAG, "trailer popup shown: $trailerUrl (directFullscreen=$directFullscreen)")
        } catch (t: Throwable) {
            Log.e(TAG, "failed to start trailer popup", t)
            // A failure anywhere while starting ends in dismiss(), which releases or hands back
            // whatever was mounted.
            dismiss()
        }
    }

    /** Slide + fade the popup into view from the bottom. */
    private fun slideUp() {
        if (shown) return
        shown = true
        root.visibility = View.VISIBLE
        // Entrance: fade in while scaling up from 0.94 and rising slightly.
        root.alpha = 0f
        root.scaleX = 0.94f
        root.scaleY = 0.94f
        // This is 18 dp converted to pixels. At density 2.0 it is 36 px below the resting
        // position.
        root.translationY = activity.resources.displayMetrics.density * 18
        root.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .translationY(0f)
            .setDuration(720)
            .setInterpolator(APPLE_EASE_IN_OUT)
            .start()
    }

    fun dismiss() {
        // dismiss() is idempotent. Later calls from timers, keys or listeners do nothing.
        if (dismissed) return
        dismissed = true

        // Clears every pending start, retry and auto-dismiss posted on this handler. Callbacks
        // queued through root.post are not removed, which is why they check dismissed themselves.
        handler.removeCallbacksAndMessages(null)
        // Cancel any in-flight resize animation
        resizeAnimator?.cancel()
        // Capture where the trailer stopped.
        val lastPos = try {
            player?.currentPosition ?: 0L
        } catch (_: Throwable) { 0L }
        // Restore live audio volume we ducked in start().
        restoreLiveVolume()

        if (shown) {
            // Exit: fade out with a slight downward slide and scale-down.
            val exitMs = 540L
            val exitTranslate = activity.resources.displayMetrics.density * 12
            root.animate()
                .alpha(0f)
                .scaleX(0.96f)
                .scaleY(0.96f)
                .translationY(exitTranslate)
                .setDuration(exitMs)
                .setInterpolator(APPLE_EASE_IN_OUT)
                .withEndAction {
                    root.visibility = View.GONE
                    // Hand back or release the player before notifying the host.
                    releaseOrHandBack(lastPos)
                    restoreLiveForTrailer()
                    // Transforms are reset after hiding, so the next entrance starts from normal
                    // values.
                    root.alpha = 1f
                    root.scaleX = 1f
                    root.scaleY = 1f
                    root.translationY = 0f
                    onDismissed?.invoke(endedNaturally, lastPos)
                }
                .start()
        } else {
            // Never shown — same ordering as above, without the animation.
            releaseOrHandBack(lastPos)
            restoreLiveForTrailer()
            root.visibility = View.GONE
            onDismissed?.invoke(endedNaturally, lastPos)
        }
    }

    /**
     * If we borrowed the host's player, detach it and hand it back unless the
     * trailer ended naturally. Otherwise release our own player.
     */
    private fun releaseOrHandBack(lastPosMs: Long) {
        val handed = externalPlayer
        if (handed != null) {
            try { playerView.player = null } catch (_: Throwable) {}
            externalPlayer = null
            player = null
            // After a natural end, a borrowed player is only detached. It is neither returned
            // through onReturnPlayer nor released.
            if (!endedNaturally) {
                onReturnPlayer?.invoke(handed, lastPosMs)
            }
        } else {
            player?.release()
            player = null
        }
    }

    /** Allow natural-end path to flip the flag before dismiss. */
    fun markEndedAndDismiss() {
        endedNaturally = true
        dismiss()
    }

    /** Restores the live audio volume that start() ducked, if it did. */
    private fun restoreLiveVolume() {
        savedLiveVolume?.let { vol ->
            try { LivePlaybackManager.getPlayer()?.volume = vol } catch (_: Throwable) {}
            savedLiveVolume = null
        }
    }

    /** If start() paused the live player for the trailer, resume it. */
    private fun restoreLiveForTrailer() {
        if (!pausedLiveForTrailer) return
        pausedLiveForTrailer = false
        try {
            LivePlaybackManager.resumeAfterVod(activity.applicationContext)
        } catch (_: Throwable) {}
    }

    private fun toggleMute() {
        val p = player ?: return
        // muted is true when the player is currently audible, meaning this call mutes it.
        val muted = p.volume > 0f
        p.volume = if (muted) 0f else 1f
        muteBadge.text = if (muted) "🔇 muted — UP to unmute" else "🔊 audio on — UP to mute"
    }

    /** Handles remote key input; returns true if the key was consumed. */
    fun handleKey(event: KeyEvent): Boolean {
        // Keys are not consumed when the popup is hidden or dismissed, so the host still handles
        // them.
        val isVisible = !dismissed && shown && root.visibility == View.VISIBLE
        if (!isVisible) return false
        // Only key-down events are handled.
        if (event.action != KeyEvent.ACTION_DOWN) return false

        // Direct fullscreen — BACK/OK/DOWN close, UP toggles mute.
        if (directFullscreen) {
            // A borrowed host player is handed back instead of released.
            val close: () -> Unit = if (externalPlayer != null) ::exitFullscreenAndHandBack else ::dismiss
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    close(); return true
                }
                KeyEvent.KEYCODE_DPAD_UP -> { toggleMute(); return true }
                else -> return false
            }
        }
        when (event.keyCode) {
            // OK / CENTER → toggle compact ↔ fullscreen
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_BUTTON_A -> { toggleFullscreen(); return true }
            // UP ARROW → mute/unmute
            KeyEvent.KEYCODE_DPAD_UP -> { toggleMute(); return true }
            // BACK key or DOWN ARROW → collapse from fullscreen, else dismiss
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // From fullscreen, BACK or DOWN first collapses the box. A second press dismisses.
                if (size == Size.FULLSCREEN) {
                    exitFullscreen(); return true
                }
                dismiss(); return true
            }
        }
        return false
    }

    private fun toggleFullscreen() {
        when (size) {
            Size.COMPACT -> enterFullscreen()
            Size.FULLSCREEN -> exitFullscreen()
        }
    }

    /**
     * Grows the compact box to fill its parent: the layout jumps to full size
     * and scale/translation animate from the compact box up to it.
     */
    private fun enterFullscreen() {
        resizeAnimator?.cancel()
        val parent = root.parent as? ViewGroup ?: return
        val startLp = root.layoutParams as? FrameLayout.LayoutParams ?: return
        val parentW = parent.width; val parentH = parent.height
        // If the parent is not measured yet, the box snaps to full size without animation and the
        // compact box is not recorded.
        if (parentW <= 0 || parentH <= 0) {
            startLp.width = ViewGroup.LayoutParams.MATCH_PARENT; startLp.height = ViewGroup.LayoutParams.MATCH_PARENT
            startLp.topMargin = 0; startLp.rightMargin = 0; root.layoutParams = startLp
            (root as? CardView)?.radius = 0f; size = Size.FULLSCREEN
            muteBadge.alpha = 0f; closeHint.alpha = 0f; return
        }
        // If width or height is MATCH_PARENT or WRAP_CONTENT (negative values), the measured size
        // is used instead.
        compactWidth = if (startLp.width > 0) startLp.width else root.width
        compactHeight = if (startLp.height > 0) startLp.height else root.height
        compactTopMargin = startLp.topMargin
        compactRightMargin = startLp.rightMargin
        val card = root as? CardView
        compactCornerRadius = card?.radius ?: 0f
        // Example: a 1920x1080 parent with a 480x270 box, top margin 40 and right margin 48 gives
        // a scale of 0.25 and 0.25, TX = 1920 - 48 - 480 = 1392, and TY = 40. This draws the
        // full-size view exactly over the END-gravity box.
        val baseScaleX = compactWidth.toFloat() / parentW
        val baseScaleY = compactHeight.toFloat() / parentH
        val baseTX = (parentW - compactRightMargin - compactWidth).toFloat().coerceAtLeast(0f)
        val baseTY = compactTopMargin.toFloat()
        // size flips before the animation, so a key press during the morph reverses toward the
        // other state.
        size = Size.FULLSCREEN
        startLp.width = parentW; startLp.height = parentH
        startLp.topMargin = 0; startLp.rightMargin = 0; root.layoutParams = startLp
        // Top-left pivot so scale + translation place the full-size layout
        // exactly over the compact box before it grows.
        root.pivotX = 0f; root.pivotY = 0f
        root.scaleX = baseScaleX; root.scaleY = baseScaleY
        root.translationX = baseTX; root.translationY = baseTY
        runBoxTransform(baseScaleX, baseScaleY, baseTX, baseTY, compactCornerRadius, 1f, 1f, 0f, 0f, 0f, card, EXPAND_MS)
        // Hide the hints in fullscreen; they fade back on collapse.
        muteBadge.animate().alpha(0f).setDuration(220L).start()
        closeHint.animate().alpha(0f).setDuration(220L).start()
    }

    private fun exitFullscreen() {
        val parent = root.parent as? ViewGroup ?: return
        // The current measured size is used, falling back to the parent's size, so the end scale
        // maps this layout onto the recorded compact box.
        val layoutW = root.width.takeIf { it > 0 } ?: parent.width
        val layoutH = root.height.takeIf { it > 0 } ?: parent.height
        if (layoutW <= 0 || layoutH <= 0) return
        val toTX = (parent.width - compactRightMargin - compactWidth).toFloat().coerceAtLeast(0f)
        val toTY = compactTopMargin.toFloat()
        val toSx = compactWidth.toFloat() / layoutW
        val toSy = compactHeight.toFloat() / layoutH
        // Set before animating, for the same reason as in enterFullscreen.
        size = Size.COMPACT
        // Keep top-left pivot for the reverse morph.
        root.pivotX = 0f; root.pivotY = 0f
        // Scale + translate back down to the compact box, then restore its layout.
        val fromCornerRadius = (root as? CardView)?.radius ?: 0f
        val card = root as? CardView
        runBoxTransform(1f, 1f, 0f, 0f, fromCornerRadius, toSx, toSy, toTX, toTY, compactCornerRadius, card, SHRINK_MS) {
            (root.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                lp.width = compactWidth; lp.height = compactHeight
                lp.topMargin = compactTopMargin; lp.rightMargin = compactRightMargin
                root.layoutParams = lp
                root.scaleX = 1f; root.scaleY = 1f; root.translationX = 0f; root.translationY = 0f
                card?.radius = compactCornerRadius
            }
        }
        // Fade the hints back in on the collapsed box.
        muteBadge.animate().alpha(1f).setDuration(360L).start()
        closeHint.animate().alpha(1f).setDuration(360L).start()
    }

    /**
     * Shrinks from direct fullscreen back to the compact box, then ends the
     * trailer and hands the borrowed player back via [onReturnPlayer].
     */
    private fun exitFullscreenAndHandBack() {
        if (dismissed) return
        val card = root as? CardView
        // dismiss() returns Unit, so this both dismisses and exits.
        val parent = root.parent as? ViewGroup ?: return dismiss()
        val layoutW = root.width.takeIf { it > 0 } ?: parent.width
        val layoutH = root.height.takeIf { it > 0 } ?: parent.height
        if (layoutW <= 0 || layoutH <= 0) return dismiss()
        val toTX = (parent.width - compactRightMargin - compactWidth).toFloat().coerceAtLeast(0f)
        val toTY = compactTopMargin.toFloat()
        val toSx = compactWidth.toFloat() / layoutW
        val toSy = compactHeight.toFloat() / layoutH
        // The position is read now because player is cleared when the shrink ends.
        val lastPos = try { player?.currentPosition ?: 0L } catch (_: Throwable) { 0L }
        muteBadge.animate().alpha(0f).setDuration(160L).start()
        closeHint.animate().alpha(0f).setDuration(160L).start()
        root.pivotX = 0f; root.pivotY = 0f
        val fromCornerRadius = card?.radius ?: 0f
        runBoxTransform(1f, 1f, 0f, 0f, fromCornerRadius, toSx, toSy, toTX, toTY, compactCornerRadius, card, SHRINK_MS) {
            if (dismissed) return@runBoxTransform
            // dismissed is set directly instead of calling dismiss(), so there is no exit fade and
            // the borrowed player is never released here.
            dismissed = true
            handler.removeCallbacksAndMessages(null)
            val handed = externalPlayer
            try { playerView.player = null } catch (_: Throwable) {}
            externalPlayer = null
            player = null
            root.visibility = View.GONE
            root.scaleX = 1f; root.scaleY = 1f; root.translationX = 0f; root.translationY = 0f
            card?.radius = compactCornerRadius
            // Live is resumed before the player is handed back and onDismissed reports false, even
            // if playback had reached the end.
            restoreLiveVolume()
            restoreLiveForTrailer()
            handed?.let { onReturnPlayer?.invoke(it, lastPos) }
            onDismissed?.invoke(false, lastPos)
        }
    }

    /**
     * Animates the root View's scale, translation and corner radius between
     * two states, with a hardware layer during the animation.
     */
    private fun runBoxTransform(
        fromSx: Float, fromSy: Float, fromTX: Float, fromTY: Float, fromRadius: Float,
        toSx: Float, toSy: Float, toTX: Float, toTY: Float, toRadius: Float,
        card: CardView?,
        durationMs: Long,
        onEnd: (() -> Unit)? = null,
    ) {
        // Cancelling a running ValueAnimator also fires onAnimationEnd, so the previous
        // animation's onEnd still runs.
        resizeAnimator?.cancel()
        // A hardware layer keeps the per-frame scale and translate cheap. It is removed after
        // onEnd.
        root.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        resizeAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            interpolator = APPLE_EASE_IN_OUT
            addUpdateListener { a ->
                val t = a.animatedValue as Float
                root.scaleX = lerp(fromSx, toSx, t)
                root.scaleY = lerp(fromSy, toSy, t)
                root.translationX = lerp(fromTX, toTX, t)
                root.translationY = lerp(fromTY, toTY, t)
                card?.radius = lerp(fromRadius, toRadius, t)
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    onEnd?.invoke()
                    runCatching { root.setLayerType(View.LAYER_TYPE_NONE, null) }
                }
            })
            start()
        }
    }

    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
    private fun lerpInt(a: Int, b: Int, t: Float): Int = (a + (b - a) * t).toInt()

    /** True while the popup is showing with a player attached. */
    fun isPlaying(): Boolean = !dismissed && shown && player != null

    /** Pause without releasing. */
    fun pausePlayback() {
        // The player keeps its position and resources, and playback can resume by setting
        // playWhenReady again.
        try { player?.playWhenReady = false } catch (_: Throwable) {}
    }

    /**
     * Full teardown — cancel every pending handler callback and the resize
     * animation, detach a borrowed player or release our own, and resume live
     * if it was paused for the trailer.
     */
    fun release() {
        // Unlike dismiss(), this runs no exit animation and calls neither onDismissed nor
        // onReturnPlayer.
        dismissed = true
        handler.removeCallbacksAndMessages(null)
        resizeAnimator?.cancel()
        resizeAnimator = null
        if (externalPlayer != null) {
            // Borrowed player: only detach it, the host owns it.
            try { playerView.player = null } catch (_: Throwable) {}
            externalPlayer = null
            player = null
        } else {
            // Stop, clear the surface, detach, then release, so the view never holds a released
            // player.
            try { player?.playWhenReady = false } catch (_: Throwable) {}
            try { player?.stop() } catch (_: Throwable) {}
            // Clear the video surface before detaching and releasing.
            try { player?.clearVideoSurface() } catch (_: Throwable) {}
            try { playerView.player = null } catch (_: Throwable) {}
            try { player?.release() } catch (_: Throwable) {}
            player = null
        }
        restoreLiveVolume()
        // Live is resumed only if start() paused it.
        restoreLiveForTrailer()
    }

    companion object {
        private const val TAG = "TrailerPopup"
        // Public sample clip.
        const val SAMPLE_URL = "https://download.blender.org/peach/bigbuckbunny_movies/BigBuckBunny_320x180.mp4"

        private const val APPLE_UA =
            "AppleCoreMedia/1.0.0.20A362 (iPhone; U; CPU OS 16_0 like Mac OS X; en_us)"
        private const val EXPAND_MS = 440L
        private const val SHRINK_MS = 400L
        private const val DECODER_RETRY_DELAY_MS = 800L
        /**
         * Cubic-bezier control points (0.25, 0.1) and (0.25, 1), the same curve as CSS "ease".
         */
        private val APPLE_EASE_IN_OUT = PathInterpolator(0.25f, 0.1f, 0.25f, 1f)

        /**
         * Looks up the popup views in the activity's layout; returns null if
         * any of them is missing.
         */
        fun attach(activity: Activity): TrailerPopupController? {
            // All five views must exist in the current layout. If any is missing, no controller is
            // created.
            val root = activity.findViewById<View>(R.id.trailerPopupRoot) ?: return null
            val playerView = activity.findViewById<PlayerView>(R.id.trailerPlayerView) ?: return null
            val muteBadge = activity.findViewById<TextView>(R.id.trailerMuteBadge) ?: return null
            val closeHint = activity.findViewById<TextView>(R.id.trailerCloseHint) ?: return null
            val unavailableLabel = activity.findViewById<TextView>(R.id.trailerUnavailableLabel) ?: return null
            return TrailerPopupController(activity, root, playerView, muteBadge, closeHint, unavailableLabel)
        }
    }
}
