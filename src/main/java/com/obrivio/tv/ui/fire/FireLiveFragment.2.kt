package com.obrivio.tv.ui.fire

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.ui.LivePlaybackManager
import org.json.JSONObject

class FireLiveFragment : Fragment() {
    private val tag = "FireLocalPlayer"

    private lateinit var prefs: AppPreferences

    private lateinit var tabAdapter: FireLiveTabsAdapter
    private lateinit var channelsRecycler: RecyclerView

    private var isFullscreen: Boolean = false

    private var selectedChannel: XtreamChannel? = null

    private val categories: List<XtreamCategory> = emptyList()
    private val channelsByCategory: LinkedHashMap<String, List<XtreamChannel>> = LinkedHashMap()

    private val sysFavoritesId = "sys:favorites"
    private var activeCategoryId: String = ""
    private var activeChannels: List<XtreamChannel> = emptyList()

    private val lastChannelIdByCategoryId: LinkedHashMap<String, String> = LinkedHashMap()

    private var pendingRestoreChannelId: String? = null
    private var pendingRestoreCategoryId: String? = null
    private var pendingRestoreChannelIndex: Int? = null

    private var suppressTuneOnNextChannelFocus: Boolean = false

    private var focusedCategoryIndex: Int = 0
    private var focusedChannelIndex: Int = 0

    fun requestInitialFocusFromHost() {
        // Can be called before the view is set up; it returns quietly until prefs and the tab
        // adapter exist.
        if (!::prefs.isInitialized || !::tabAdapter.isInitialized) return
        Log.i(
            tag,
            "REQUEST_INITIAL_FOCUS activeChannels=${activeChannels.size} " +
                "lastChannelId=${prefs.lastChannelId} " +
                "selectedChannel=${selectedChannel?.name ?: ""}"
        )
        if (activeChannels.isNotEmpty()) {
            // The in-memory selection wins over the saved id. If neither is found, the previous
            // focus index is kept while it is still in range, else 0.
            val selectedId = selectedChannel?.id
                ?: prefs.lastChannelId.trim().takeIf { it.isNotBlank() }
            val channelIndex = selectedId?.let { id ->
                activeChannels.indexOfFirst { it.id == id }
            } ?: -1
            focusedChannelIndex = when {
                channelIndex >= 0 -> channelIndex
                focusedChannelIndex in activeChannels.indices -> focusedChannelIndex
                else -> 0
            }.coerceIn(0, activeChannels.lastIndex)

            activeChannels.getOrNull(focusedChannelIndex)?.let { channel ->
                selectedChannel = channel
                rebindMiniPlayerSurface("spark_initial_focus")
                LivePlaybackManager.unmuteForLive()
                tunePreview(channel, focusedChannelIndex, enforceDebounce = false)
            }
            focusChannelAt(focusedChannelIndex)
            return
        }

        // Favorites are the landing tab only when no last channel is saved and favorites actually
        // hold channels. Otherwise focus goes to the category tabs.
        if (prefs.lastChannelId.trim().isBlank()) {
            val favoritesIndex = categories.indexOfFirst { it.id == sysFavoritesId }
            if (favoritesIndex >= 0) {
                // A channel can sit in several categories, so the list is deduplicated by id
                // before favorites are built from it.
                val allChannels = channelsByCategory.values
                    .flatten()
                    .distinctBy { it.id }
                val favoriteChannels = buildFavoriteChannels(allChannels)
                if (favoriteChannels.isNotEmpty()) {
                    focusedCategoryIndex = favoritesIndex
                    activeCategoryId = sysFavoritesId
                    tabAdapter.setSelectedId(sysFavoritesId)
                    updateChannelsForCategory(sysFavoritesId, focusFirstChannel = true)
                    Log.d(tag, "FIRE_LIVE_INITIAL_FOCUS landing=favorites")
                    return
                }
            }
        }

        // The upper bound is kept at least 0 because coerceIn throws when max < min. With zero
        // tabs the range becomes 0..0 instead.
        focusedCategoryIndex = focusedCategoryIndex.coerceIn(0, (tabAdapter.itemCount - 1).coerceAtLeast(0))
        focusCategoriesSafely(focusedCategoryIndex)
    }

    fun handleReturnFromFullscreen(channelId: String?, categoryId: String?, channelIndex: Int) {
        Log.i(tag, "LIVE_RETURN_FROM_FULLSCREEN channelId=${channelId ?: ""} categoryId=${categoryId ?: ""} index=$channelIndex")
        val normalizedChannelId = channelId?.trim().orEmpty()
        val normalizedCategoryId = categoryId?.trim().orEmpty()
        // Negative indices from callers are treated as 0.
        val safeChannelIndex = channelIndex.coerceAtLeast(0)

        pendingRestoreChannelId = normalizedChannelId.takeIf { it.isNotBlank() }
        pendingRestoreCategoryId = normalizedCategoryId.takeIf { it.isNotBlank() }
        pendingRestoreChannelIndex = safeChannelIndex

        // Category order: an explicit id that matches a tab, then the channel's own category if it
        // matches a tab. If neither matches, it stays blank and the current category is kept.
        val resolvedCategoryId = when {
            normalizedCategoryId.isNotBlank() && categories.any { it.id == normalizedCategoryId } -> normalizedCategoryId
            normalizedChannelId.isNotBlank() -> {
                LivePlaybackManager.findChannelById(normalizedChannelId)
                    ?.categoryId
                    ?.takeIf { categoryIdCandidate ->
                        categories.any { it.id == categoryIdCandidate }
                    }
                    .orEmpty()
            }
            else -> ""
        }

        if (resolvedCategoryId.isNotBlank()) {
            activeCategoryId = resolvedCategoryId
            focusedCategoryIndex = categories.indexOfFirst { it.id == resolvedCategoryId }.coerceAtLeast(0)
            prefs.lastLiveCategoryId = resolvedCategoryId
            if (normalizedChannelId.isNotBlank()) {
                prefs.lastChannelId = normalizedChannelId
                lastChannelIdByCategoryId[resolvedCategoryId] = normalizedChannelId
            }
            tabAdapter.setSelectedId(activeCategoryId)
            // The first channel is not focused here because the restored index is applied below.
            updateChannelsForCategory(activeCategoryId, focusFirstChannel = false)
            Log.i(tag, "LIVE_GUIDE_RESTORE_POSITION categoryId=$activeCategoryId categoryIndex=$focusedCategoryIndex")
        }

        // An empty category has nothing to restore, so this falls back to the initial focus path.
        if (activeChannels.isEmpty()) {
            requestInitialFocusFromHost()
            return
        }

        // A matching channel id wins over the passed index. The index is only a fallback and is
        // clamped below. For example, index 7 with 5 channels gives 4.
        val resolvedChannelIndex = normalizedChannelId
            .takeIf { it.isNotBlank() }
            ?.let { id -> activeChannels.indexOfFirst { channel -> channel.id == id } }
            ?.takeIf { it >= 0 }
            ?: safeChannelIndex

        val restoredChannelIndex = resolvedChannelIndex.coerceIn(0, activeChannels.lastIndex)
        focusedChannelIndex = restoredChannelIndex
        val restoredChannel = activeChannels.getOrNull(restoredChannelIndex)
        selectedChannel = restoredChannel
        restoredChannel?.id?.takeIf { it.isNotBlank() }?.let {
            lastChannelIdByCategoryId[activeCategoryId] = it
        }
        selectedChannel?.id?.takeIf { it.isNotBlank() }?.let { prefs.lastChannelId = it }

        // Prevent focus listener from restarting playback while we only restore guide focus.
        suppressTuneOnNextChannelFocus = true
        // The suppress flag must be set before focusChannelAt, or the focus listener would tune
        // again.
        rebindMiniPlayerSurface("fire_return_from_fullscreen")
        focusChannelAt(restoredChannelIndex)
        // Posted so the lookup runs after the list has laid out; it only logs.
        channelsRecycler.post {
            val targetHolder = channelsRecycler.findViewHolderForAdapterPosition(restoredChannelIndex)
            val focused = targetHolder?.itemView?.hasFocus() == true || channelsRecycler.hasFocus()
            Log.i(
                tag,
                "LIVE_GUIDE_RESTORE_FOCUS channelId=${selectedChannel?.id ?: ""} index=$restoredChannelIndex focused=$focused"
            )
        }
        Log.i(tag, "FIRE_LIVE_RETURN_RESTORE channelId=${selectedChannel?.id ?: ""} categoryId=$activeCategoryId index=$restoredChannelIndex")
    }

    fun handleRemoteLiveCommand(cmd: String, payload: String?) {
        // Commands are trimmed and lowercased, so "live:selectCategory" matches. Unknown commands
        // do nothing.
        when (cmd.trim().lowercase()) {
            "live:open" -> {
                if (activeChannels.isNotEmpty()) {
                    val targetIndex = focusedChannelIndex.coerceIn(0, activeChannels.lastIndex)
                    focusChannelAt(targetIndex)
                } else {
                    updateChannelsForCategory(activeCategoryId, focusFirstChannel = true)
                }
            }
            "live:channel_next", "live:next" -> {
                // In fullscreen this changes the playing channel; otherwise it only moves guide
                // focus.
                if (isFullscreen) zapRelative(+1) else stepGuideChannel(+1)
            }
            "live:channel_previous", "live:previous" -> {
                if (isFullscreen) zapRelative(-1) else stepGuideChannel(-1)
            }
            "live:selectcategory" -> {
                // A null or malformed payload becomes an empty object, so optString gives "" and
                // the command is ignored.
                val json = runCatching { JSONObject(payload.orEmpty()) }.getOrNull() ?: JSONObject()
                val targetCategoryId = json.optString("categoryId").trim()
                if (targetCategoryId.isNotBlank()) {
                    // Category ids with no matching tab are ignored.
                    if (categories.any { it.id == targetCategoryId }) {
                        activeCategoryId = targetCategoryId
                        focusedCategoryIndex = categories.indexOfFirst { it.id == targetCategoryId }.coerceAtLeast(0)
                        tabAdapter.setSelectedId(targetCategoryId)
                        updateChannelsForCategory(targetCategoryId, focusFirstChannel = true)
                    }
                }
            }
            "live:tune" -> {
                val json = runCatching { JSONObject(payload.orEmpty()) }.getOrNull() ?: JSONObject()
                // The channel id is looked up in order: top level, then "data", then "channel".
                val targetChannelId = json.optString("channelId").ifBlank {
                    json.optJSONObject("data")?.optString("channelId").orEmpty().ifBlank {
                        json.optJSONObject("channel")?.optString("id").orEmpty()
                    }
                }.trim()
                val targetCategoryId = json.optString("categoryId").ifBlank {
                    json.optJSONObject("data")?.optString("categoryId").orEmpty().ifBlank {
                        json.optJSONObject("channel")?.optString("categoryId").orEmpty()
                    }
                }.trim()
                // Tuning reuses the fullscreen-return restore, with the saved live index as the
                // fallback position.
                handleReturnFromFullscreen(
                    channelId = targetChannelId,
                    categoryId = targetCategoryId,
                    channelIndex = prefs.lastLiveIndex
                )
            }
        }
    }

}
