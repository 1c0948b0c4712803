/*
 * Gives the cached series categories, or an empty list when the cache returns null.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.XtreamCategory

internal fun loadCachedCategories(activity: VodLibraryActivity): List<XtreamCategory> =
    activity.seriesCatCache.loadCategories() ?: emptyList()
