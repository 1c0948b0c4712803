package com.obrivio.tv.ui.manualepg

/** Fresh browse batch for loading more. */
internal suspend fun loadFreshBrowse(activity: ScheduleSearchActivity): List<SeasonPassDiscover.PopShow> {
    // Passes 9 to browseCollect, where the first page passes 15.
    return activity.browseCollect(9)
}
