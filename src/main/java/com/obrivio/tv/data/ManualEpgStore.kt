package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manual (scheduled) EPG entries.
 *
 * State is described by recurrence-aware Entry rows stored in SharedPreferences.
 *
 * Day encoding is standard java.util.Calendar: Sunday=1 … Saturday=7.
 * `dayMask` is a 7-bit field where bit (Calendar.DAY_OF_WEEK - 1) indicates
 * that the entry recurs on that weekday (so Sunday=0, Monday=1, …, Saturday=6).
 *
 * `startMinOfDay` is minutes since midnight (e.g. 7:30 PM = 1170). `durationMin`
 * is the slot length (e.g. 120 for a 2-hour movie).
 */
object ManualEpgStore {

    data class Entry(
        val id: String,
        val streamId: String,
        val channelId: String,
        val channelName: String,
        val title: String,
        val dayMask: Int,
        val startMinOfDay: Int,
        val durationMin: Int,
        val autoTune: Boolean = false,
        val record: Boolean = false,
        val recordElsewhere: Boolean = false,
        val streamUrl: String = "",
        val createdMs: Long
    ) {
        fun summary(): String {
            val days = dayLabel(dayMask)
            val hours = startMinOfDay / 60
            val mins = startMinOfDay % 60
            val ampm = if (hours < 12) "AM" else "PM"
            // This maps 0→12, 12→12 and 13→1. For 1170: hours 19, mins 30, giving "7:30 PM".
            val h12 = ((hours + 11) % 12) + 1
            val time = String.format("%d:%02d %s", h12, mins, ampm)
            // 120 gives "2h", 90 gives "1h 30m" and 45 gives "0h 45m".
            val dur = if (durationMin % 60 == 0) "${durationMin / 60}h" else "${durationMin / 60}h ${durationMin % 60}m"
            return "$days · $time · $dur"
        }
    }

    data class Occurrence(
        val startMs: Long,
        val endMs: Long,
        val title: String
    )

    private const val PREFS = "hudson_manual_epg_v1"
    private const val KEY_ITEMS = "items"

    /**
     * Two entries for one stream created in the same millisecond share an id, so add keeps only
     * the later one.
     */
    fun idFor(streamId: String, createdMs: Long): String = "${streamId}_$createdMs"

    // ---- Store API ----

    fun all(ctx: Context): List<Entry> {
        val raw = prefs(ctx).getString(KEY_ITEMS, null) ?: return emptyList()
        // Any parse failure yields an empty list. The next add or remove then overwrites the
        // stored array with only the new list.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        } catch (_: Throwable) { emptyList() }
    }

    fun forStream(ctx: Context, streamId: String): List<Entry> =
        all(ctx).filter { it.streamId == streamId }

    fun count(ctx: Context): Int = all(ctx).size

    fun add(ctx: Context, e: Entry): Entry {
        // An entry with the same id is replaced and moved to the end, not duplicated.
        val list = all(ctx).filterNot { it.id == e.id }.toMutableList()
        list.add(e)
        persist(ctx, list)
        return e
    }

    fun remove(ctx: Context, id: String) {
        persist(ctx, all(ctx).filterNot { it.id == id })
    }

    // ---- Occurrence generation ----

    /**
     * Expand the entry into concrete start/end epoch-ms occurrences that
     * overlap `[fromMs, toMs)`. The entry's `dayMask` is interpreted in the
     * device's default time zone. Each occurrence is `durationMin` long starting
     * at `startMinOfDay` minutes past midnight on the chosen day.
     */
    fun occurrencesOf(e: Entry, fromMs: Long, toMs: Long): List<Occurrence> {
        if (e.durationMin <= 0 || e.dayMask == 0) return emptyList()
        val durMs = e.durationMin * 60_000L
        val out = ArrayList<Occurrence>(4)
        // Walk calendar days from the day before `fromMs` up to `toMs` (at most
        // 12 days) so we catch the tail of an entry that started yesterday.
        val cal = java.util.Calendar.getInstance()
        cal.timeInMillis = fromMs
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
        cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        cal.add(java.util.Calendar.DAY_OF_YEAR, -1)
        var counter = 0
        // The walk starts one day before fromMs so that an occurrence that began the previous
        // evening and runs past midnight still overlaps the window. The 12-day cap means windows
        // longer than about 11 days return only their first days.
        while (cal.timeInMillis <= toMs && counter < 12) {
            // Calendar uses Sunday=1, so subtracting 1 gives the dayMask bit index.
            val dow = cal.get(java.util.Calendar.DAY_OF_WEEK) - 1   // 0..6
            if ((e.dayMask shr dow) and 1 == 1) {
                val startCal = cal.clone() as java.util.Calendar
                startCal.set(java.util.Calendar.HOUR_OF_DAY, e.startMinOfDay / 60)
                startCal.set(java.util.Calendar.MINUTE, e.startMinOfDay % 60)
                val startMs = startCal.timeInMillis
                val endMs = startMs + durMs
                // The window is half-open. An occurrence ending exactly at fromMs or starting
                // exactly at toMs is excluded.
                if (endMs > fromMs && startMs < toMs) {
                    out += Occurrence(startMs, endMs, e.title)
                }
            }
            cal.add(java.util.Calendar.DAY_OF_YEAR, 1)
            counter++
        }
        return out
    }

    // ---- Internals ----

    private fun persist(ctx: Context, list: List<Entry>) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        prefs(ctx).edit().putString(KEY_ITEMS, arr.toString()).apply()
    }

    private fun toJson(e: Entry): JSONObject = JSONObject().apply {
        put("id", e.id); put("streamId", e.streamId); put("channelId", e.channelId)
        put("channelName", e.channelName); put("title", e.title)
        put("dayMask", e.dayMask); put("startMinOfDay", e.startMinOfDay)
        put("durationMin", e.durationMin); put("autoTune", e.autoTune)
        put("record", e.record); put("recordElsewhere", e.recordElsewhere)
        put("streamUrl", e.streamUrl)
        put("createdMs", e.createdMs)
    }

    /**
     * Missing fields read as "" or 0. A zero dayMask or durationMin makes occurrencesOf return
     * nothing.
     */
    private fun fromJson(o: JSONObject): Entry = Entry(
        id = o.optString("id"),
        streamId = o.optString("streamId"),
        channelId = o.optString("channelId"),
        channelName = o.optString("channelName"),
        title = o.optString("title"),
        dayMask = o.optInt("dayMask"),
        startMinOfDay = o.optInt("startMinOfDay"),
        durationMin = o.optInt("durationMin"),
        autoTune = o.optBoolean("autoTune", false),
        record = o.optBoolean("record", false),
        recordElsewhere = o.optBoolean("recordElsewhere", false),
        streamUrl = o.optString("streamUrl"),
        createdMs = o.optLong("createdMs")
    )

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Pretty day label: "Mon, Wed, Fri" or "Every day" / "Weekdays" / "Weekends". */
    fun dayLabel(mask: Int): String {
        if (mask == 0) return "—"
        val everyDay = 0b1111111
        if (mask == everyDay) return "Every day"
        // Bits 1–5 are Monday through Friday.
        val weekdays = 0b0111110
        if (mask == weekdays) return "Weekdays"
        // Bits 0 and 6 are Sunday and Saturday.
        val weekend = 0b1000001
        if (mask == weekend) return "Weekends"
        return DAY_NAMES.indices
            .filter { (mask shr it) and 1 == 1 }
            .joinToString(", ") { DAY_NAMES[it] }
    }

    /**
     * The array index equals the dayMask bit index.
     */
    private val DAY_NAMES = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
}
