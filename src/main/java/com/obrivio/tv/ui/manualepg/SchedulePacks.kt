package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.XtreamChannel

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Preset season passes: well-known weekly broadcast shows with their network and
 * Eastern-time slot. The schedule search offers them; [localAiring] turns the slot
 * into this device's weekday and minute, [matchChannels] finds the network in the lineup.
 */
object SchedulePacks {

    data class Show(
        val title: String,
        /** Broadcast network as it appears in channel names ("NBC", "CBS", ...). */
        val network: String,
        /** Calendar.DAY_OF_WEEK of the Eastern airing (Sunday=1 … Saturday=7). */
        val dow: Int,
        /** Minutes after Eastern midnight. */
        val minuteOfDay: Int,
        val durationMin: Int,
        val pack: String,
    )

    private const val ET = "America/New_York"

    val shows: List<Show> = listOf(
        Show("Sunday Night Football", "NBC", Calendar.SUNDAY, 20 * 60 + 20, 200, "Sports"),
        Show("Monday Night Football", "ESPN", Calendar.MONDAY, 20 * 60 + 15, 200, "Sports"),
        Show("Thursday Night Football", "FOX", Calendar.THURSDAY, 20 * 60 + 15, 200, "Sports"),
        Show("60 Minutes", "CBS", Calendar.SUNDAY, 19 * 60, 60, "News"),
        Show("Saturday Night Live", "NBC", Calendar.SATURDAY, 23 * 60 + 30, 90, "Comedy"),
        Show("Jeopardy!", "ABC", Calendar.MONDAY, 19 * 60 + 30, 30, "Game shows"),
    )

    /** (Calendar weekday, minute of day) of [show]'s slot in this device's time zone. */
    fun localAiring(show: Show, zone: TimeZone = TimeZone.getDefault()): Pair<Int, Int> {
        val et = Calendar.getInstance(TimeZone.getTimeZone(ET)).apply {
            set(Calendar.DAY_OF_WEEK, show.dow)
            set(Calendar.HOUR_OF_DAY, show.minuteOfDay / 60); set(Calendar.MINUTE, show.minuteOfDay % 60)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        val local = Calendar.getInstance(zone).apply { timeInMillis = et.timeInMillis }
        return local.get(Calendar.DAY_OF_WEEK) to (local.get(Calendar.HOUR_OF_DAY) * 60 + local.get(Calendar.MINUTE))
    }

    /**
     * Channels of [channels] that carry [show]'s network, as a whole word of the name.
     * The user's own local stations ([localStreamIds]) come first.
     */
    fun matchChannels(show: Show, channels: List<XtreamChannel>, localStreamIds: Set<String>): List<XtreamChannel> {
        val rx = Regex("(^|[^A-Z0-9])" + Regex.escape(show.network.uppercase(Locale.US)) + "([^A-Z0-9]|$)")
        return channels.filter { rx.containsMatchIn(it.name.uppercase(Locale.US)) }
            .sortedBy { if (it.streamId in localStreamIds) 0 else 1 }
    }
}
