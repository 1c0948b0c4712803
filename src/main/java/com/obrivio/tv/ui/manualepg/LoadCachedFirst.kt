/*
 * Hands back SeasonPassDiscover's cached first browse page, with no failure handling of its own.
 */
package com.obrivio.tv.ui.manualepg

/** Cached first browse page. */
internal suspend fun loadCachedFirst(activity: ScheduleSearchActivity): List<SeasonPassDiscover.PopShow> {
    return SeasonPassDiscover.browseFirstCached(activity)
}
