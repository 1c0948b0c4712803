package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.LocalStationsStore
import com.obrivio.tv.data.XtreamChannel

internal suspend fun schedulePresetMatch(
    activity: ScheduleSearchActivity,
    show: SchedulePacks.Show,
): Pair<List<XtreamChannel>, List<XtreamChannel>> { // (allChannels, matchedChannels)
    val news = LiveChannelSnapshot.ensureLoaded(activity)
    // With no channels loaded, matching is skipped and both lists come back empty.
    val add = if (news.isEmpty()) emptyList() else SchedulePacks.matchChannels(show, news, LocalStationsStore.selectedStreamIds(activity))
    return news to add
}
