package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.LiveChannelSnapshot

/** First browse page after making sure live channels are loaded. */
internal suspend fun loadFirstPage(activity: ScheduleSearchActivity): List<SeasonPassDiscover.PopShow> {
    // Channel loading errors are ignored, while errors from browseCollect still propagate.
    runCatching { LiveChannelSnapshot.ensureLoaded(activity) }
    return activity.browseCollect(15)
}
