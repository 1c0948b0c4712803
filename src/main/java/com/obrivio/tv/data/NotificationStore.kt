package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-app notification store for the profile-header bell. Items are
 * locally persisted (device prefs), read/unread tracked, and de-duplicated by
 * a stable id. Weather is REPLACED as a class on every refresh (only the
 * active alerts passed in are kept).
 */
object NotificationStore {

    enum class Type { WEATHER, EPISODE, RECORDING, MESSAGE, APP, SPORTS }

    data class Item(
        val id: String,
        val type: Type,
        val title: String,
        val body: String = "",
        val timeMs: Long = 0L,
        val read: Boolean = false,
        val bannered: Boolean = false
    )

    private const val PREFS = "hudson_notifications"
    private const val KEY = "items_v1"
    private const val CAP = 60

    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun all(c: Context): List<Item> {
        // A missing key reads as an empty array. A stored null becomes "", which JSONArray
        // rejects, so the catch below returns an empty list.
        val raw = prefs(c).getString(KEY, "[]") ?: ""
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped rather than failing the whole
                    // read.
                    val o = arr.optJSONObject(i) ?: continue
                    add(
                        Item(
                            id = o.optString("id"),
                            type = runCatching { Type.valueOf(o.optString("type")) }.getOrDefault(Type.APP),
                            title = o.optString("title"),
                            body = o.optString("body"),
                            timeMs = o.optLong("t"),
                            read = o.optBoolean("read"),
                            bannered = o.optBoolean("bn")
                        )
                    )
                }
            }
        } catch (_: Throwable) {
            // Any parse failure shows an empty list, and the next save then overwrites whatever
            // was stored.
            emptyList()
        }.sortedByDescending { it.timeMs }
    }

    @Synchronized
    private fun save(c: Context, items: List<Item>) {
        val arr = JSONArray()
        // Keeps only the newest CAP (60) items. With 61 items, the oldest by timeMs is dropped on
        // this save.
        items.sortedByDescending { it.timeMs }.take(CAP).forEach {
            arr.put(
                JSONObject().apply {
                    put("id", it.id)
                    put("type", it.type.name)
                    put("title", it.title)
                    put("body", it.body)
                    put("t", it.timeMs)
                    put("read", it.read)
                    put("bn", it.bannered)
                }
            )
        }
        prefs(c).edit().putString(KEY, arr.toString()).apply()
    }

    /** Add (or replace by id) one item, preserving read/bannered state. */
    @Synchronized
    fun add(c: Context, item: Item) {
        val cur = all(c).toMutableList()
        val i = cur.indexOfFirst { it.id == item.id }
        // Read and bannered state come from the stored item, not the new one, so a refresh never
        // re-shows a seen item.
        if (i >= 0) cur[i] = item.copy(read = cur[i].read, bannered = cur[i].bannered)
        else cur.add(item)
        save(c, cur)
    }

    fun unreadCount(c: Context): Int = all(c).count { !it.read }

    @Synchronized
    fun markAllRead(c: Context) {
        save(c, all(c).map { it.copy(read = true) })
    }

    @Synchronized
    fun clearAll(c: Context) {
        prefs(c).edit().putString(KEY, "[]").apply()
    }

    /** Replace ALL weather items with the live-active set (drop expired). */
    @Synchronized
    fun syncWeather(c: Context, active: List<Item>) {
        val other = all(c).filter { it.type != Type.WEATHER }
        val prior = all(c).filter { it.type == Type.WEATHER }.associateBy { it.id }
        val weather = active.map { a ->
            // keep read/bannered state for an alert we already showed
            prior[a.id]?.let { a.copy(read = it.read, bannered = it.bannered) } ?: a
        }
        // Stored weather items whose id is not in active are dropped. An empty active list clears
        // all weather.
        save(c, other + weather)
    }

    /**
     * The one-and-only "most actionable" item to raise as a toast right now:
     * the newest weather alert if present (returned as-is, every time),
     * otherwise the newest non-weather item not yet bannered, which is then
     * stamped bannered=true so it is shown at most once.
     */
    @Synchronized
    fun takeBanner(c: Context): Item? {
        val cur = all(c)
        val weather = cur.filter { it.type == Type.WEATHER }.maxByOrNull { it.timeMs }
        // Weather is returned without being stamped bannered, so it comes back on every call until
        // syncWeather removes it.
        if (weather != null) return weather
        // all() is sorted newest first, so this is the newest unbannered non-weather item.
        val pick = cur.firstOrNull { it.type != Type.WEATHER && !it.bannered }
            ?: return null
        val upd = cur.map { if (it.id == pick.id) it.copy(bannered = true) else it }
        save(c, upd)
        return pick
    }
}
