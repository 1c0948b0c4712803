/*
 * Writes the series category list to the activity's series cache.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.XtreamCategory

internal fun saveCategories(activity: VodLibraryActivity, cats: List<XtreamCategory>) {
    activity.seriesCatCache.saveCategories(cats)
}
