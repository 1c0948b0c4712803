package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.PerProviderVodCache
import com.obrivio.tv.data.Provider
import com.obrivio.tv.network.ProviderClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the picked provider's categories for the mode, then opens the first visible one. */
internal suspend fun selectProviderAndLoad(
    p: Provider,
    activity: VodManagerActivity,
    loadMode: PerProviderVodCache.Mode,
    isMovies: Boolean
) {
    val client = ProviderClient.forProvider(p)
    val cats = withContext(Dispatchers.IO) {
        selectProviderCategories(isMovies, client)
    }
    // Still the provider + mode the user picked after the fetch landed.
    if (activity.selected?.id != p.id || activity.mode != loadMode) return
    // visibleCategories below reads allCategories, so this must be set first.
    activity.allCategories = cats
    activity.catNameById = cats.associate { it.id to it.name }
    activity.renderCategoriesRail()
    if (cats.isEmpty()) {
        activity.status.text = "Couldn't load ${p.name} (check the provider's credentials)."
    } else {
        // Auto-load the first visible category of the active mode.
        val first = activity.visibleCategories().firstOrNull()?.id ?: ""
        activity.loadCategory(first)
    }
}
