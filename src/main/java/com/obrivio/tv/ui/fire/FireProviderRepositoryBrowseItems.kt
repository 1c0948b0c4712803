/*
 * Loads one page of movies or series for a browse category, preferring the stored catalog over a
 * provider request. It then applies the English-only filter, maps each item to a display item, and
 * merges cached enrichment and watch state. Results are memoised in browseItemsCache under mode,
 * trimmed category and limit, and that cache is kept to five entries.
 */
package com.obrivio.tv.ui.fire

import com.obrivio.tv.data.VodItem
import com.obrivio.tv.network.XtreamClient

internal suspend fun FireProviderRepository.browseItems(
    categoryId: String,
    mode: FireBrowseMode,
    limit: Int,
    forceRefresh: Boolean
): List<FireContentItem> {
    val safeLimit = limit.coerceAtLeast(1)
    // A limit of 0 or less becomes 1. For example, MOVIES with category " 12 " and limit 0 gives
    // the key MOVIES:12:1.
    val cacheKey = "${mode.name}:${categoryId.trim()}:$safeLimit"
    if (!forceRefresh) {
        browseItemsCache[cacheKey]?.let { return it }
    }
    val typeStr = if (mode == FireBrowseMode.MOVIES) "movies" else "series"
    val vodCache = if (!forceRefresh) cacheStore.load(typeStr) ?: cacheStore.loadLastKnown(typeStr) else null
    val rawItems: List<VodItem>
    val categoryNamesById: Map<String, String>
    if (vodCache != null && vodCache.items.isNotEmpty()) {
        val filtered = if (categoryId == "__all__") vodCache.items
                       else vodCache.items.filter { it.categoryId.trim() == categoryId.trim() }
        // The limit is applied before the English-only filter, so fewer than safeLimit items can
        // come back.
        rawItems = filtered.take(safeLimit)
        categoryNamesById = if (prefs.englishOnlyContent) {
            vodCache.categories.associateBy({ it.id.trim() }, { it.name.trim() })
        } else emptyMap()
    } else {
        val baseUrl = prefs.baseUrl.trim()
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        if (baseUrl.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
        val client = XtreamClient(baseUrl, user, pass)
        val catFilter = if (categoryId == "__all__") "" else categoryId.trim()
        rawItems = when (mode) {
            FireBrowseMode.MOVIES -> client.getVodStreams(catFilter, safeLimit).getOrElse { emptyList() }
            FireBrowseMode.TV     -> client.getSeries(catFilter, safeLimit).getOrElse { emptyList() }
        }
        // Network results carry no category names, so the English check only sees an empty map
        // here.
        categoryNamesById = emptyMap()
    }
    val type = if (mode == FireBrowseMode.MOVIES) FireContentType.MOVIE else FireContentType.SERIES
    val mapped = rawItems
        .filter { item -> !prefs.englishOnlyContent || isEnglishVodItem(item, categoryNamesById) }
        .map { it.toFireItem(type) }
        .let { annotateWatchState(mergeCachedEnrichment(it)) }
    browseItemsCache[cacheKey] = mapped
    // Evicts whichever key the map yields first until at most five entries remain.
    while (browseItemsCache.size > 5) {
        browseItemsCache.remove(browseItemsCache.keys.firstOrNull() ?: break)
    }
    return mapped
}
