/*
 * Plays one direct media URL through an ExoPlayer that is built on first use and bound to the
 * given PlayerView. Playback starts muted and the view starts invisible. play() cancels any volume
 * steps still pending, loads the item, and the player listener then fades the view in and reports
 * ready and playing. Volume ramps and the delayed stop are posted to the view and kept in
 * fadeRunnables, so that stop(), release() and the next play() can cancel them. After release()
 * the player is dropped, and the next play() builds a new one.
 */
package com.obrivio.tv.ui.fire.trailer

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Trailer renderer that plays a direct media URL with ExoPlayer.
 */
class ExoTrailerRenderer(
    context: Context,
    private val playerView: PlayerView,
) : TrailerRenderer {
    private val appContext = context.applicationContext
    private var player: ExoPlayer? = null
    private var listener: TrailerListener? = null
    /**
     * Holds every delayed Runnable posted to playerView. Only play(), stop() and release() cancel
     * and clear them.
     */
    private val fadeRunnables = mutableListOf<Runnable>()
    private var playerListener: Player.Listener? = null

    /**
     * Returns the existing player, or builds one, binds it to the view and registers a stored
     * listener that release() can later detach.
     */
    private fun ensurePlayer(): ExoPlayer {
        player?.let { return it }
        playerListener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        // Runs on the view's message queue, and fires onReady and onPlaying back
                        // to back.
                        playerView.post {
                            playerView.animate().alpha(1f).setDuration(200).start()
                            listener?.onReady()
                            listener?.onPlaying()
                        }
                    }
                    Player.STATE_ENDED -> listener?.onEnded()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Uses the error code name, then the exception message, then a fixed text when the
                // earlier ones are blank.
                listener?.onError(error.errorCodeName.ifBlank { error.message ?: "Trailer unavailable" })
            }
        }
        player = ExoPlayer.Builder(appContext).build().also { created ->
            playerView.player = created
            created.addListener(playerListener!!)
        }
        return player!!
    }

    override fun setListener(listener: TrailerListener?) {
        this.listener = listener
    }

    override fun play(source: TrailerSource) {
        // A source that is not a DirectUrl becomes an empty string and is reported as an error
        // below.
        val url = (source as? TrailerSource.DirectUrl)?.url?.trim().orEmpty()
        if (url.isBlank()) {
            listener?.onError("Missing trailer url")
            return
        }
        // Cancels ramps left from an earlier trailer so they cannot change the new one's volume.
        fadeRunnables.forEach(playerView::removeCallbacks)
        fadeRunnables.clear()
        val currentPlayer = ensurePlayer()
        playerView.visibility = android.view.View.VISIBLE
        playerView.alpha = 0f
        currentPlayer.setMediaItem(MediaItem.fromUri(url))
        currentPlayer.prepare()
        currentPlayer.playWhenReady = true
        // Playback stays silent until fadeInAudio raises the volume.
        currentPlayer.volume = 0f
    }

    override fun fadeInAudio(durationMs: Long) {
        val steps = 6
        // Uses six steps at least 20 ms apart. For 300 ms: 1/6 at 50 ms, 2/6 at 100 ms, up to 1.0
        // at 300 ms.
        val stepDelay = (durationMs / steps).coerceAtLeast(20L)
        repeat(steps) { index ->
            val volume = (index + 1) / steps.toFloat()
            val runnable = Runnable { withPlayer { it.volume = volume } }
            fadeRunnables += runnable
            playerView.postDelayed(runnable, stepDelay * (index + 1))
        }
    }

    override fun fadeOutAndStop(durationMs: Long) {
        val steps = 6
        val stepDelay = (durationMs / steps).coerceAtLeast(20L)
        repeat(steps) { index ->
            val volume = (steps - 1 - index) / steps.toFloat()
            val runnable = Runnable { withPlayer { it.volume = volume } }
            fadeRunnables += runnable
            playerView.postDelayed(runnable, stepDelay * index)
        }
        val stopRunnable = Runnable {
            withPlayer {
                it.pause()
                it.clearMediaItems()
            }
            listener?.onPaused()
            playerView.animate().alpha(0f).setDuration(200).withEndAction {
                playerView.visibility = android.view.View.GONE
            }.start()
        }
        fadeRunnables += stopRunnable
        // After durationMs this pauses and clears the item, reports paused, then fades the view
        // out and hides it once the alpha animation ends.
        playerView.postDelayed(stopRunnable, durationMs)
    }

    override fun stop() {
        // Unlike fadeOutAndStop, this hides the view at once and resets alpha so the next play()
        // starts from transparent.
        fadeRunnables.forEach(playerView::removeCallbacks)
        fadeRunnables.clear()
        withPlayer {
            it.pause()
            it.clearMediaItems()
        }
        listener?.onPaused()
        playerView.visibility = android.view.View.GONE
        playerView.alpha = 0f
    }

    override fun release() {
        fadeRunnables.forEach(playerView::removeCallbacks)
        fadeRunnables.clear()
        // Detaches the stored listener before releasing the player and unbinding it from the view.
        playerListener?.let { player?.removeListener(it) }
        playerListener = null
        player?.release()
        player = null
        playerView.player = null
    }

    /**
     * Does nothing when no player exists, so ramps or stops that run after release() have no
     * effect.
     */
    private fun withPlayer(block: (ExoPlayer) -> Unit) {
        player?.let(block)
    }
}
