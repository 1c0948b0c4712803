/*
 * Fetches one category's series on the IO dispatcher, saves them to disk and to the in-memory map,
 * and renders them only if that category is still selected.
 */
package com.obrivio.tv.ui

import android.view.View
import com.obrivio.tv.data.VodItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.loadSeriesForCategory(
    staleDisk: List<VodItem>?,
    activity: VodLibraryActivity,
    categoryId: String,
    requestGridFocus: Boolean,
    overridePos: Int?,
) {
    // The loading indicator appears only when no stale disk copy exists to show meanwhile.
    if (staleDisk == null) {
        activity.binding.loadingState.visibility = View.VISIBLE
    }
    val loaded = withContext(Dispatchers.IO) { fetchSeriesForCategory(activity, categoryId) }
    // If the scope was cancelled during the fetch, nothing is cached or rendered.
    if (!isActive) return
    withContext(Dispatchers.IO) { saveSeriesItems(activity, categoryId, loaded) }
    activity.seriesItemsCache[categoryId] = loaded
    activity.binding.loadingState.visibility = View.GONE
    if (activity.selectedCategoryId == categoryId) {
        activity.items = loaded
        activity.renderForSelectedCategory(requestGridFocus, overridePos)
    }
}
