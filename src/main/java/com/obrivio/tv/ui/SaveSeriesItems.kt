/*
 * Stores one category's loaded series in the series cache under its id.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.VodItem

internal suspend fun saveSeriesItems(
    activity: VodLibraryActivity,
    categoryId: String,
    loaded: List<VodItem>,
) {
    activity.seriesCatCache.saveItems(categoryId, loaded)
}
