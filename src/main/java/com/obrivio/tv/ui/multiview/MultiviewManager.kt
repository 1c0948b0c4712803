/*
 * Runs up to four tile players, keeping each slot's channel and URL in a SlotState even when the
 * slot has no ExoPlayer, so that only a bounded number of slots decode. loadChannel stores the new
 * state and calls ensurePlayer. ensurePlayer evicts the oldest other entries of liveOrder to stay
 * under the cap, then builds a player, binds it to any attached view and starts it unless paused.
 * Listener callbacks and evictions both go through setState, which writes the array and notifies
 * onStateChanged. Volumes are 1 for audioSlot and 0 elsewhere, and are reapplied whenever a player
 * starts or audioSlot changes.
 */
package com.obrivio.tv.ui.multiview

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.obrivio.tv.data.XtreamChannel

/**
 * The players of the multiview tiles. Each slot holds a channel; at most [liveTileCap] slots decode
 * at once (only the audio slot when [simultaneousEnabled] is off), the others keep their channel
 * without a player until [ensurePlayer] makes them live. Only [audioSlot] is heard.
 */
class MultiviewManager(private val context: Context) {

    data class SlotState(
        val channel: XtreamChannel? = null,
        val url: String = "",
        val isLoading: Boolean = false,
        val hasError: Boolean = false,
        val errorMsg: String? = null,
    )

    /**
     * This is read only when ensurePlayer runs and is clamped to 1..SLOTS, so 6 acts as 4 and 0
     * acts as 1; lowering it does not release players that are already live.
     */
    var liveTileCap: Int = SLOTS
    /**
     * When false, the cap is 1 whatever liveTileCap says.
     */
    var simultaneousEnabled: Boolean = true
    var onStateChanged: ((Int, SlotState) -> Unit)? = null
    /**
     * The setter reapplies volumes to live players at once; a value outside 0..3 mutes every tile.
     */
    var audioSlot: Int = 0
        set(value) {
            field = value
            applyVolumes()
        }

    /**
     * States outlive their players, so an evicted slot keeps its channel and URL for a later
     * ensurePlayer.
     */
    private val states = Array(SLOTS) { SlotState() }
    private val players = arrayOfNulls<ExoPlayer>(SLOTS)
    private val views = arrayOfNulls<PlayerView>(SLOTS)
    /** Slots in the order they were made live, oldest first. */
    private val liveOrder = ArrayList<Int>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * New players and retries start with playWhenReady off while this flag is set.
     */
    private var paused = false

    /**
     * This writes the states directly, so onStateChanged is not told that slots were cleared.
     */
    fun prepare() {
        release()
        for (i in 0 until SLOTS) states[i] = SlotState()
        paused = false
    }

    fun hasChannel(slot: Int): Boolean = states.getOrNull(slot)?.channel != null
    fun getSlotState(slot: Int): SlotState = states.getOrNull(slot) ?: SlotState()
    fun isLive(slot: Int): Boolean = players.getOrNull(slot) != null

    /**
     * If the slot is already live, the view gets its player now; otherwise ensurePlayer binds it
     * later.
     */
    fun attachView(slot: Int, view: PlayerView) {
        if (slot !in 0 until SLOTS) return
        views[slot] = view
        view.player = players[slot]
    }

    fun detachAllViews() {
        for (i in 0 until SLOTS) {
            views[i]?.player = null
            views[i] = null
        }
    }

    fun loadChannel(slot: Int, channel: XtreamChannel, streamUrl: String) {
        if (slot !in 0 until SLOTS) return
        // The old player is released first; otherwise the guard in ensurePlayer would see a live
        // player and skip the new URL.
        releaseSlot(slot)
        setState(slot, SlotState(channel = channel, url = streamUrl, isLoading = true))
        ensurePlayer(slot)
    }

    /** Makes [slot] live, releasing the oldest other live slots beyond the cap. */
    fun ensurePlayer(slot: Int) {
        val state = states.getOrNull(slot) ?: return
        // Nothing happens for an empty slot, a blank URL or a slot that is already live.
        if (state.channel == null || state.url.isBlank() || players[slot] != null) return
        val cap = if (simultaneousEnabled) liveTileCap.coerceIn(1, SLOTS) else 1
        // With a cap of 2, liveOrder [0,2] and ensurePlayer(3), slot 0 is released and liveOrder
        // becomes [2], which ends the loop; slot 3 is then appended, giving [2,3].
        while (liveOrder.size >= cap) {
            val victim = liveOrder.firstOrNull { it != slot } ?: break
            releaseSlot(victim)
            // The victim keeps its channel, URL and error fields; only the loading flag is
            // cleared.
            setState(victim, states[victim].copy(isLoading = false))
        }
        val player = ExoPlayer.Builder(context).build()
        player.addListener(object : Player.Listener {
            // Any other state, such as idle or ended, leaves the slot state unchanged.
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> setState(slot, states[slot].copy(isLoading = true, hasError = false, errorMsg = null))
                    Player.STATE_READY -> setState(slot, states[slot].copy(isLoading = false, hasError = false, errorMsg = null))
                }
            }

            // The identity check keeps a retry from touching a player that was released or
            // replaced during the delay.
            override fun onPlayerError(error: PlaybackException) {
                setState(slot, states[slot].copy(isLoading = false, hasError = true, errorMsg = error.message))
                // Retry the same URL once the error has been shown.
                main.postDelayed({ if (players[slot] === player) { player.prepare(); player.playWhenReady = !paused } }, RETRY_MS)
            }
        })
        players[slot] = player
        liveOrder.add(slot)
        views[slot]?.player = player
        player.setMediaItem(MediaItem.fromUri(state.url))
        player.prepare()
        player.playWhenReady = !paused
        // A new player is not muted, so volumes must be applied here to silence it unless it is
        // the audio slot.
        applyVolumes()
    }

    /**
     * Only players live now are paused; the flag covers players created later.
     */
    fun pause() {
        paused = true
        players.forEach { it?.pause() }
    }

    fun resume() {
        paused = false
        players.forEach { it?.play() }
    }

    fun release() {
        // Pending retries are dropped before the players go, so none fire on a released slot.
        main.removeCallbacksAndMessages(null)
        for (i in 0 until SLOTS) releaseSlot(i)
    }

    /**
     * This does nothing for a slot that is not live, and it leaves the slot state to the caller.
     */
    private fun releaseSlot(slot: Int) {
        val player = players[slot] ?: return
        players[slot] = null
        liveOrder.remove(slot)
        views[slot]?.player = null
        player.release()
    }

    private fun applyVolumes() {
        for (i in 0 until SLOTS) players[i]?.volume = if (i == audioSlot) 1f else 0f
    }

    private fun setState(slot: Int, state: SlotState) {
        states[slot] = state
        onStateChanged?.invoke(slot, state)
    }

    private companion object {
        const val SLOTS = 4
        const val RETRY_MS = 3_000L
    }
}
