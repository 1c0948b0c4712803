package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.FollowRuleScanner
import com.obrivio.tv.data.ManualEpgScheduler
import com.obrivio.tv.data.ManualEpgStore
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.guide.TvGuideEpgManager
import com.obrivio.tv.ui.DVR.RemoteScheduleSync

import java.util.UUID

/**
 * Builds a manual-EPG entry for one preset airing and saves it locally,
 * or pushes it to the target device via RemoteScheduleSync. Returns true
 * when saved locally, otherwise the push result.
 */
internal suspend fun createPresetEntry(
    show: SchedulePacks.Show,
    ch: XtreamChannel,
    target: RemoteScheduleSync.Device?,
    activity: ScheduleSearchActivity,
): Boolean {
    val airing = SchedulePacks.localAiring(show)
    val dow = airing.first
    val minuteOfDay = airing.second
    // daysMask sets a single bit for the airing's weekday: dow 1 gives 1, dow 3 gives 4.
    val entry = ManualEpgStore.Entry(
        id = UUID.randomUUID().toString(),
        streamId = ch.streamId,
        channelId = ch.id,
        channelName = ch.name,
        title = show.title,
        dayMask = 1 shl (dow - 1),
        startMinOfDay = minuteOfDay,
        durationMin = show.durationMin,
        record = true,
        streamUrl = runCatching {
            // A failing URL lookup does not stop the entry from being built or saved.
            FollowRuleScanner.liveUrl(activity, ch)
        }.getOrDefault(""),
        createdMs = System.currentTimeMillis(),
    )
    return if (target == null) {
        ManualEpgStore.add(activity, entry)
        // Reminder sync errors are swallowed, so a local save still returns true.
        runCatching { ManualEpgScheduler.syncReminders(activity) }
        true
    } else {
        RemoteScheduleSync.push(activity, target, entry)
    }
}
