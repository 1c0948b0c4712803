/*
 * Keeps a ZIP, a market label and the chosen stations in one private preferences file, with the
 * stations stored as a JSON array string that is rebuilt into Station objects on every read.
 */
package com.obrivio.tv.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * "Your local stations" — the user's ZIP, market label and local TV stations.
 */
object LocalStationsStore {
    private const val PREFS = "hudson_local_stations_v1"

    fun zip(ctx: Context): String = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("zip", "") ?: ""
    fun market(ctx: Context): String = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("market", "") ?: ""

    fun setMarket(ctx: Context, zip: String, market: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("zip", zip).putString("market", market).apply()
    }

    data class Station(val streamId: String, val name: String)

    /**
     * Unreadable stored JSON yields an empty list, entries that are not objects are skipped and
     * blank ids are dropped, so [{"streamId":"","name":"A"},{"streamId":"9"}] gives one station
     * with id 9 and an empty name.
     */
    fun stations(ctx: Context): List<Station> = runCatching {
        val arr = JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("stations", "[]") ?: "")
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(Station(o.optString("streamId"), o.optString("name")))
            }
        }.filter { it.streamId.isNotBlank() }
    }.getOrDefault(emptyList())

    fun setStations(ctx: Context, list: List<Station>) {
        val arr = JSONArray()
        // Replaces the whole stored list, keeping its order and any duplicates.
        list.forEach { arr.put(JSONObject().put("streamId", it.streamId).put("name", it.name)) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("stations", arr.toString()).apply()
    }

    /**
     * Duplicate ids collapse into one entry.
     */
    fun selectedStreamIds(ctx: Context): Set<String> = stations(ctx).map { it.streamId }.toSet()
}
