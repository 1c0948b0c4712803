package com.obrivio.tv.ui.fire

import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.ui.LivePlaybackManager

class FireLiveFragment : Fragment() {

    private val tag: String
    lateinit var prefs: AppPreferences
    private val sysFavoritesId: String
    private val sysLocalId: String
    private val categories = mutableListOf<XtreamCategory>()
    private val channelsByCategory = linkedMapOf<String, List<XtreamChannel>>()
    private var activeCategoryId: String? = null
    private var activeChannels: List<XtreamChannel> = emptyList()

    private var focusedCategoryIndex = 0
    private var focusedChannelIndex = 0
    private var pendingRestoreCategoryId: String? = null
    private var pendingRestoreChannelId: String? = null
    private var pendingRestoreChannelIndex: Int? = null
    private var selectedChannel: XtreamChannel? = null
    private var localOrRegionalChannelIds: Set<String> = emptySet()

    private lateinit var tabAdapter: FireLiveTabsAdapter
    private lateinit var nowNext: TextView
    private lateinit var description: TextView

    private lateinit var progress: ProgressBar

    /**
     * Applies a freshly loaded live snapshot: rebuilds the category and channel lists, works out
     * which category and channel to restore or focus, and updates the tabs and the info text.
     */
    private fun applyLiveDataSnapshot(
        providerCategories: List<XtreamCategory>,
        grouped: Map<String, List<XtreamChannel>>,
        firstChannel: XtreamChannel?,
        allowFocus: Boolean
    ) {
        Log.i(tag, "live_loaded categories=${providerCategories.size} groups=${grouped.size} first=${firstChannel?.id.orEmpty()}")

        // A channel listed under several groups is kept once, at its first occurrence; the dataset
        // positions are indices into this de-duplicated list.
        val allChannels = grouped.values.flatten().distinctBy { it.id }
        localOrRegionalChannelIds = buildLocalOrRegionalIds(providerCategories, allChannels)

        // The two system tabs always come first, at indices 0 and 1, so categories is never empty
        // below and categories.first() cannot throw.
        categories.clear()
        categories.add(XtreamCategory(sysFavoritesId, "Favorites"))
        categories.add(XtreamCategory(sysLocalId, "Local Channels"))
        categories += providerCategories

        channelsByCategory.clear()
        channelsByCategory.putAll(grouped)

        LivePlaybackManager.setLiveDataset(
            categories = categories.map { LivePlaybackManager.LiveCategoryRef(it.id, it.name) },
            channels = allChannels.mapIndexed { index, ch ->
                LivePlaybackManager.LiveChannelRef(
                    id = ch.id,
                    name = ch.name,
                    categoryId = ch.categoryId,
                    streamUrl = buildStreamUrl(ch),
                    position = index
                )
            }
        )

        tabAdapter.submitList(categories.toList())

        if (categories.isNotEmpty()) {
            // A non-blank pending restore id takes precedence over the saved last channel; blank
            // ids count as absent.
            val preferredId = pendingRestoreChannelId?.takeIf { it.isNotBlank() } ?: prefs.lastChannelId.trim()
            val preferredChannel = preferredId.takeIf { it.isNotBlank() }?.let { id -> allChannels.firstOrNull { it.id == id } }

            // Precedence: a pending category that still exists, then Favorites, Local or the
            // preferred channel's own category, then the first category with channels in grouped,
            // then any system tab.
            val resolvedCategoryId = pendingRestoreCategoryId
                ?.takeIf { req -> req.isNotBlank() && categories.any { it.id == req } }
                ?: run {
                    if (preferredChannel != null && prefs.isChannelFavorite(preferredChannel.id) && categories.any { it.id == sysFavoritesId }) sysFavoritesId
                    else if (preferredChannel != null && localOrRegionalChannelIds.contains(preferredChannel.id) && categories.any { it.id == sysLocalId }) sysLocalId
                    else if (preferredChannel != null && categories.any { it.id == preferredChannel.categoryId }) preferredChannel.categoryId
                    else null
                }
                ?: categories.firstOrNull { grouped[it.id].orEmpty().isNotEmpty() }?.id
                ?: categories.firstOrNull { it.id == sysFavoritesId || it.id == sysLocalId || grouped[it.id].orEmpty().isNotEmpty() }?.id
                ?: categories.first().id
            activeCategoryId = resolvedCategoryId
            focusedCategoryIndex = categories.indexOfFirst { it.id == resolvedCategoryId }.coerceAtLeast(0)
            tabAdapter.setSelectedId(resolvedCategoryId)
            // The channel focus is left alone here because it is set later from the restored
            // channel or index.
            updateChannelsForCategory(resolvedCategoryId, focusFirstChannel = false)
        }

        // These use the same precedence as above, but they are also needed when no category block
        // ran.
        val preferredId = pendingRestoreChannelId?.takeIf { it.isNotBlank() } ?: prefs.lastChannelId.trim()
        val preferredChannel = preferredId.takeIf { it.isNotBlank() }?.let { id -> allChannels.firstOrNull { it.id == id } }

        val initial = preferredChannel ?: firstChannel
        Log.i(tag, "LIVE_RESUME preferredId=$preferredId found=${preferredChannel != null} initial=${initial?.name.orEmpty()} allChannels=${allChannels.size} lastCategoryId=${prefs.lastLiveCategoryId}")
        if (initial == null) {
            nowNext.text = "No channels"
            description.text = "No live channels returned from provider."
            progress.progress = 0
            // Pending restore values are cleared only when focus is applied, so a snapshot applied
            // without focus leaves them for a later call.
            if (allowFocus) {
                focusCategoriesSafely(focusedCategoryIndex)
                pendingRestoreCategoryId = null
                pendingRestoreChannelId = null
                pendingRestoreChannelIndex = null
            }
            return
        }

        selectedChannel = initial
        // The initial channel may come from firstChannel and lie outside the chosen category, so
        // the tab moves to one that lists it. If none matches, the current tab stays.
        if (activeChannels.none { it.id == initial.id }) {
            val categoryIdForChannel = pendingRestoreCategoryId
                ?.takeIf { it.isNotBlank() && categories.any { cat -> cat.id == it } }
                ?: run {
                    if (prefs.isChannelFavorite(initial.id) && categories.any { it.id == sysFavoritesId }) sysFavoritesId
                    else if (localOrRegionalChannelIds.contains(initial.id) && categories.any { it.id == sysLocalId }) sysLocalId
                    else if (categories.any { it.id == initial.categoryId }) initial.categoryId
                    else null
                }
            if (categoryIdForChannel != null) {
                activeCategoryId = categoryIdForChannel
                focusedCategoryIndex = categories.indexOfFirst { it.id == categoryIdForChannel }.coerceAtLeast(0)
                tabAdapter.setSelectedId(categoryIdForChannel)
                updateChannelsForCategory(categoryIdForChannel, focusFirstChannel = false)
            }
        }

        // The channel is matched by id, else by the pending index clamped to the list, else 0. For
        // example, a pending index of 12 with 5 channels gives 4.
        val channelIndex = activeChannels.indexOfFirst { it.id == initial.id }.takeIf { it >= 0 }
            ?: pendingRestoreChannelIndex?.takeIf { activeChannels.isNotEmpty() }?.coerceIn(0, activeChannels.lastIndex)
            ?: 0
        focusedChannelIndex = channelIndex
        tunePreview(initial, channelIndex, enforceDebounce = false)

        if (allowFocus) {
            focusChannelAt(channelIndex)
            pendingRestoreCategoryId = null
            pendingRestoreChannelId = null
            pendingRestoreChannelIndex = null
        }
    }
}
