package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.guide.TvGuideEpgManager

/** The program on now for [channel] at [now], or null if nothing airs or the lookup fails. */
fun currentProgram(activity: SportsActivity, channel: XtreamChannel, now: Long): TvGuideEpgManager.GuideProgram? {
    // Any failure, even an Error, yields null. A program counts when start <= now < end, so one
    // ending exactly at now is skipped.
    return try {
        val ctx = activity.applicationContext
        // Look ahead a four-hour window from now
        EpgDatabase.get(ctx)
            .programsInWindow(channel.streamId, now, 14_400_000L + now)
            .firstOrNull { it.startMs <= now && it.endMs > now }
    } catch (_: Throwable) { null }
}
