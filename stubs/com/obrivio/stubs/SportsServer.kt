// Stand-in for ESPN's site API (/apis/site/v2/sports/{sport}/{league}/scoreboard and /news) and TheSportsDB's
// event search (/api/v1/json/{key}/searchevents.php), fed by <data>/sports.json.
package com.obrivio.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Each game of the data file has its teams, a start (`start` as "yyyy-MM-dd HH:mm" UTC, or `start_offset_min`
 * from now) and a length (`minutes`). Its state (pre / in / post), clock and shown score follow from the time
 * of the request: before the start no score, during the game the score grows towards the final one, after
 * it the final score. A scoreboard lists the games of the asked day (`dates=yyyyMMdd`, default today, UTC).
 */
class SportsServer(host: String, port: Int, dataDir: File) : StubServer(host, port) {

    private val data: JsonObject = JsonParser.parseString(File(dataDir, "sports.json").readText()).asJsonObject
    private val loadedAt = System.currentTimeMillis()

    override fun serve(session: IHTTPSession): Response {
        body(session)
        val p = session.uri.trim('/').split('/')
        return when {
            p.size == 7 && p[0] == "apis" && p[4].isNotBlank() && p[6] == "scoreboard" -> json(scoreboard("${p[4]}/${p[5]}", param(session, "dates")))
            p.size == 7 && p[0] == "apis" && p[6] == "news" -> json(news("${p[4]}/${p[5]}", param(session, "limit")?.toIntOrNull() ?: 8))
            p.size == 5 && p[0] == "api" && p[4] == "searchevents.php" -> json(searchEvents(param(session, "e").orEmpty()))
            else -> text(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        }
    }

    private fun league(path: String): JsonObject? = data.getAsJsonObject("leagues")?.getAsJsonObject(path)

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun startMs(g: JsonObject): Long =
        g.get("start_offset_min")?.asLong?.let { loadedAt + it * 60_000L }
            ?: runCatching { utc("yyyy-MM-dd HH:mm").parse(g.str("start"))!!.time }.getOrDefault(0L)

    private fun scoreboard(path: String, dates: String?): JsonObject {
        val now = System.currentTimeMillis()
        // Only a single yyyyMMdd day is read here, and anything else falls back to today in UTC,
        // including the dash-joined range of two days that ESPN also accepts.
        val day = dates?.takeIf { it.matches(Regex("\\d{8}")) } ?: utc("yyyyMMdd").format(Date(now))
        val events = JsonArray()
        league(path)?.getAsJsonArray("games")?.map { it.asJsonObject }?.forEach { g ->
            val start = startMs(g)
            if (utc("yyyyMMdd").format(Date(start)) == day) events.add(event(g, start, now))
        }
        return JsonObject().apply { add("events", events) }
    }

    private fun event(g: JsonObject, start: Long, now: Long): JsonObject {
        val length = (g.get("minutes")?.asLong ?: 150L) * 60_000L
        val state = when { now < start -> "pre"; now < start + length -> "in"; else -> "post" }
        val done = if (state == "in") (now - start).toDouble() / length else if (state == "post") 1.0 else 0.0
        fun side(key: String, homeAway: String): JsonObject {
            val t = g.getAsJsonObject(key)
            val final = t.get("score")?.asInt ?: 0
            return obj(
                "homeAway" to homeAway,
                "score" to if (state == "pre") "" else (final * done).toInt().toString(),
                "team" to obj("displayName" to t.str("name"), "shortDisplayName" to t.str("name").substringAfterLast(' '),
                    "abbreviation" to t.str("abbreviation"), "logo" to t.str("logo"), "color" to t.str("color")),
                "records" to listOf(mapOf("type" to "total", "summary" to t.str("record"))),
            )
        }
        val period = if (state == "in") 1 + (done * 4).toInt().coerceAtMost(3) else if (state == "post") 4 else 0
        val detail = when (state) {
            "pre" -> utc("EEE, MMMM d 'at' h:mm a 'UTC'").format(Date(start))
            "in" -> "Q$period"
            else -> "Final"
        }
        val comp = obj(
            "competitors" to listOf(side("home", "home"), side("away", "away")),
            "venue" to mapOf("fullName" to g.str("venue")),
            "broadcasts" to listOf(mapOf("names" to g.getAsJsonArray("broadcasts")?.map { it.asString }.orEmpty())),
        )
        g.getAsJsonObject("odds")?.let { comp.add("odds", JsonArray().apply { add(it) }) }
        val away = g.getAsJsonObject("away"); val home = g.getAsJsonObject("home")
        return obj(
            "id" to g.str("id"),
            "date" to utc("yyyy-MM-dd'T'HH:mm'Z'").format(Date(start)),
            "name" to "${away.str("name")} at ${home.str("name")}",
            "shortName" to "${away.str("abbreviation")} @ ${home.str("abbreviation")}",
            "competitions" to listOf(comp),
            "status" to mapOf("period" to period, "displayClock" to if (state == "in") "${12 - (done * 48).toInt() % 12}:00" else "0:00",
                "type" to mapOf("state" to state, "completed" to (state == "post"), "detail" to detail, "shortDetail" to detail)),
        )
    }

    private fun news(path: String, limit: Int): JsonObject = JsonObject().apply {
        add("articles", JsonArray().apply {
            league(path)?.getAsJsonArray("news")?.take(limit)?.forEach { add(obj("headline" to it.asString)) }
        })
    }

    /** TheSportsDB: events whose name holds every word of the query (underscores are spaces). */
    private fun searchEvents(query: String): JsonObject {
        val words = query.replace('_', ' ').lowercase(Locale.US).split(Regex("\\s+")).filter { it.isNotBlank() }
        val hits = data.getAsJsonArray("sportsdb_events")?.map { it.asJsonObject }.orEmpty()
            .filter { e -> words.isNotEmpty() && words.all { e.str("strEvent").lowercase(Locale.US).contains(it) } }
        return JsonObject().apply { add("event", if (hits.isEmpty()) null else JsonArray().apply { hits.forEach { add(it) } }) }
    }
}
