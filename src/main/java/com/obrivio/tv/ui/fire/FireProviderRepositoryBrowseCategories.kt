/*
 * Builds the category list for the movies or series browse screen and memoises it per mode in
 * browseCategoryCache. Unless forceRefresh is set, the memory cache is checked first. Next comes
 * the stored catalog (fresh, else last-known), from which per-category item counts are derived.
 * Only when no usable catalog exists are categories fetched from the provider, and those get zero
 * counts. A forced refresh skips both caches and goes straight to the network path.
 */
package com.obrivio.tv.ui.fire

import com.obrivio.tv.network.XtreamClient

internal suspend fun FireProviderRepository.browseCategories(
    forceRefresh: Boolean,
    mode: FireBrowseMode
): List<FireBrowseCategory> {
    if (!forceRefresh) {
        browseCategoryCache[mode]?.let { return it }
    }
    val typeStr = if (mode == FireBrowseMode.MOVIES) "movies" else "series"
    // Prefer fresh cache; fall back to last-known on any cache miss
    val vodCache = if (!forceRefresh)
        cacheStore.load(typeStr) ?: cacheStore.loadLastKnown(typeStr)
    else null
    if (vodCache != null && vodCache.items.isNotEmpty() && vodCache.categories.isNotEmpty()) {
        // Items are counted by trimmed category id. For example, items in categories 1, 1, 2 with
        // categories 1, 2, 3 give All(3), 1(2), 2(1), and category 3 is dropped.
        val byCategory = vodCache.items.groupBy { it.categoryId.trim() }
        val all = listOf(FireBrowseCategory(id = "__all__", title = "All", itemCount = vodCache.items.size))
        val rest = vodCache.categories.mapNotNull { cat ->
            val id = cat.id.trim()
            val count = byCategory[id]?.size ?: 0
            if (id.isBlank() || count <= 0) null
            else FireBrowseCategory(id = id, title = cat.name.trim().ifBlank { "Category" }, itemCount = count)
        }
        val result = all + rest
        browseCategoryCache[mode] = result
        return result
    }
    val baseUrl = prefs.baseUrl.trim()
    val user = prefs.username.trim()
    val pass = prefs.password.trim()
    // Blank credentials return an empty list that is not cached, so a later call tries again.
    if (baseUrl.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
    val client = XtreamClient(baseUrl, user, pass)

    // A failed request yields no categories, but the All entry is still returned and cached for
    // this mode.
    val categories = when (mode) {
        FireBrowseMode.MOVIES -> client.getVodCategories().getOrElse { emptyList() }
        FireBrowseMode.TV     -> client.getSeriesCategories().getOrElse { emptyList() }
    }

    val sections = buildList {
        add(FireBrowseCategory(id = "__all__", title = "All", itemCount = 0))
        categories.forEach { category ->
            val id = category.id.trim()
            if (id.isBlank()) return@forEach
            add(FireBrowseCategory(id = id, title = category.name.trim().ifBlank { "Category" }, itemCount = 0))
        }
    }

    browseCategoryCache[mode] = sections
    return sections
}
