package com.obrivio.tv.ui.manualepg

/** Search results for the query. */
internal suspend fun searchItems(activity: ScheduleSearchActivity, q: String): List<ScheduleSearchActivity.Item> {
    // The query is passed as given; exceptions from search reach the caller.
    return activity.search(q)
}
