package com.obrivio.tv.ui.fire

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FireLiveFragment : Fragment() {

    private val tag = "FireLive"

    lateinit var prefs: AppPreferences

    private lateinit var progress: ProgressBar
    private lateinit var nowNext: TextView
    private lateinit var description: TextView
    private lateinit var tabAdapter: FireLiveTabsAdapter
    private lateinit var channelAdapter: FireLiveChannelsAdapter
    private lateinit var densityManager: FireDensityManager

    private var activeScope: CoroutineScope? = null
    private var xtreamClient: XtreamClient? = null

    private var activeCategoryId: String? = null
    private var activeChannels: List<XtreamChannel> = emptyList()
    private var favoritesSnapshotForActiveCategory: List<XtreamChannel>? = null
    private var selectedChannel: XtreamChannel? = null
    private var focusedCategoryIndex: Int = 0
    private var focusedChannelIndex: Int = 0
    private var currentFocusPanel: String? = null
    private var currentFocusIndex: Int = 0
    private var suppressTuneOnNextChannelFocus: Boolean = false
    private var isFullscreen: Boolean = false
    private val sysFavoritesId = "sys_favorites"

    private val longPressHandler = Handler(Looper.getMainLooper())
    private var longPressRunnable: Runnable? = null
    private val LONG_PRESS_MS = 500L


      private fun onCategoryFocused(category: XtreamCategory, position: Int) {
        // Negative positions are clamped to 0 so later focus calls get a valid index.
        focusedCategoryIndex = position.coerceAtLeast(0)
        logFocusTransition(currentFocusPanel, currentFocusIndex, "LIVE_CATEGORIES", focusedCategoryIndex)
        currentFocusPanel = "LIVE_CATEGORIES"
        currentFocusIndex = focusedCategoryIndex
        updateFocusQaOverlay()
        // Re-focusing the active category only returns focus to the last channel, without
        // reloading its list.
        if (activeCategoryId == category.id) {
            focusChannelAt(focusedChannelIndex.coerceAtLeast(0))
            return
        }
        // Reaching here means the category differs from the active one, so both branches clear the
        // favourites snapshot.
        if (category.id != sysFavoritesId) {
            favoritesSnapshotForActiveCategory = null
        } else if (category.id == sysFavoritesId && activeCategoryId != sysFavoritesId) {
            favoritesSnapshotForActiveCategory = null
        }
        activeCategoryId = category.id
        tabAdapter.setSelectedId(category.id)
        updateChannelsForCategory(category.id, focusFirstChannel = true)
    }

    private fun isChannelFavorite(channel: XtreamChannel): Boolean = prefs.isChannelFavorite(channel.id)

    private fun onChannelFocused(channel: XtreamChannel, position: Int) {
        logFocusTransition(currentFocusPanel, currentFocusIndex, "LIVE_CHANNELS", position)
        currentFocusPanel = "LIVE_CHANNELS"
        currentFocusIndex = position
        updateFocusQaOverlay()
        focusedChannelIndex = position
        selectedChannel = channel
        // One-shot flag: only the first channel focus after it is set skips tuning, and the flag
        // is then cleared.
        if (suppressTuneOnNextChannelFocus) {
            suppressTuneOnNextChannelFocus = false
            Log.d(tag, "FIRE_LIVE_PREVIEW_HOLD category_switch channelId=${channel.id}")
        } else {
            scheduleTune(channel, position)
        }
    }

    private fun onChannelActivated(channel: XtreamChannel, position: Int) {
        focusedChannelIndex = position
        selectedChannel = channel
        // Explicit activation tunes at once, without the debounce used for focus changes.
        tunePreview(channel, position, enforceDebounce = false)
        enterFullscreenMode(channel, position)
    }

    private fun onChannelFavoriteToggled(channel: XtreamChannel, position: Int) {
        val added = prefs.toggleChannelFavorite(channel.id)
        Toast.makeText(requireContext(), if (added) "Added to Favorites" else "Removed from Favorites", Toast.LENGTH_SHORT).show()
        selectedChannel = channel
        focusedChannelIndex = position
        if (activeCategoryId == sysFavoritesId) {
            // Removing drops the channel from the shown favourites at once; adding keeps the
            // current list unchanged.
            val updated = if (added) activeChannels.toList() else activeChannels.filterNot { it.id == channel.id }
            favoritesSnapshotForActiveCategory = updated
            updateChannelsForCategory(sysFavoritesId, focusFirstChannel = false)
            if (activeChannels.isNotEmpty()) {
                // Clamp after removal, e.g. removing the last of 5 items at position 4 leaves 4
                // items and focus moves to index 3.
                focusedChannelIndex = position.coerceIn(0, activeChannels.lastIndex)
                focusChannelAt(focusedChannelIndex)
            } else {
                // With no favourites left there is no channel to focus, so focus returns to the
                // category list.
                focusCategoriesSafely(focusedCategoryIndex)
            }
        } else {
            channelAdapter.notifyItemChanged(position)
            updateChannelsForCategory(activeCategoryId, focusFirstChannel = false)
            // lastIndex is -1 for an empty list, and coerceIn(0, -1) would throw, so the upper
            // bound is raised to 0.
            focusChannelAt(position.coerceIn(0, activeChannels.lastIndex.coerceAtLeast(0)))
        }
    }

    private fun onChannelsBackToCategories() {
        Log.d(tag, "FIRE_LIVE_FOCUS channels->cat")
        focusCategoriesSafely(focusedCategoryIndex)
    }

    private fun onCategoryKey(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            Log.d(tag, "FIRE_LIVE_FOCUS cat->channels")
            logFocusTransition(currentFocusPanel, currentFocusIndex, "LIVE_CHANNELS", focusedChannelIndex.coerceAtLeast(0))
            currentFocusPanel = "LIVE_CHANNELS"
            currentFocusIndex = focusedChannelIndex.coerceAtLeast(0)
            updateFocusQaOverlay()
            focusChannelAt(focusedChannelIndex.coerceAtLeast(0))
            return true
        }
        // LEFT is consumed so focus cannot leave the category list on that side.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return true
        return false
    }

    private fun onOkKey(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            when (event.action) {
                // Only the first DOWN starts the timer, so a held key does not restart it; an UP
                // within 500 ms cancels the quick menu.
                KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                    longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                    longPressRunnable = Runnable { showLiveQuickMenu() }
                    longPressHandler.postDelayed(longPressRunnable!!, LONG_PRESS_MS)
                }
                KeyEvent.ACTION_UP -> {
                    longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                    longPressRunnable = null
                }
            }
        }
        // Returning false leaves the normal click handling in place alongside the long-press
        // timer.
        return false // Let recycler handle click
    }

    private fun onChannelKey(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                    longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                    longPressRunnable = Runnable { showLiveQuickMenu() }
                    longPressHandler.postDelayed(longPressRunnable!!, LONG_PRESS_MS)
                }
                KeyEvent.ACTION_UP -> {
                    longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                    longPressRunnable = null
                }
            }
        }

        // The playback keys below apply only in fullscreen; otherwise the list handles the keys.
        if (!isFullscreen) return false
        if (event.action != KeyEvent.ACTION_DOWN) return false

        val isOkKey = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
        when {
            // Repeats are ignored so holding OK does not toggle pause and play repeatedly.
            isOkKey && event.repeatCount == 0 -> {
                togglePausePlay()
                return true
            }
            // 166 and 167 are Android's channel up and down key codes, handled like DPAD up and
            // down.
            keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == 166 -> {
                zapRelative(-1)
                return true
            }
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == 167 -> {
                zapRelative(1)
                return true
            }
            keyCode == KeyEvent.KEYCODE_MEDIA_RECORD -> {
                toggleRecord()
                return true
            }
            keyCode == KeyEvent.KEYCODE_BACK -> {
                exitFullscreenMode()
                return true
            }
        }
        return false
    }

    private fun applyDensity() {
        val density = densityManager.currentConfig(prefs.fireUiScale)
        tabAdapter.setDensity(density)
        channelAdapter.setDensity(density)
    }

    private fun loadLiveData() {
        setLoadingState(true, "HudsonTV loading channels...")
        val scope = activeScope ?: return
        // The cached guide is launched before the credential check, so a saved guide can still
        // fill the screen when the provider client is missing.
        scope.launch {
            val cached = withContext(Dispatchers.IO) { loadCachedGuide(requireContext()) }
            if (cached != null && cached.categories.isNotEmpty() && cached.channels.isNotEmpty()) {
                // Insertion order keeps the cached category order, and categories with no channels
                // are left out.
                val grouped = linkedMapOf<String, List<XtreamChannel>>()
                cached.categories.forEach { category ->
                    val items = cached.channels.filter { it.categoryId == category.id }
                    if (items.isNotEmpty()) grouped[category.id] = items
                }
                if (grouped.isNotEmpty()) {
                    applyLiveDataSnapshot(
                        providerCategories = cached.categories,
                        grouped = grouped,
                        firstChannel = cached.channels.firstOrNull(),
                        allowFocus = true
                    )
                }
            }
        }

        val client = xtreamClient
        if (client == null) {
            Log.w(tag, "load_live_data skipped: missing provider creds")
            nowNext.text = "Provider issue"
            description.text = "Missing provider credentials."
            progress.progress = 0
            setLoadingState(false)
            return
        }
        scope.launch {
            val loadResult = withContext(Dispatchers.IO) { loadProviderData(client) }
            val cachedEntry = loadResult.second.values.flatten()
            // Warming runs in its own child coroutine, so the snapshot is applied without waiting
            // for it, and it is skipped when no category has channels.
            if (cachedEntry.isNotEmpty()) {
                launch(Dispatchers.IO) { warmChannelCache(loadResult, requireContext()) }
            }
            // Read after the provider load returns, so once a channel is selected (for example
            // from the cached snapshot) fresh data does not move focus.
            val allowFocus = selectedChannel == null
            applyLiveDataSnapshot(
                providerCategories = loadResult.first,
                grouped = loadResult.second,
                firstChannel = loadResult.third,
                allowFocus = allowFocus
            )
            setLoadingState(false)
        }
    }

}
