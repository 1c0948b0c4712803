package com.obrivio.tv.ui.premium.guide

import android.content.Context
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.ParentalGate
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.data.cleanChannelName
import com.obrivio.tv.guide.TvGuideEpgManager
import com.obrivio.tv.ui.premium.PremiumMiniMenu

class GuideDataSource {

    data class Category(val id: String, val name: String)

    @Volatile private var channels: List<XtreamChannel> = emptyList()
    @Volatile private var cats: List<Category> = emptyList()
    private val byCategory = HashMap<String, List<XtreamChannel>>()

    @Volatile private var favoriteIds: Set<String> = emptySet()
    /** Insertion-ordered id list from prefs — the base for "date added" sort. */
    @Volatile private var favoriteIdsOrdered: List<String> = emptyList()
    val favoritesId: String = "__prem_favorites__"

    /** Provider filter, and the providers present in the catalog as of the last [load]. */
    @Volatile private var providerFilter: String? = null
    @Volatile private var providersPresent: List<String> = emptyList()

    fun providerFilter(): String? = providerFilter

    /**
     * Takes effect on the next load().
     */
    fun setProviderFilter(providerId: String?) {
        providerFilter = providerId
    }

    /** Providers that actually have channels right now. */
    fun availableProviders(context: Context): List<com.obrivio.tv.data.Provider> {
        val present = providersPresent.toHashSet()
        return runCatching {
            com.obrivio.tv.data.ProviderRepository.get(context).list().filter { it.id in present }
        }.getOrElse { emptyList() }
    }

    fun load(context: Context) {
        val ctx = context.applicationContext
        val prefs = AppPreferences.get(ctx)
        // An empty snapshot triggers a load.
        val all = LiveChannelSnapshot.get().ifEmpty { LiveChannelSnapshot.ensureLoaded(ctx) }

        // Drop hidden channels + adult content so they never render.
        val hiddenLiveIds = runCatching { prefs.hiddenLiveChannelIds }.getOrDefault(emptySet())
        val hiddenCatIds = runCatching { prefs.hiddenLiveCategoryIds }.getOrDefault(emptySet())
        // A failed prefs read hides adult content.
        val hideAdult = runCatching { prefs.familyMode || prefs.hideAdultChannels || !prefs.showAdultContent }.getOrDefault(true)
        // Hidden category ids are not applied to channels here; they only drop category rows
        // below.
        val visible = if (hiddenLiveIds.isEmpty() && !hideAdult) all else all.filter { ch ->
            ch.id !in hiddenLiveIds && !(hideAdult && ParentalGate.isAdultTitle(ch.name))
        }
        // Taken before the provider filter, so availableProviders() still lists every provider
        // rather than only the selected one.
        providersPresent = visible.map { it.sourceProviderId }.distinct()
        // Provider-filter scopes the channel set (and so categories + favorites).
        channels = providerFilter?.let { pid -> visible.filter { it.sourceProviderId == pid } } ?: visible

        val favs = runCatching { prefs.channelFavoriteIds }.getOrDefault(emptyList())
        favoriteIdsOrdered = favs       // insertion-ordered
        favoriteIds = favs.toHashSet()  // O(1) isFavorite for every row

        val guideCats = GuideCacheStore(ctx).get()?.categories ?: emptyList()
        val nameById = guideCats.associate { it.id to it.name }
        val presentCats = LinkedHashSet<String>().apply {
            channels.forEach { ch -> if (ch.categoryId.isNotBlank()) add(ch.categoryId) }
        }

        // Favorites first (when any), then user-made folders (folder:<id>, spanning any category),
        // then categories.
        val named = ArrayList<Category>()
        // The Favorites row appears whenever ids are stored, even if none resolve; its rows then
        // come from the cache fallback.
        if (favoriteIds.isNotEmpty()) {
            named.add(Category(favoritesId, "Favorites"))
        }
        val folderRows = LinkedHashMap<String, List<XtreamChannel>>()
        // Folders draw from all visible channels, regardless of the provider filter.
        runCatching {
            // A failure part-way keeps the folders added so far and the rest of load() still runs.
            val folders = com.obrivio.tv.data.LiveFolderStore.getFolders(ctx)
            if (folders.isNotEmpty()) {
                val visibleById = HashMap<String, XtreamChannel>(visible.size * 2).apply {
                    // Both sides are normalized so a folder entry matches however its id was
                    // stored.
                    visible.forEach { put(com.obrivio.tv.data.ContentIdNormalizer.normalize(it.id), it) }
                }
                for (folder in folders) {
                    val rows = folder.channels.mapNotNull { visibleById[com.obrivio.tv.data.ContentIdNormalizer.normalize(it.channelId)] }
                    if (rows.isNotEmpty()) {
                        val catId = "folder:" + folder.id
                        folderRows[catId] = rows
                        named.add(Category(catId, folder.name))
                    }
                }
            }
        }
        // Iterate guideCats in their cached order (not presentCats, which is built from
        // `channels` and follows channel-encounter order). Drop hidden/adult categories.
        guideCats.forEach { c ->
            if (c.id in presentCats) {
                // Removing here leaves only categories missing from the guide cache for the next
                // loop, and keeps a hidden category from being re-added by it.
                presentCats.remove(c.id)
                if (c.id !in hiddenCatIds && !(hideAdult && ParentalGate.isAdultCategoryName(c.name))) {
                    named.add(Category(c.id, c.name))
                }
            }
        }
        presentCats.forEach { id ->
            val label = nameById[id] ?: id
            if (!(id in hiddenCatIds) && !(hideAdult && ParentalGate.isAdultCategoryName(label))) {
                named.add(Category(id, label))
            }
        }
        cats = named

        byCategory.clear()
        // Group the provider-scoped channels under their real categoryId.
        channels.groupBy { it.categoryId }.forEach { (id, rows) -> if (id.isNotBlank()) byCategory[id] = rows }
        // Resolved against the provider-scoped `channels`, so favorites from other providers drop
        // out while a filter is set.
        byCategory[favoritesId] = favoriteChannels(prefs)
        folderRows.forEach { (id, rows) -> byCategory[id] = rows }   // folders override after seeding
    }

    fun categories(): List<Category> = cats
    fun allChannels(): List<XtreamChannel> = channels
    fun isFavorite(ch: XtreamChannel): Boolean = ch.id in favoriteIds

    /**
     * Build the favorites channel list, honoring the user's Favorites sort (date added reuses the
     * favoriteIds ORDER; other sorts use cleaned names). Falls back to the [LiveFavoritesCache]
     * snapshot only when nothing resolved.
     *
     * Ordered ids prefer the exact-id map, with a bare ("<providerId>::<channelId>" -> "<channelId>")
     * fallback so a favorite still resolves when the channel now carries a provider-qualified id.
     * Returned rows keep their full ids; only the match uses the bare key.
     */
    private fun favoriteChannels(prefs: AppPreferences): List<XtreamChannel> {
        if (favoriteIds.isEmpty()) return emptyList()
        val byId = channels.associateBy { it.id }       // exact-id map
        // associateBy keeps the last channel per key, so when two providers share a bare id, the
        // later one in `channels` wins the fallback match.
        val byBareId = channels.associateBy { bare(it.id) }   // fallback: bare id -> channel
        // Exact and bare lookups can resolve two stored ids (e.g. "p1::42" and "42") to the same
        // channel, so distinct() keeps one row per channel, at its first position.
        val ordered = favoriteIdsOrdered.mapNotNull { byId[it] ?: byBareId[bare(it)] }.distinct()  // date-added raw
        val sort = PremiumMiniMenu.FavSort.from(runCatching { prefs.premiumFavSort }.getOrNull())
        // An unreadable added-at time sorts as 0.
        val sorted = sort.order(
            ordered,
            { cleanChannelName(it.name) },
            { runCatching { prefs.channelFavoriteAddedAt(it.id) }.getOrDefault(0L) }
        )
        // The cached snapshot is not provider-filtered; it is used only when no favorite resolved.
        return sorted.ifEmpty { com.obrivio.tv.data.LiveFavoritesCache.get() ?: emptyList() }
    }

    /** Strip a leading "<providerId>::" from a provider-qualified id; no-op for an already-bare id. */
    private fun bare(id: String): String = id.substringAfter("::", id)

    fun channelsFor(categoryId: String): List<XtreamChannel> =
        byCategory[categoryId] ?: emptyList()

    /** Parsed EPG from TvGuideEpgManager; empty on failure. */
    fun programs(ch: XtreamChannel): List<TvGuideEpgManager.GuideProgram> =
        runCatching { TvGuideEpgManager.get(ch) }.getOrDefault(emptyList())

    /** Program airing at [atMs] for [ch], else null. */
    fun nowPlaying(ch: XtreamChannel, atMs: Long): TvGuideEpgManager.GuideProgram? =
        runCatching { TvGuideEpgManager.getProgramAt(TvGuideEpgManager.epgKeyFor(ch), atMs) }.getOrNull()

    /** First program starting at or after [afterMs], else null. */
    fun nextAfter(ch: XtreamChannel, afterMs: Long): TvGuideEpgManager.GuideProgram? =
        programs(ch).firstOrNull { it.startMs >= afterMs }
}
