package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.PerProviderVodCache
import com.obrivio.tv.data.Provider
import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.network.ProviderClient

/** Fetch one category's items, honouring the local mirror and the per-provider disk cache. */
internal suspend fun loadCategoryItems(
    p: Provider, loadMode: PerProviderVodCache.Mode, catId: String, activity: VodManagerActivity
): List<VodItem> {
    val client = ProviderClient.forProvider(p)
    val isMovies = loadMode == PerProviderVodCache.Mode.MOVIES
    // A blank id means the whole catalogue rather than one category.
    return if (catId.isBlank()) {
        // No category: whole catalogue, served from the disk cache when present.
        val c = PerProviderVodCache(activity).load(p.id, loadMode)
        if (c != null && c.items.isNotEmpty()) c.items else {
            val all = runCatching { if (isMovies) client.fetchVodStreams() else client.fetchSeries() }.getOrDefault(emptyList())
            // The categories stored alongside are whatever activity.allCategories holds at this
            // moment.
            if (all.isNotEmpty()) PerProviderVodCache(activity).put(p.id, loadMode, activity.allCategories, all)
            all
        }
    } else {
        // Local database ("database mode"): serve from the mirror once it has synced.
        // Falls back to the per-category network fetch when the mirror is off or empty.
        val mode = loadMode.name.lowercase()
        val db = VodDatabase.get(activity)
        // updatedAt above zero means the mirror has synced at least once for this provider and
        // mode.
        if (AppPreferences.get(activity).vodDbMode && db.updatedAt(p.id, mode) > 0) {
            db.items(p.id, mode, catId)
        } else {
            // A network failure returns an empty list, indistinguishable from an empty category.
            runCatching {
                if (isMovies) client.fetchVodStreams(catId) else client.fetchSeries(catId)
            }.getOrDefault(emptyList())
        }
    }
}
