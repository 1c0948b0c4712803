/*
 * Loads the live channel list for the activity and pairs it with the channels that match the given
 * show.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.LocalStationsStore
import com.obrivio.tv.data.XtreamChannel

internal suspend fun schedulePresetMatch(
    activity: ScheduleSearchActivity,
    show: SchedulePacks.Show,
): Pair<List<XtreamChannel>, List<XtreamChannel>> { // (allChannels, matchedChannels)
    val channels = LiveChannelSnapshot.ensureLoaded(activity)
    // With no channels, matching is skipped; otherwise the locally selected stream ids also feed
    // the match.
    val matched = if (channels.isEmpty()) emptyList() else SchedulePacks.matchChannels(show, channels, LocalStationsStore.selectedStreamIds(activity))
    return channels to matched
}
