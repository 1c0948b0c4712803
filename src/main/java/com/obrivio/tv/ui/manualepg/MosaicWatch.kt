package com.obrivio.tv.ui.manualepg

import android.content.Context

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

/** A scheduled mosaic: [channels] (stream ids) opened together as a wall on [days] at [startMin]. */
data class WatchEvent(
    val id: String,
    val label: String,
    /** Bit (Calendar.DAY_OF_WEEK - 1) set for each weekday; 0 means every day. */
    val days: Int,
    /** Minutes since local midnight. */
    val startMin: Int,
    val channels: List<String>,
)

/** Scheduled mosaic walls, stored as JSON in prefs. */
object MosaicWatch {

    private const val PREFS = "hudson_mosaic_watch"
    private const val KEY = "events"

    fun all(ctx: Context): List<WatchEvent> = runCatching {
        val arr = JSONArray(prefs(ctx).getString(KEY, "[]") ?: "[]")
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val ch = o.optJSONArray("ch") ?: JSONArray()
            WatchEvent(o.optString("id"), o.optString("label"), o.optInt("days"), o.optInt("start"),
                (0 until ch.length()).map { ch.optString(it) }.filter { it.isNotBlank() })
        }
    }.getOrDefault(emptyList())

    fun add(ctx: Context, ev: WatchEvent) = save(ctx, all(ctx).filter { it.id != ev.id } + ev)

    fun remove(ctx: Context, id: String) = save(ctx, all(ctx).filter { it.id != id })

    /** The next start of [ev] at or after [now], within the coming week. */
    fun nextStart(ev: WatchEvent, now: Long): Long {
        val c = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, ev.startMin / 60); set(Calendar.MINUTE, ev.startMin % 60)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        repeat(8) {
            val dayOk = ev.days == 0 || (ev.days and (1 shl (c.get(Calendar.DAY_OF_WEEK) - 1))) != 0
            if (dayOk && c.timeInMillis >= now) return c.timeInMillis
            c.add(Calendar.DAY_OF_MONTH, 1)
        }
        return Long.MAX_VALUE
    }

    private fun save(ctx: Context, list: List<WatchEvent>) {
        val arr = JSONArray()
        list.forEach { e ->
            arr.put(JSONObject().put("id", e.id).put("label", e.label).put("days", e.days)
                .put("start", e.startMin).put("ch", JSONArray(e.channels)))
        }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
