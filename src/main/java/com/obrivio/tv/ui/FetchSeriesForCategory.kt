/*
 * Fetches one category's series with the activity's stored credentials and turns any client
 * failure into an empty list.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.VodItem
import com.obrivio.tv.network.XtreamClient

internal fun fetchSeriesForCategory(
    activity: VodLibraryActivity,
    categoryId: String,
): List<VodItem> =
    XtreamClient(activity.prefs.baseUrl, activity.prefs.username, activity.prefs.password)
        .getSeries(categoryId)
        .getOrElse { emptyList() }
