/*
 * Cycles through a filtered list of featured items, playing trailers in one ExoPlayer on the
 * PlayerView and showing backdrop images in an optional ImageView, with a cross-fade between the
 * two surfaces. Callers build an instance, call attach or attachItems to load and filter the
 * items, then call start, which creates the player and plays the first entry of the play order.
 * stop pauses playback and cancels timers, and release frees the player. Playback moves forward
 * only through advance, which runs when a trailer ends, on a playback error, when a backdrop timer
 * fires or when an image fails to load; each step then goes through playCurrent. The
 * pendingNotifyItem field holds the item whose onItemChanged call waits until that item actually
 * appears on screen.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.ImageView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.request.ImageRequest

/**
 * Plays a master playlist in which every item is either a trailer (from
 * [FeaturedTrailerStore]) or a backdrop image (from
 * [FeaturedManifestStore.Item.imageUrl]).
 *
 * Both trailer and backdrop paths fade in over 550 ms with a
 * `(0.25, 0.1, 0.25, 1.0)` ease-in-out curve; the outgoing surface fades
 * out over 350 ms.
 */
class FeaturedTrailerPlayer private constructor(
    private val context: Context,
    private val playerView: PlayerView,
    private val backdropImageView: ImageView? = null,
    private val onItemChanged: ((FeaturedManifestStore.Item) -> Unit)? = null,
) {

    /**
     * Only playable items stay in this list: trailers with a known URL and backdrops with a
     * non-blank image URL. Demotion may later cut it down to backdrops only.
     */
    private var items: List<FeaturedManifestStore.Item> = emptyList()
    /**
     * A position within playOrder, not within items; playOrder[idx] gives the index into items.
     */
    private var idx = 0
    private var started = false
    private var currentTmdbId: String? = null
    private var player: ExoPlayer? = null
    /**
     * Makes the first trailer after construction wait for the outgoing fade even when no backdrop
     * is visible.
     */
    private var isFirstTrailerOfSession = true

    private var isShuffle = false
    private var maxPerCycle = 0
    /**
     * Counts advances within the current cycle; once it reaches items.size, the cycle restarts at
     * idx 0.
     */
    private var cycleCount = 0
    /**
     * A permutation of items.indices, reshuffled at the end of each cycle in shuffle mode.
     */
    private var playOrder: List<Int> = emptyList()

    /**
     * Counts playback errors since the last rendered frame; reaching the trailer count switches
     * playback to backdrops only.
     */
    private var consecutiveErrors = 0

    /**
     * Uses the main looper, so advance timers and deferred starts run on the UI thread alongside
     * the view animations.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val advanceRunnable = Runnable { advance() }
    /**
     * Callbacks compare against this item by identity, so results from a request for an item that
     * has since been replaced are dropped.
     */
    private var pendingNotifyItem: FeaturedManifestStore.Item? = null

    /**
     * Returns false when the stored manifest has no playable item.
     */
    fun attach(): Boolean {
        val manifest = FeaturedManifestStore.current(context)
        return attachItems(manifest.items, manifest.isShuffle, manifest.maxPerCycle)
    }

    fun attachItems(
        rawItems: List<FeaturedManifestStore.Item>,
        shuffle: Boolean = false,
        cycleMax: Int = 0,
    ): Boolean {
        // Filtering happens before the play order is built, so every index in playOrder refers to
        // this filtered list.
        items = rawItems.filter { item ->
            when {
                item.isTrailer -> FeaturedTrailerStore.urlFor(item.tmdbId) != null
                item.isBackdrop -> !item.imageUrl.isNullOrBlank()
                else -> false
            }
        }
        isShuffle = shuffle
        // A negative cycle limit becomes 0, which is logged as "all".
        maxPerCycle = cycleMax.coerceAtLeast(0)
        cycleCount = 0
        buildPlayOrder()
        val trailers = items.count { it.isTrailer }
        val backdrops = items.count { it.isBackdrop }
        Log.i(TAG, "attach: $trailers trailers + $backdrops backdrops = ${items.size} playable | mode=${if (isShuffle) "shuffle" else "sequential"} | cycle=${if (maxPerCycle == 0) "all" else maxPerCycle.toString()}")
        return items.isNotEmpty()
    }

    private fun buildPlayOrder() {
        if (items.isEmpty()) {
            playOrder = emptyList()
            idx = 0
            return
        }
        // Starts in identity order, for example [0,1,2] for three items, unless shuffled.
        val indices = items.indices.toMutableList()
        if (isShuffle) indices.shuffle()
        playOrder = indices
        idx = 0
    }

    fun start() {
        // Stops a second ExoPlayer from being built while one exists; release clears started.
        if (started || items.isEmpty()) return
        started = true

        val p = ExoPlayer.Builder(context).build()
        p.volume = 1f
        p.repeatMode = Player.REPEAT_MODE_OFF
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) advance()
            }
            override fun onPlayerError(error: PlaybackException) {
                Log.w(TAG, "playback error tmdbId=$currentTmdbId: ${error.errorCodeName}")
                consecutiveErrors++
                val trailerCount = items.count { it.isTrailer }
                // Example: with 2 trailers, two errors in a row with no frame rendered between
                // them drop all trailers. With no trailers, an error only skips ahead.
                if (trailerCount > 0 && consecutiveErrors >= trailerCount) {
                    demoteToBackdropsOnly()
                } else {
                    advance()
                }
            }
            // First-frame fires for video playback, so the pending item is
            // only notified once video is on screen.
            override fun onRenderedFirstFrame() {
                // A rendered frame shows a trailer can play, so the error streak starts over.
                consecutiveErrors = 0
                val item = pendingNotifyItem ?: return
                pendingNotifyItem = null
                playerView.post { onItemChanged?.invoke(item) }
            }
        })
        playerView.player = p
        player = p
        playCurrent()
    }

    private fun playCurrent() {
        // A position out of range does nothing rather than throw.
        val itemIdx = playOrder.getOrNull(idx) ?: return
        val item = items.getOrNull(itemIdx) ?: return
        // Cancels any pending backdrop timer so the previous item cannot skip past the new one.
        handler.removeCallbacks(advanceRunnable)
        if (item.isTrailer) playTrailer(item) else if (item.isBackdrop) showBackdrop(item) else advance()
    }

    private fun playTrailer(item: FeaturedManifestStore.Item) {
        val source = FeaturedTrailerStore.mediaSourceFor(context, item.tmdbId)
        // A trailer whose media source cannot be built is skipped.
        if (source == null) { advance(); return }

        // Defer the incoming start by the outgoing fade when a backdrop is
        // still showing or this is the first trailer of the session.
        val outgoingPresent = backdropImageView?.let {
            it.visibility == View.VISIBLE && it.alpha > 0f
        } ?: false
        val outgoingDelay = if (outgoingPresent) MEDIA_FADE_OUT_MS else 0L
        // Example: a visible backdrop at alpha 1 gives 350 ms. The first trailer gives 350 ms even
        // with no backdrop. A trailer that follows another trailer gives 0, so it starts at once.
        val deferStart = maxOf(outgoingDelay, if (isFirstTrailerOfSession) MEDIA_FADE_OUT_MS else 0L)
        isFirstTrailerOfSession = false

        // Fade out the backdrop if it is showing.
        backdropImageView?.let { iv ->
            if (outgoingPresent) {
                iv.animate().alpha(0f).setDuration(MEDIA_FADE_OUT_MS)
                    .setInterpolator(APPLE_EASE_IN_OUT)
                    .withEndAction { iv.visibility = View.GONE }
                    .start()
            }
        }
        // The current item is notified at first frame, or just before
        // deferStart when the start is deferred (below).
        playerView.visibility = View.VISIBLE
        // Clamps a negative alpha to zero and leaves a partly faded view at its current alpha, so
        // the fade-in continues from there.
        if (playerView.alpha <= 0f) playerView.alpha = 0f
        playerView.animate()
            .alpha(1f)
            .setStartDelay(deferStart)
            .setDuration(MEDIA_FADE_IN_MS)
            .setInterpolator(APPLE_EASE_IN_OUT)
            .start()

        // Only one trailer id stays pinned in the store at a time: the previous id is unpinned
        // before the new one is pinned.
        currentTmdbId?.let { FeaturedTrailerStore.unpinPlaying(it) }
        FeaturedTrailerStore.pinPlaying(item.tmdbId)
        currentTmdbId = item.tmdbId
        Log.i(TAG, "playing trailer [${idx + 1}/${items.size}] ${item.title} (tmdbId=${item.tmdbId}) deferStart=${deferStart}ms")

        val p = player ?: return
        // Set before prepare so the first-frame listener can find it.
        pendingNotifyItem = item
        p.setMediaSource(source)
        p.prepare()
        if (deferStart > 0L) {
            p.playWhenReady = false
            // Notify 50 ms before playback starts.
            handler.postDelayed({
                pendingNotifyItem?.let { notify ->
                    pendingNotifyItem = null
                    playerView.post { onItemChanged?.invoke(notify) }
                }
            }, (deferStart - 50).coerceAtLeast(0L))
            // stop clears these delayed posts along with every other handler message.
            handler.postDelayed({ p.playWhenReady = true }, deferStart)
        } else {
            p.playWhenReady = true
        }
    }

    private fun showBackdrop(item: FeaturedManifestStore.Item) {
        val url = item.imageUrl ?: ""
        val iv = backdropImageView
        // A missing or blank URL, or no backdrop view, skips to the next item.
        if (url.isBlank() || iv == null) { advance(); return }

        // The trailer is paused and unpinned while its surface fades out behind the image.
        player?.playWhenReady = false
        currentTmdbId?.let { FeaturedTrailerStore.unpinPlaying(it) }
        currentTmdbId = null
        Log.i(TAG, "showing backdrop [${idx + 1}/${items.size}] ${item.title} for ${item.durationSec}s")

        playerView.animate().alpha(0f).setDuration(MEDIA_FADE_OUT_MS)
            .setInterpolator(APPLE_EASE_IN_OUT)
            .withEndAction { playerView.visibility = View.GONE }
            .start()

        // Keep the backdrop invisible until the image loads; on failure
        // move on to the next item. The item is notified once the image
        // starts fading in.
        iv.visibility = View.VISIBLE
        // The image stays transparent until onSuccess starts the fade-in, so a failed load shows
        // nothing.
        iv.alpha = 0f

        pendingNotifyItem = item
        val imageLoader = coil.Coil.imageLoader(iv.context)
        val request = coil.request.ImageRequest.Builder(iv.context)
            .data(url)
            .target(iv)
            // Suppress Coil's built-in crossfade; the fade is run here
            // instead.
            .apply { crossfade(false) }
            .diskCachePolicy(coil.request.CachePolicy.ENABLED)
            .memoryCachePolicy(coil.request.CachePolicy.ENABLED)
            .listener(object : ImageRequest.Listener {
                override fun onStart(request: ImageRequest) {}
                override fun onCancel(request: ImageRequest) {}
                override fun onError(request: ImageRequest, result: coil.request.ErrorResult) {
                    // advance is posted to the main handler rather than called from inside the
                    // listener.
                    if (pendingNotifyItem !== item) return
                    pendingNotifyItem = null
                    handler.post { advance() }
                }
                override fun onSuccess(request: ImageRequest, result: coil.request.SuccessResult) {
                    // The same identity check applies here, so a late success for a replaced item
                    // neither fades the view in nor notifies.
                    val notifyItem = pendingNotifyItem?.takeIf { it === item } ?: return
                    pendingNotifyItem = null
                    iv.animate().alpha(1f).setDuration(MEDIA_FADE_IN_MS)
                        .setInterpolator(APPLE_EASE_IN_OUT)
                        .start()
                    iv.post { onItemChanged?.invoke(notifyItem) }
                }
            })
            .build()
        imageLoader.enqueue(request)

        // The timer starts when the request is queued, so load time counts toward the item's
        // duration. For example, durationSec 8 gives 8000 ms from now.
        handler.postDelayed(advanceRunnable, item.durationSec * 1000L)
    }

    /**
     * Each call moves exactly one position and plays the result.
     */
    internal fun advance() {
        handler.removeCallbacks(advanceRunnable)
        if (items.isEmpty() || playOrder.isEmpty()) return
        cycleCount++
        val cycleLen = items.size
        // Example with 3 items: the first and second calls move idx to 1 and 2. The third call
        // sets cycleCount to 3, resets it to 0, reshuffles in shuffle mode and returns idx to 0.
        if (cycleCount >= cycleLen) {
            cycleCount = 0
            if (isShuffle) {
                val indices = playOrder.toMutableList()
                indices.shuffle()
                playOrder = indices
            }
            idx = 0
        } else {
            idx = (idx + 1) % playOrder.size
        }
        playCurrent()
    }

    fun stop() {
        // started stays true, so start cannot resume playback after stop; release clears it.
        if (!started) return
        player?.playWhenReady = false
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Runs when every trailer has failed in a row. It keeps only the backdrops and restarts the
     * order from the beginning.
     */
    private fun demoteToBackdropsOnly() {
        val backdropOnly = items.filter { it.isBackdrop }
        Log.w(TAG, "all ${items.count { it.isTrailer }} trailers failed consecutively — demoting to ${backdropOnly.size} backdrop(s)")
        consecutiveErrors = 0
        items = backdropOnly
        currentTmdbId?.let { FeaturedTrailerStore.unpinPlaying(it) }
        currentTmdbId = null
        // With nothing left, playback stops and the video surface is hidden.
        if (backdropOnly.isEmpty()) {
            player?.playWhenReady = false
            handler.removeCallbacks(advanceRunnable)
            playerView.visibility = View.GONE
            return
        }
        buildPlayOrder()
        cycleCount = 0
        playCurrent()
    }

    fun release() {
        started = false
        handler.removeCallbacks(advanceRunnable)
        currentTmdbId?.let { FeaturedTrailerStore.unpinPlaying(it) }
        currentTmdbId = null
        // Detaches the view before releasing the player so the view does not keep the released
        // instance.
        playerView.player = null
        player?.release()
        player = null
        // Hide both surfaces so a stale image isn't shown before attach()
        // rebuilds.
        playerView.visibility = View.GONE
        backdropImageView?.visibility = View.GONE
    }

    companion object {
        private const val TAG = "FeaturedTrailerPlayer"

        // Cubic bezier ease-in-out.
        private val APPLE_EASE_IN_OUT = PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f)

        // Outgoing 350ms, incoming 550ms.
        private const val MEDIA_FADE_OUT_MS = 350L
        private const val MEDIA_FADE_IN_MS = 550L

        /**
         * The instance keeps only the application context, never the caller's own context object.
         */
        fun build(
            ctx: Context,
            playerView: PlayerView,
            backdropImageView: ImageView? = null,
            onItemChanged: ((FeaturedManifestStore.Item) -> Unit)? = null,
        ): FeaturedTrailerPlayer = FeaturedTrailerPlayer(
            ctx.applicationContext,
            playerView,
            backdropImageView,
            onItemChanged,
        )
    }
}
