/*
 * Saves the sports game rows to a JSON file in app storage and reads them back. save turns each
 * row into a compact object with short keys and nests the channel and any alternates through
 * chanJson; load reverses this with chanFrom. Both wrap their work in runCatching, so a failed
 * save is dropped silently and a failed load returns null.
 */
package com.obrivio.tv.data

import android.content.Context
import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.ui.manualepg.SportsActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * File snapshot of sports game rows (channel + EPG hit + alternate channels),
 * capped at [MAX] rows and written atomically via a temp file.
 */
object SportsGamesSnapshot {

    private const val FILE = "sports_games_snapshot_v1.json"
    /**
     * save keeps only the first 400 rows; with 450 games, rows 0 to 399 are stored.
     */
    private const val MAX = 400

    fun save(ctx: Context, games: List<SportsActivity.GameRow>) {
        runCatching {
            val arr = JSONArray()
            for (g in games.take(MAX)) {
                val o = JSONObject()
                o.put("t", g.hit.title)
                o.put("sid", g.hit.streamId)
                o.put("ms", g.hit.startMs)
                o.put("me", g.hit.endMs)
                o.put("cat", g.hit.category)
                o.put("ch", chanJson(g.channel))
                // The "alts" key is left out when there are no alternates, and load reads a
                // missing key as an empty list.
                if (g.alts.isNotEmpty()) {
                    val altsArr = JSONArray()
                    g.alts.forEach { altsArr.put(chanJson(it)) }
                    o.put("alts", altsArr)
                }
                arr.put(o)
            }
            val f = File(ctx.applicationContext.filesDir, FILE)
            // The text goes to a temp file next to the snapshot and is then renamed onto the
            // snapshot name, so that name receives only fully written text.
            val tmp = File(f.parentFile, "$FILE.tmp")
            tmp.writeText(arr.toString())
            tmp.renameTo(f)
        }
    }

    fun load(ctx: Context): List<SportsActivity.GameRow>? {
        return runCatching {
            val f = File(ctx.applicationContext.filesDir, FILE)
            if (!f.exists()) return null
            val arr = JSONArray(f.readText())
            val out = ArrayList<SportsActivity.GameRow>(arr.length())
            for (i in 0 until arr.length()) {
                // A row with no object or no decodable "ch" is skipped, and the rest of the load
                // goes on.
                val o = arr.optJSONObject(i) ?: continue
                val chO = o.optJSONObject("ch") ?: continue
                val ch = chanFrom(chO) ?: continue
                val hit = EpgDatabase.TitleHit(
                    streamId = o.optString("sid"),
                    title = o.optString("t"),
                    startMs = o.optLong("ms"),
                    endMs = o.optLong("me"),
                    category = o.optString("cat"),
                )
                val alts = o.optJSONArray("alts")?.let { a ->
                    (0 until a.length()).mapNotNull { j -> chanFrom(a.optJSONObject(j)) }
                } ?: emptyList()
                out.add(SportsActivity.GameRow(hit, ch, alts))
            }
            // Null covers a missing file, unreadable JSON and a file whose rows were all skipped.
            if (out.isEmpty()) null else out
        }.getOrNull()
    }

    private fun chanJson(c: XtreamChannel) = JSONObject().apply {
        put("id", c.id); put("n", c.name); put("sid", c.streamId); put("ic", c.streamIcon)
        put("cat", c.categoryId); put("epg", c.epgChannelId); put("num", c.num)
        put("url", c.playableUrl); put("prov", c.sourceProviderId)
    }

    private fun chanFrom(o: JSONObject): XtreamChannel? = runCatching {
        // Absent fields become empty strings, num becomes 0, and a blank provider falls back to
        // "primary-xtream".
        XtreamChannel(
            id = o.optString("id"), name = o.optString("n"), streamId = o.optString("sid"),
            streamIcon = o.optString("ic"), categoryId = o.optString("cat"),
            epgChannelId = o.optString("epg"), num = o.optInt("num", 0),
            playableUrl = o.optString("url"), sourceProviderId = o.optString("prov").ifBlank { "primary-xtream" },
        )
    }.getOrNull()
}
