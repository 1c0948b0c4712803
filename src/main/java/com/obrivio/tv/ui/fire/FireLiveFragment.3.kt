package com.obrivio.tv.ui.fire

import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.LivePlaybackManager

class FireLiveFragment : Fragment() {
    private val tag = "FireLiveFragment"

    lateinit var prefs: AppPreferences

    private lateinit var tabsRecycler: RecyclerView
    private lateinit var channelsRecycler: RecyclerView
    private lateinit var playerView: PlayerView

    private var xtreamClient: XtreamClient? = null

    private lateinit var tabAdapter: FireLiveTabsAdapter
    private lateinit var channelAdapter: FireLiveChannelsAdapter

    private var focusedCategoryIndex: Int = 0
    private var focusedChannelIndex: Int = 0
    private var selectedChannel: XtreamChannel? = null
    private var currentFocusPanel: String = ""
    private var currentFocusIndex: Int = 0
    
    /**
     * Saves the selected channel, its name and its index before releasing the surface. Each step
     * runs in its own runCatching so that one failure does not skip the rest. Pass muteForHome =
     * false when opening fullscreen so the shared player keeps its audio.
     */
    fun shutdownPreview(muteForHome: Boolean = true) {
        selectedChannel?.let {
            // Stored before the player is detached, so the last channel and its index are saved
            // even if a later step fails.
            prefs.setLastChannelId(it.id)
            prefs.setLastLiveName(it.name)
            prefs.setLastLiveIndex(focusedChannelIndex)
        }
        Log.d(tag, "LIVE_REBIND_EXIT_FULLSCREEN_START fire_shutdown_preview")
        runCatching {
            LivePlaybackManager.detachFromPlayerView(playerView)
        }
        runCatching {
            playerView.setPlayer(null)
        }
        if (muteForHome) {
            runCatching {
                LivePlaybackManager.muteForHome()
            }
            Log.d(
                tag,
                "LIVE_GUIDE_AUDIO_STATE state=home_muted source=fire_shutdown volume=${LivePlaybackManager.currentSharedVolume()} mode=${LivePlaybackManager.currentMuteMode()}"
            )
        } else {
            Log.d(
                tag,
                "LIVE_GUIDE_AUDIO_STATE state=skip_home_mute source=fire_fullscreen_launch volume=${LivePlaybackManager.currentSharedVolume()} mode=${LivePlaybackManager.currentMuteMode()}"
            )
        }
    }

    /**
     * Order matters: notify the surface switch, detach and clear the view, then attach the shared
     * player again. The inner runCatching blocks swallow detach failures. A failure in attach or
     * in the controller setup goes to the outer onFailure and is only logged.
     */
    fun rebindMiniPlayerSurface(reason: String) {
        runCatching {
            Log.d(tag, "LIVE_REBIND_EXIT_FULLSCREEN_START reason=$reason")
            runCatching {
                LivePlaybackManager.notifySurfaceSwitch()
            }
            runCatching {
                LivePlaybackManager.detachFromPlayerView(playerView)
            }
            runCatching {
                playerView.setPlayer(null)
            }
            Log.d(tag, "LIVE_REBIND_FULLSCREEN_VIEW_PLAYER_NULL reason=$reason")
            Log.i(tag, "LIVE_SHARED_PLAYER_REATTACH reason=$reason")
            LivePlaybackManager.attachToPlayerView(playerView)
            playerView.useController = false
            playerView.hideController()
            playerView.controllerAutoShow = false
            playerView.controllerHideOnTouch = true
            playerView.keepContentOnPlayerReset = false
            playerView.keepContentOnPlayerReset = true
            // Posted so the redraw and layout happen after the player has been attached, and the
            // log records whether the view is in a window by then.
            playerView.post {
                playerView.invalidate()
                playerView.requestLayout()
                Log.d(
                    tag,
                    "LIVE_REBIND_VIDEO_RENDER_READY reason=$reason attached=${playerView.isAttachedToWindow}"
                )
            }
            Log.d(tag, "LIVE_REBIND_SHARED_PLAYER_REBOUND reason=$reason")
        }.onFailure {
            Log.e(tag, "LIVE_REBIND_FAIL reason=$reason exception=${it.message}", it)
        }
    }

    private fun bootstrapClient() {
        val base = prefs.baseUrl.trim()
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        // A client is built only when the trimmed base URL, username and password are all
        // non-blank; otherwise it stays null.
        xtreamClient = if (base.isBlank() || user.isBlank() || pass.isBlank()) {
            null
        } else {
            XtreamClient(base, user, pass)
        }
    }

    private fun setupAdapters() {
        // Positions are clamped to at least 0, so RecyclerView.NO_POSITION (-1) becomes the first
        // row. On enter, a category whose name starts with "★" switches to the "Recently Watched"
        // mode. Focus then moves to channel row 0.
        tabAdapter = FireLiveTabsAdapter(
            onFocused = { _, position ->
                focusedCategoryIndex = position.coerceAtLeast(0)
                logFocusTransition(currentFocusPanel, currentFocusIndex, "LIVE_CATEGORIES", focusedCategoryIndex)
                currentFocusPanel = "LIVE_CATEGORIES"
                currentFocusIndex = focusedCategoryIndex
                updateFocusQaOverlay()
                val layoutManager = tabsRecycler.layoutManager as? LinearLayoutManager
                layoutManager?.scrollToPositionWithOffset(focusedCategoryIndex, 0)
            },
            onEnter = { category, position ->
                focusedCategoryIndex = position.coerceAtLeast(0)
                val allChannels = category.name.startsWith("★")
                lastAllChannelsMode = allChannels
                currentTabMode = if (allChannels) "Recently Watched" else "Channels"
                channelsRecycler.scrollToPosition(0)
                focusedChannelIndex = 0
                logFocusTransition(currentFocusPanel, currentFocusIndex, "LIVE_CHANNELS", focusedChannelIndex)
                currentFocusPanel = "LIVE_CHANNELS"
                currentFocusIndex = focusedChannelIndex
                updateFocusQaOverlay()
                (channelsRecycler.layoutManager as? LinearLayoutManager)
                    ?.scrollToPositionWithOffset(0, 0)
                channelsRecycler.post {
                    // Row 0 may not be laid out yet after the scroll; with no holder, for example
                    // on an empty list, focus goes to the recycler itself.
                    val holder = channelsRecycler.findViewHolderForAdapterPosition(0)
                    val targetView = holder?.itemView ?: channelsRecycler
                    targetView.requestFocus()
                }
            }
        )

        // When a row gets focus it is brought to the front, so it draws above its neighbours.
        channelAdapter = FireLiveChannelsAdapter(
            onSingle = { channel -> playInPreview(channel) },
            onDouble = { channel, position ->
                focusedChannelIndex = position.coerceAtLeast(0)
                logFocusTransition(currentFocusPanel, currentFocusIndex, "LIVE_CHANNELS", focusedChannelIndex)
                currentFocusPanel = "LIVE_CHANNELS"
                currentFocusIndex = focusedChannelIndex
                updateFocusQaOverlay()
                openFullscreenFromSelection(channel)
            },
            onFocused = { channel, position ->
                focusedChannelIndex = position.coerceAtLeast(0)
                logFocusTransition(currentFocusPanel, currentFocusIndex, "LIVE_CHANNELS", focusedChannelIndex)
                currentFocusPanel = "LIVE_CHANNELS"
                currentFocusIndex = focusedChannelIndex
                updateFocusQaOverlay()
                channelsRecycler.findViewHolderForAdapterPosition(position)?.itemView?.bringToFront()
            },
            onFavoriteToggle = { channel, position ->
                recentStore.toggleFavorite(channel)
                prefs.setLastLiveIndex(position.coerceAtLeast(0))
            },
            onFavoritesEmpty = {
                Toast.makeText(requireContext(), "No favorites yet", Toast.LENGTH_SHORT).show()
            }
        )

        tabsRecycler.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        tabsRecycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        tabsRecycler.itemAnimator = null
        tabsRecycler.layoutAnimation = null
        // Up and left point back to this list, so focus stays in the tabs at those edges; right
        // leads to the channels.
        tabsRecycler.nextFocusUpId = tabsRecycler.id
        tabsRecycler.nextFocusLeftId = tabsRecycler.id
        tabsRecycler.nextFocusRightId = channelsRecycler.id
        tabsRecycler.adapter = tabAdapter
        tabsRecycler.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    channelsRecycler.requestFocus()
                    true
                }
                else -> false
            }
        }

        channelsRecycler.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        channelsRecycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        channelsRecycler.itemAnimator = null
        channelsRecycler.layoutAnimation = null
        // Up and right point back to the channel list, so focus cannot leave it that way; left
        // returns to the tabs.
        channelsRecycler.nextFocusUpId = channelsRecycler.id
        channelsRecycler.nextFocusLeftId = tabsRecycler.id
        channelsRecycler.nextFocusRightId = channelsRecycler.id
        channelsRecycler.adapter = channelAdapter
        channelsRecycler.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    tabsRecycler.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_BUTTON_SELECT -> {
                    val index = focusedChannelIndex
                    // getOrNull keeps a stale focus index past the end of the list from throwing;
                    // the key is then not consumed.
                    val channel = channelAdapter.currentList.getOrNull(index)
                    if (channel == null) false
                    else {
                        val favoritesCategory = tabAdapter.currentList.firstOrNull { it.name == "★ Favorites" }
                        // In the Favorites tab, select always removes the channel instead of
                        // toggling it, and the key is consumed here.
                        if (currentTabMode == "Favorites" && favoritesCategory != null) {
                            recentStore.removeFavorite(channel)
                            recentStore.setLastChannel(channel)
                            // map builds a new list, so submitList gets a list instance different
                            // from the one the adapter may already hold.
                            channelAdapter.submitList(recentStore.getFavorites().map { it })
                            // With no favorites left the channel list has no row to focus, so
                            // focus goes to the first category tab once the tabs have been laid
                            // out.
                            if (channelAdapter.itemCount == 0) {
                                tabsRecycler.post {
                                    (tabsRecycler.layoutManager as? LinearLayoutManager)
                                        ?.scrollToPositionWithOffset(0, 0)
                                    tabsRecycler.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                                }
                            } else {
                                // Removing a favorite shrinks the list, so a focus on the old last
                                // row moves to the new last row. With 5 favorites and index 4
                                // focused, 4 remain and focus goes to 3; index 2 stays at 2.
                                val next = if (index >= channelAdapter.itemCount) {
                                    channelAdapter.itemCount - 1
                                } else {
                                    index
                                }
                                focusedChannelIndex = next.coerceAtLeast(0)
                                // Posted so the scroll and focus run after a layout pass;
                                // findViewHolderForAdapterPosition returns null for rows not yet
                                // laid out, and then the focus request does nothing.
                                channelsRecycler.post {
                                    channelsRecycler.scrollToPosition(next)
                                    (channelsRecycler.layoutManager as? LinearLayoutManager)
                                        ?.scrollToPositionWithOffset(next, 0)
                                    channelsRecycler.findViewHolderForAdapterPosition(next)?.itemView?.requestFocus()
                                }
                            }
                            Toast.makeText(requireContext(), "Favorite removed", Toast.LENGTH_SHORT).show()
                            return@setOnKeyListener true
                        }

                        val nowFavorite = recentStore.toggleFavorite(channel)
                        favoritesCategory?.let {
                            // Selects the Favorites tab when the channel was just added, or when
                            // its category or name marks it as a favorite, even if this toggle
                            // removed it.
                            if (nowFavorite ||
                                channel.categoryName.contains("favorite", ignoreCase = true) ||
                                channel.name.contains("★") || channel.name.contains("☆")
                            ) {
                                recentStore.setLastChannel(channel)
                                val tabIndex = tabAdapter.currentList.indexOfFirst { category -> category.name == "★ Favorites" }
                                if (tabIndex >= 0) {
                                    tabAdapter.setSelectedIndex(tabIndex)
                                    tabsRecycler.scrollToPosition(tabIndex)
                                }
                            }
                        }
                        Toast.makeText(requireContext(), if (nowFavorite) "Added to favorites" else "Removed from favorites", Toast.LENGTH_SHORT).show()
                        true
                    }
                }
                KeyEvent.KEYCODE_MENU -> {
                    val channel = channelAdapter.currentList.getOrNull(focusedChannelIndex)
                    // Returning false in the Favorites tab or with no channel lets the key pass on
                    // to other handlers.
                    if (channel == null || currentTabMode == "Favorites") false
                    else {
                        val nowFavorite = recentStore.toggleFavorite(channel)
                        Toast.makeText(requireContext(), if (nowFavorite) "Added to favorites" else "Removed from favorites", Toast.LENGTH_SHORT).show()
                        true
                    }
                }
                else -> false
            }
        }

        playerView.useController = false
        playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    openFullscreenFromSelection()
                    true
                }
                KeyEvent.KEYCODE_BUTTON_START -> {
                    openFullscreenFromSelection()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    channelsRecycler.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    playerView.showController()
                    true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    LivePlaybackManager.togglePlayPause()
                    true
                }
                KeyEvent.KEYCODE_VOLUME_MUTE -> {
                    LivePlaybackManager.toggleToHomeMute()
                    true
                }
                else -> false
            }
        }
    }
}
