package com.obrivio.tv.ui.fire

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.LiveFavoritesCache
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel

class FireLiveFragment : Fragment() {

    companion object {
        const val PANEL_CHANNELS = "LIVE_CHANNELS"
        private const val LOADING_MESSAGE_DEFAULT = "HudsonTV loading channels..."
    }

    private val tag = "FireLiveFragment"

    private lateinit var progress: ProgressBar
    private lateinit var nowNext: TextView
    private lateinit var description: TextView
    private lateinit var loadingOverlay: View
    private lateinit var loadingText: TextView
    private lateinit var listsSection: LinearLayout
    private lateinit var channelsRecycler: RecyclerView
    private lateinit var categories: List<XtreamCategory>

    private lateinit var channelsByCategory: LinkedHashMap<String, List<XtreamChannel>>
    private var activeCategoryId: String? = null

    private var focusedChannelIndex: Int = 0

    private lateinit var sysFavoritesId: String
    private lateinit var sysLocalId: String

    private lateinit var activeChannels: List<XtreamChannel>

    private var selectedChannel: XtreamChannel? = null

    private val lastChannelIdByCategoryId = LinkedHashMap<String, String>()
    private var pendingRestoreChannelId: String? = null
    private var pendingRestoreChannelIndex: Int? = null
    private var suppressTuneOnNextChannelFocus = false
    private lateinit var currentFocusPanel: String
    private var currentFocusIndex: Int = 0
    private var pendingRestoreCategoryId: String? = null
    // Favorites list kept while the favorites category stays active.
    private var favoritesSnapshotForActiveCategory: List<XtreamChannel>? = null

    private lateinit var prefs: AppPreferences
    private lateinit var localOrRegionalChannelIds: Set<String>

    private lateinit var stateNames: Map<String, String>
    private lateinit var stateAbbreviations: Map<String, String>

    private lateinit var tabAdapter: FireLiveTabsAdapter
    private lateinit var channelAdapter: FireLiveChannelsAdapter

    private fun updateChannelsForCategory(categoryId: String, focusFirstChannel: Boolean) {
        // A channel can sit in several categories; the union keeps only the first occurrence of
        // each id, so favorites and local lists show no duplicates.
        val allLoadedChannels = channelsByCategory.values.flatten().distinctBy { it.id }
        activeChannels = when (categoryId) {
            sysFavoritesId -> {
                // Re-selecting favorites while it is already active reuses the earlier list
                // instead of re-reading the favorite ids from prefs.
                if (activeCategoryId == sysFavoritesId && favoritesSnapshotForActiveCategory != null) {
                    favoritesSnapshotForActiveCategory.orEmpty()
                } else {
                    buildFavoriteChannels(allLoadedChannels).also { snapshot ->
                        favoritesSnapshotForActiveCategory = snapshot
                    }
                }
            }
            sysLocalId -> buildLocalChannels(allLoadedChannels)
            else -> {
                favoritesSnapshotForActiveCategory = null
                channelsByCategory[categoryId].orEmpty()
            }
        }
        val categoryName = categories.firstOrNull { it.id == categoryId }?.name.orEmpty()
        Log.d(tag, "FIRE_LIVE_CATEGORY_SELECTED id=$categoryId name=$categoryName filteredCount=${activeChannels.size}")
        Log.d(tag, "live_category_dataset categories=${categories.size} adapterCount=${tabAdapter.itemCount}")
        // A copy is submitted, so the adapter never holds the same list instance as
        // activeChannels.
        channelAdapter.submitList(activeChannels.toList())

        if (activeChannels.isNotEmpty()) {
            val resolvedRestoreId = pendingRestoreChannelId?.takeIf { it.isNotBlank() }
            val desiredIndex = pendingRestoreChannelIndex?.coerceAtLeast(0)
                ?: prefs.lastLiveIndex.takeIf { it >= 0 }
            val desiredChannelId = resolvedRestoreId
                ?: lastChannelIdByCategoryId[categoryId]
                ?: selectedChannel?.id
                ?: prefs.lastChannelId.trim().takeIf { it.isNotBlank() }
            // Lookup order: a channel id found in this list, then a saved index, then the first
            // channel with a valid stream URL, then 0. A restore id missing from this category
            // falls through to the index.
            val targetIndex = desiredChannelId
                ?.let { id -> activeChannels.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
                ?: desiredIndex
                ?: activeChannels.indexOfFirst { isValidStreamUrl(buildStreamUrl(it)) }.takeIf { it >= 0 }
                ?: 0
            // Saved indexes can come from a longer list; for example, index 12 on a five-channel
            // list becomes 4.
            val safeIndex = targetIndex.coerceIn(0, activeChannels.lastIndex)
            focusedChannelIndex = safeIndex
            selectedChannel = activeChannels.getOrNull(safeIndex)
            // When a restore id was requested but not found, the per-category memory and prefs
            // keep their old ids, and the pending restore fields stay set for a later call.
            val targetMatchedIntent = resolvedRestoreId == null || selectedChannel?.id == resolvedRestoreId
            if (targetMatchedIntent) {
                selectedChannel?.id?.takeIf { it.isNotBlank() }?.let { lastChannelIdByCategoryId[categoryId] = it }
                selectedChannel?.id?.takeIf { it.isNotBlank() }?.let { prefs.lastChannelId = it }
            }
            prefs.lastLiveIndex = safeIndex
            if (focusFirstChannel) {
                setLoadingState(true, "HudsonTV loading channels...")
                // Raised before focusChannelAt, so the flag is already set when that focus lands.
                suppressTuneOnNextChannelFocus = true
                logFocusTransition(
                    fromPanel = currentFocusPanel,
                    fromIndex = currentFocusIndex,
                    toPanel = PANEL_CHANNELS,
                    toIndex = safeIndex
                )
                currentFocusPanel = PANEL_CHANNELS
                currentFocusIndex = safeIndex
                updateFocusQaOverlay()
                focusChannelAt(safeIndex)
                // The overlay clears 180 ms after focus is requested.
                channelsRecycler.postDelayed({ setLoadingState(false) }, 180)
                // Once the requested target is applied, the one-shot restore request is cleared.
                if (targetMatchedIntent) {
                    pendingRestoreCategoryId = null
                    pendingRestoreChannelId = null
                    pendingRestoreChannelIndex = null
                }
            }
        } else {
            nowNext.text = "No channels"
            description.text = "No channels in this category."
            progress.progress = 0
            setLoadingState(false)
        }
    }

    private fun setLoadingState(show: Boolean, message: String = LOADING_MESSAGE_DEFAULT) {
        // This can run before the views are bound. Only the overlay is checked, so the text and
        // list views are assumed to be bound with it.
        if (!::loadingOverlay.isInitialized) return
        loadingText.text = message
        loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE
        // Dim the lists while the overlay is shown.
        listsSection.alpha = if (show) 0.55f else 1f
    }

    private fun buildFavoriteChannels(source: List<XtreamChannel>): List<XtreamChannel> {
        // With nothing loaded yet, the cached favorites stand in.
        if (source.isEmpty()) return LiveFavoritesCache.get().orEmpty()
        val favIds = prefs.channelFavoriteIds.toSet()
        if (favIds.isEmpty()) return emptyList()
        return source.filter { it.id in favIds }
    }

    private fun buildLocalChannels(source: List<XtreamChannel>): List<XtreamChannel> {
        if (source.isEmpty()) return emptyList()
        return source.filter { it.id in localOrRegionalChannelIds }
    }

    private fun buildLocalOrRegionalIds(providerCategories: List<XtreamCategory>, allChannels: List<XtreamChannel>): Set<String> {
        if (allChannels.isEmpty()) return emptySet()
        val userStateTokens = buildStateTokens(prefs.userState)
        val userZipTokens = buildZipTokens(prefs.userZip)
        val categoryNameById = linkedMapOf<String, String>()
        providerCategories.forEach { category ->
            categoryNameById[category.id] = category.name.lowercase()
        }
        val localCategoryIds = categoryNameById
            .filterValues {
                it.contains("local") || it.contains("regional") || it.contains("broadcast")
            }
            .keys

        // Name and category are joined with a space, so a category starting with "abc" matches "
        // abc", while a channel name that starts with "abc" does not match on the name alone. " cw
        // " also needs a trailing space.
        return allChannels.filter { channel ->
            val name = channel.name.lowercase()
            val categoryName = categoryNameById[channel.categoryId].orEmpty()
            val text = "$name $categoryName"
            channel.categoryId in localCategoryIds ||
                text.contains(" local ") ||
                text.contains(" regional ") ||
                text.contains(" broadcast ") ||
                text.contains(" abc") ||
                text.contains(" cbs") ||
                text.contains(" nbc") ||
                text.contains(" fox") ||
                text.contains(" pbs") ||
                text.contains(" cw ") ||
                text.contains(" univision") ||
                text.contains(" telemundo") ||
                userStateTokens.any { token -> text.contains(token) } ||
                userZipTokens.any { token -> text.contains(token) }
        }.map { it.id }.toSet()
    }

    private fun buildStateTokens(rawState: String): Set<String> {
        val value = rawState.trim().lowercase()
        if (value.isBlank()) return emptySet()
        val fullName = stateNames[value] ?: value
        // Unknown input falls back to its first two letters.
        val abbr = stateAbbreviations[value] ?: stateAbbreviations[fullName] ?: value.take(2)
        // Tokens shorter than two characters are dropped, so a one-letter entry adds nothing.
        return listOf(value, fullName, abbr.lowercase()).filter { it.length >= 2 }.toSet()
    }

}
