/*
 * Saves categories and items together in the VOD cache store, keyed by the activity's current
 * mode.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.XtreamCategory

internal fun saveVodCache(
    activity: VodLibraryActivity,
    cats: List<XtreamCategory>,
    list: List<VodItem>,
) {
    activity.cacheStore.save(activity.mode, cats, list)
}
