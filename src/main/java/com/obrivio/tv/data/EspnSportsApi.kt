/*
 * Fetches today's games and top headlines for a fixed set of leagues from ESPN's public JSON
 * endpoints, parses them into Game and NewsItem values, and keeps each league's result in a
 * per-slug map with a time limit. scoreboard and newsFor share one lazily built HTTP client and
 * follow the same path: look up the slug, return a fresh cached list, otherwise make a blocking
 * request, parse it, and store the result. On a non-success response or any thrown error they
 * return the last cached list, however old, or an empty list. ticker and news only loop over these
 * per-league calls.
 */
package com.obrivio.tv.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Sports data from ESPN's public site endpoints (site.api.espn.com),
 * cached briefly.
 */
object EspnSportsApi {

    /**
     * Every field comes from optString, so a missing key gives an empty string; score is kept as
     * text, not parsed to a number.
     */
    data class Side(val name: String, val abbr: String, val logo: String, val score: String)

    /**
     * Live game situation. The integer fields are -1 when not applicable,
     * and the boolean/string fields use their defaults ([false]/[""]) when
     * absent.
     */
    data class Situation(
        val balls: Int = -1,
        val strikes: Int = -1,
        val outs: Int = -1,
        val onFirst: Boolean = false,
        val onSecond: Boolean = false,
        val onThird: Boolean = false,
        val downDistance: String = "",   // e.g. "3rd & 4 at GB 5"
        val period: Int = 0,             // inning number / quarter / period
        val displayClock: String = "",   // e.g. "14:02"
    )

    /**
     * Only id, teams, state, status text and start time are required; situation and odds fall back
     * to their empty defaults.
     */
    data class Game(
        val id: String,
        val league: String,         // "nfl"/"mlb"/...
        val leagueLabel: String,
        val shortName: String,      // "AWY @ HME"
        val home: Side,
        val away: Side,
        val state: String,          // pre | in | post
        val statusText: String,     // e.g. "Final"
        val startMs: Long,
        val situation: Situation = Situation(),
        val oddsDetails: String = "",  // e.g. "LAD -210" (empty when ESPN has none)
        val overUnder: String = "",    // e.g. "O/U 9.5" (empty when ESPN has none)
    ) {
        /**
         * A state other than "in" or "post", including "pre" or an empty string, makes both isLive
         * and isFinal false.
         */
        val isLive get() = state == "in"
        val isFinal get() = state == "post"
    }

    /** slug -> (espn sport/league path, label) */
    val LEAGUES: Map<String, Pair<String, String>> = linkedMapOf(
        "nfl" to ("football/nfl" to "NFL"),
        "college-football" to ("football/college-football" to "CFB"),
        "nba" to ("basketball/nba" to "NBA"),
        "mens-college-basketball" to ("basketball/mens-college-basketball" to "CBB"),
        "mlb" to ("baseball/mlb" to "MLB"),
        "nhl" to ("hockey/nhl" to "NHL"),
        "mls" to ("soccer/usa.1" to "MLS"),
    )

    /**
     * at is the caller's nowMs at the time of the fetch, not the time the response arrived.
     */
    private data class Cached(val at: Long, val games: List<Game>)
    private val cache = ConcurrentHashMap<String, Cached>()
    private const val TTL_MS = 20_000L

    /**
     * Built on the first network call and then reused by both scoreboard and newsFor.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /** Today's games for one league slug. Cached [TTL_MS]. */
    fun scoreboard(league: String, nowMs: Long = System.currentTimeMillis()): List<Game> {
        // An unknown slug returns an empty list without touching the cache or the network.
        val (path, label) = LEAGUES[league] ?: return emptyList()
        // Freshness is nowMs minus the stored time: stored at 1_000_000 and asked at 1_015_000
        // gives 15_000 < 20_000, so the cached list is returned; at 1_020_000 it refetches.
        cache[league]?.let { if (nowMs - it.at < TTL_MS) return it.games }
        return try {
            // Only the two college slugs get extra query parameters; every other league requests
            // the bare scoreboard URL.
            val extra = when (league) {
                "college-football" -> "?groups=80&limit=200"
                "mens-college-basketball" -> "?groups=50&limit=200"
                else -> ""
            }
            val req = Request.Builder()
                .url("https://site.api.espn.com/apis/site/v2/sports/$path/scoreboard$extra")
                .header("User-Agent", "HudsonTV")
                .build()
            // execute() blocks the calling thread for up to the client timeouts, and use closes
            // the response on every exit path.
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return cache[league]?.games ?: emptyList()
                val body = r.body?.string().orEmpty()
                // parse catches its own errors and returns an empty list, so a malformed body is
                // cached as empty for the full TTL and replaces any earlier games.
                parse(body, league, label).also { cache[league] = Cached(nowMs, it) }
            }
        } catch (e: Throwable) {
            cache[league]?.games ?: emptyList()
        }
    }

    /** Aggregate live/today games across the requested leagues, live first. */
    fun ticker(leagues: Collection<String> = LEAGUES.keys, nowMs: Long = System.currentTimeMillis()): List<Game> {
        // Leagues are fetched one after another, so each league without a fresh cache entry adds a
        // full request to the total time.
        val all = leagues.flatMap { scoreboard(it, nowMs) }
        val order = mapOf("in" to 0, "pre" to 1, "post" to 2)
        // Rank 0 for "in", 1 for "pre", 2 for "post", and 3 for anything else; ties are ordered by
        // start time. For example, a live game, then a game starting soon, then a final game.
        return all.sortedWith(compareBy<Game> { order[it.state] ?: 3 }.thenBy { it.startMs })
    }

    data class NewsItem(val league: String, val leagueLabel: String, val headline: String)

    private data class CachedNews(val at: Long, val items: List<NewsItem>)
    private val newsCache = ConcurrentHashMap<String, CachedNews>()
    /**
     * Five minutes, 300_000 ms, which is longer than the scoreboard TTL.
     */
    private const val NEWS_TTL_MS = 5 * 60_000L

    /** Top headlines for one league slug (ESPN public news endpoint). */
    fun newsFor(league: String, nowMs: Long = System.currentTimeMillis()): List<NewsItem> {
        val (path, label) = LEAGUES[league] ?: return emptyList()
        // Uses the same freshness check and the same stale fallback as scoreboard, but with its
        // own map and TTL.
        newsCache[league]?.let { if (nowMs - it.at < NEWS_TTL_MS) return it.items }
        return try {
            val req = Request.Builder()
                .url("https://site.api.espn.com/apis/site/v2/sports/$path/news?limit=8")
                .header("User-Agent", "HudsonTV").build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return newsCache[league]?.items ?: emptyList()
                // An empty parse result is cached as well, for the full five minutes.
                parseNews(r.body?.string().orEmpty(), league, label)
                    .also { newsCache[league] = CachedNews(nowMs, it) }
            }
        } catch (e: Throwable) {
            newsCache[league]?.items ?: emptyList()
        }
    }

    /** Latest few headlines across the given leagues. */
    fun news(leagues: Collection<String> = listOf("nfl", "nba", "mlb", "nhl"),
             perLeague: Int = 2, nowMs: Long = System.currentTimeMillis()): List<NewsItem> =
        leagues.flatMap { newsFor(it, nowMs).take(perLeague) }

    /**
     * A body without an "articles" array, or one that is not valid JSON, gives an empty list.
     */
    private fun parseNews(json: String, league: String, label: String): List<NewsItem> = try {
        val articles = JSONObject(json).optJSONArray("articles") ?: return emptyList()
        buildList {
            for (i in 0 until articles.length()) {
                // Entries with no object or no headline become empty after trim and are skipped.
                val h = articles.optJSONObject(i)?.optString("headline")?.trim().orEmpty()
                if (h.isNotBlank()) add(NewsItem(league, label, h))
            }
        }
    } catch (e: Throwable) {
        emptyList()
    }

    /** ESPN event dates: minutes with optional seconds and a literal 'Z', read as UTC. */
    private val ESPN_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm[:ss]'Z'")

    /**
     * Reads only the first competition of each event. Any exception drops the whole list, not just
     * the event that caused it.
     */
    fun parse(json: String, league: String, label: String): List<Game> = try {
        val events = JSONObject(json).optJSONArray("events") ?: return emptyList()
        buildList {
            for (i in 0 until events.length()) {
                val ev = events.optJSONObject(i) ?: continue
                val comp =
                    ev.optJSONArray("competitions")?.optJSONObject(0) ?: continue
                val com = comp.optJSONArray("competitors") ?: continue
                var home: Side? = null
                var away: Side? = null
                for (j in 0 until com.length()) {
                    val c = com.optJSONObject(j) ?: continue
                    val team = c.optJSONObject("team") ?: continue
                    val side = Side(
                        name = team.optString("displayName"),
                        abbr = team.optString("abbreviation"),
                        logo = team.optString("logo"),
                        score = c.optString("score", ""),
                    )
                    // Any homeAway value other than "home", including a missing one, counts as
                    // away, and a later competitor overwrites an earlier one on the same side.
                    if (c.optString("homeAway") == "home") home = side else away = side
                }
                // Events without both a home side and an away side are left out.
                if (home == null || away == null) continue
                // state becomes "pre" only when status.type is missing; if type is present but has
                // no "state" key, optString gives "", which ticker ranks last.
                val st = ev.optJSONObject("status")?.optJSONObject("type")
                // Missing situation fields fall back to -1 (not applicable),
                // false or blank.
                val sit = comp.optJSONObject("situation")
                // period and displayClock come from the event's status, while the other fields
                // come from the competition's situation.
                val situation = Situation(
                    balls = sit?.optInt("balls", -1) ?: -1,
                    strikes = sit?.optInt("strikes", -1) ?: -1,
                    outs = sit?.optInt("outs", -1) ?: -1,
                    onFirst = sit?.optBoolean("onFirst", false) ?: false,
                    onSecond = sit?.optBoolean("onSecond", false) ?: false,
                    onThird = sit?.optBoolean("onThird", false) ?: false,
                    downDistance = sit?.optString("downDistanceText", "") ?: "",
                    period = ev.optJSONObject("status")?.optInt("period", 0) ?: 0,
                    displayClock = ev.optJSONObject("status")
                        ?.optString("displayClock", "") ?: "",
                )
                // Only the first odds entry is read. An overUnder of 9.5 becomes "O/U 9.5" and
                // 47.0 becomes "O/U 47"; a missing, zero or negative value gives "".
                val odds = comp.optJSONArray("odds")?.optJSONObject(0)
                add(
                    Game(
                        id = ev.optString("id"),
                        league = league,
                        leagueLabel = label,
                        shortName = ev.optString("shortName"),
                        home = home, away = away,
                        state = st?.optString("state") ?: "pre",
                        statusText = st?.optString("shortDetail") ?: "",
                        startMs = parseIso(ev.optString("date")),
                        situation = situation,
                        oddsDetails = odds?.optString("details", "")?.trim().orEmpty(),
                        overUnder = odds?.optDouble("overUnder", Double.NaN)
                            ?.takeIf { !it.isNaN() && it > 0 }
                            ?.let { "O/U " + (if (it % 1.0 == 0.0) it.toInt().toString() else it.toString()) }
                            .orEmpty(),
                    )
                )
            }
        }
    } catch (e: Throwable) {
        emptyList()
    }

    /**
     * Parses an ESPN timestamp as UTC epoch millis using [ESPN_FMT], falling
     * back to [Instant.parse]; 0 when blank or unparseable.
     */
    private fun parseIso(s: String): Long {
        // A blank date gives 0, which sorts before every real start time within the same state
        // group in ticker.
        if (s.isBlank()) return 0L
        return try {
            // The pattern accepts minutes with or without seconds and a literal Z. Fractional
            // seconds or numeric offsets fail here and fall through to Instant.parse, and if that
            // also fails the result is 0.
            LocalDateTime.parse(s, ESPN_FMT).toInstant(ZoneOffset.UTC).toEpochMilli()
        } catch (e: Throwable) {
            runCatching { Instant.parse(s).toEpochMilli() }.getOrDefault(0L)
        }
    }
}
