/*
 * Looks up one game's status, score, records, venue, broadcasters and betting lines from ESPN's
 * scoreboard JSON, and checks lists of games for their live state or richer live info. A
 * single-game lookup tries the scheduled local day, then the day before and the day after, across
 * each scoreboard path mapped from the league id. It matches an event by the team abbreviation
 * taken from the logo URL, or else by name aliases. Successful single-game results go into private
 * shared preferences under the normalized title plus local day, and are read back marked stale
 * when a later fetch finds nothing. The batch calls download each path-and-day scoreboard once per
 * call and share it across games.
 */
package com.obrivio.tv.data

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Game data from ESPN's public scoreboard endpoint: live score,
 * period/clock, records, venue, broadcasters and betting lines.
 *
 * Returns null when ESPN has no data for the game or the fetch fails.
 * The last fetched data per game is kept in prefs and returned marked
 * stale when a later fetch misses.
 */
object SportsScores {
    private const val PREFS = "hudson_sports_scores_v1"
    /**
     * One day in milliseconds, used to step a start time to the previous and next day before
     * formatting it as a scoreboard date.
     */
    private const val DAY_MS = 86_400_000L

    /**
     * Result of get and cached; text fields are empty when ESPN omits them, and updatedAt is 0 on
     * a fresh fetch but holds the save time when read back from prefs.
     */
    data class GameData(
        val statusDetail: String,   // "Final" / "Q3 4:12" / "Top 6th" / "7:30 PM"
        val state: String,          // "pre" / "in" / "post"
        val displayClock: String = "",  // ESPN clock within the period
        val period: Int = 0,        // ESPN period/quarter/half
        val awayName: String,
        val homeName: String,
        val awayScore: String,
        val homeScore: String,
        val awayRecord: String,
        val homeRecord: String,
        val awayLogo: String,
        val homeLogo: String,
        val venue: String,
        val broadcast: String,      // "NBC, Peacock" / "ESPN" / ""
        val updatedAt: Long,
        val stale: Boolean = false,
        // Betting lines. Empty when ESPN has no line for this game.
        val oddsDetails: String = "",       // "BOS -4.5"
        val overUnder: String = "",         // "O/U 8.5"
        val awayMoneyline: String = "",     // "+120" / "-145" / ""
        val homeMoneyline: String = "",
        val favoredSide: String = ""        // "away" / "home" / "" (side named in details)
    )

    /**
     * Only ESPN's "in" counts as live, so "pre", "post" and an empty state all give false.
     */
    fun GameData.isLive(): Boolean = state == "in"

    /**
     * Network first, cache second: returns fresh ESPN data and stores it, or the stored copy for
     * the same key flagged stale, or null when neither exists.
     */
    fun get(
        ctx: Context,
        matchup: SportsMatchup.Matchup,
        title: String,
        startMs: Long
    ): GameData? {
        // Games with the same normalized title on the same local day share one cache entry.
        val key = gameKey(title, startMs)
        // Any exception from the fetch or parsing is swallowed here and treated the same as "no
        // match found".
        val fresh = runCatching { fetchEspn(ctx, matchup, startMs) }.getOrNull()
        if (fresh != null) {
            // Only successful fetches are written, so a miss never overwrites earlier good data.
            save(ctx, key, fresh)
            return fresh
        }
        // Fetch missed — show the last fetch for this exact game, marked stale.
        return cached(ctx, key)?.copy(stale = true)
    }

    /**
     * Rebuilds GameData from the JSON string written by save; missing fields fall back to "" or 0,
     * stale stays false, and a corrupt entry gives null.
     */
    fun cached(ctx: Context, key: String): GameData? {
        val raw = prefs(ctx).getString(key, null) ?: return null
        return runCatching {
            val o = JSONObject(raw)
            GameData(
                statusDetail = o.optString("statusDetail"),
                state = o.optString("state"),
                displayClock = o.optString("displayClock"),
                period = o.optInt("period"),
                awayName = o.optString("awayName"),
                homeName = o.optString("homeName"),
                awayScore = o.optString("awayScore"),
                homeScore = o.optString("homeScore"),
                awayRecord = o.optString("awayRecord"),
                homeRecord = o.optString("homeRecord"),
                awayLogo = o.optString("awayLogo"),
                homeLogo = o.optString("homeLogo"),
                venue = o.optString("venue"),
                broadcast = o.optString("broadcast"),
                updatedAt = o.optLong("updatedAt"),
                oddsDetails = o.optString("oddsDetails"),
                overUnder = o.optString("overUnder"),
                awayMoneyline = o.optString("awayMoneyline"),
                homeMoneyline = o.optString("homeMoneyline"),
                favoredSide = o.optString("favoredSide")
            )
        }.getOrNull()
    }

    // ─────────────────────────────────────────────────────────────────
    // ESPN scoreboard
    // ─────────────────────────────────────────────────────────────────

    private fun espnPaths(leagueId: String): List<String> = when (leagueId) {
        "nba" -> listOf("basketball/nba")
        "wnba" -> listOf("basketball/wnba")
        "nfl" -> listOf("football/nfl")
        "ncaa" -> listOf("football/college-football", "basketball/mens-college-basketball")
        "mlb" -> listOf("baseball/mlb")
        "nhl" -> listOf("hockey/nhl")
        "mls" -> listOf("soccer/usa.1")
        // Leagues without an ESPN scoreboard path.
        else -> emptyList()
    }

    /**
     * Returns the first event found by trying the start day, then one day earlier, then one day
     * later; each day may cost one request per scoreboard path.
     */
    private fun fetchEspn(
        ctx: Context,
        m: SportsMatchup.Matchup,
        startMs: Long
    ): GameData? {
        // Leagues with no ESPN path return at once, with no network request.
        if (espnPaths(m.leagueId).isEmpty()) return null
        // Also try the adjacent days, in case ESPN lists the game under a
        // different date than the local day string.
        val candidates = longArrayOf(startMs, startMs - DAY_MS, startMs + DAY_MS)
        // Order matters: an event on the scheduled day wins over one on an adjacent day with the
        // same teams.
        for (ms in candidates) {
            val day = dayStr(ms)
            val hit = fetchEspnDay(m, day) ?: continue
            return hit
        }
        return null
    }

    /**
     * Scans each scoreboard path for the given compact date and returns the first event whose two
     * competitors match the matchup's sides in either order, or null.
     */
    private fun fetchEspnDay(m: SportsMatchup.Matchup, day: String): GameData? {
        for (path in espnPaths(m.leagueId)) {
            // A failed request for one path skips to the next path; limit=400 asks for the whole
            // day in one response.
            val body = httpGet(
                "https://site.api.espn.com/apis/site/v2/sports/$path/scoreboard?dates=$day&limit=400"
            ) ?: continue
            val root = runCatching { JSONObject(body) }.getOrNull() ?: continue
            val events = root.optJSONArray("events") ?: continue
            for (i in 0 until events.length()) {
                val ev = events.optJSONObject(i) ?: continue
                val comp = ev.optJSONArray("competitions")?.optJSONObject(0) ?: continue
                val comps = comp.optJSONArray("competitors") ?: continue
                // Only the first two competitors are compared, so events listing fewer than two
                // are skipped.
                if (comps.length() < 2) continue
                val a = comps.optJSONObject(0) ?: continue
                val b = comps.optJSONObject(1) ?: continue
                // Both orders are accepted, because ESPN's competitor order need not match the
                // matchup's away/home order.
                val forward = sideMatches(m.away, a) && sideMatches(m.home, b)
                val reverse = sideMatches(m.away, b) && sideMatches(m.home, a)
                if (!forward && !reverse) continue

                // Away and home come from ESPN's homeAway field, not from which order matched: if
                // the first competitor says "home", the second is treated as away.
                val away = if (a.optString("homeAway") == "home") b else a
                val home = if (away === a) b else a
                val status = ev.optJSONObject("status")
                val type = status?.optJSONObject("type")

                // Odds (ESPN `odds` includes a `details` string like "TOR -4.5").
                val oddsArr = comp.optJSONArray("odds")
                val odds = oddsArr?.optJSONObject(0)
                // Only the first odds entry is read; with no odds the details are empty, and so
                // are favoredSide and both lines.
                val details = odds?.optString("details", "")?.trim().orEmpty()
                val ou = odds?.optDouble("overUnder", Double.NaN) ?: Double.NaN
                // Whole totals drop the decimal and fractional ones keep it: 8.0 gives "O/U 8",
                // 8.5 gives "O/U 8.5"; a missing, zero or negative total gives "".
                val overUnder = if (!ou.isNaN() && ou > 0) "O/U ${if (ou % 1.0 == 0.0) ou.toInt() else ou}" else ""
                // ESPN nests moneylines: odds.awayTeamOdds / odds.homeTeamOdds
                // each carry `moneyLine` (American).
                fun money(side: JSONObject?): String {
                    // A missing moneyLine reads as 0 and shows as empty; positive values gain a
                    // plus sign, so 120 gives "+120" and -145 stays "-145".
                    val v = side?.optInt("moneyLine", 0) ?: 0
                    return when {
                        v == 0 -> ""
                        v > 0 -> "+$v"
                        else -> "$v"
                    }
                }
                // These read ESPN's awayTeamOdds/homeTeamOdds directly, paired with the away/home
                // picked from homeAway above.
                val awayMl = money(odds?.optJSONObject("awayTeamOdds"))
                val homeMl = money(odds?.optJSONObject("homeTeamOdds"))
                // ESPN "details" reads "ABBR <spread>"; the team whose
                // abbreviation appears there is the favored side.
                val awayAbbr = away.optJSONObject("team")?.optString("abbreviation").orEmpty()
                val homeAbbr = home.optJSONObject("team")?.optString("abbreviation").orEmpty()
                fun favors(abbr: String) =
                    abbr.isNotBlank() && details.contains(abbr, ignoreCase = true)
                // Away is checked first, so if both abbreviations occur in the details text the
                // away side is reported as favored.
                val favoredSide = when {
                    details.isBlank() -> ""
                    favors(awayAbbr) -> "away"
                    favors(homeAbbr) -> "home"
                    else -> ""
                }

                // statusDetail uses shortDetail and falls back to detail when it is blank;
                // updatedAt is left 0 here because save stamps the real time.
                return GameData(
                    statusDetail = type?.optString("shortDetail")
                        ?.ifBlank { type.optString("detail") }.orEmpty(),
                    state = type?.optString("state").orEmpty(),
                    displayClock = status?.optString("displayClock").orEmpty(),
                    period = status?.optInt("period", 0) ?: 0,
                    awayName = teamName(away),
                    homeName = teamName(home),
                    awayScore = away.optString("score"),
                    homeScore = home.optString("score"),
                    awayRecord = record(away),
                    homeRecord = record(home),
                    awayLogo = teamLogo(away),
                    homeLogo = teamLogo(home),
                    venue = comp.optJSONObject("venue")?.optString("fullName").orEmpty(),
                    broadcast = broadcasts(comp),
                    updatedAt = 0L,
                    oddsDetails = details,
                    overUnder = overUnder,
                    awayMoneyline = awayMl,
                    homeMoneyline = homeMl,
                    favoredSide = favoredSide
                )
            }
        }
        return null
    }

    /**
     * True when the competitor's abbreviation equals the one parsed from the side's logo URL, or
     * else when any alias (or the label, if the side has no team) occurs as a whole token in the
     * team's display and short names.
     */
    private fun sideMatches(side: SportsMatchup.Side, competitor: JSONObject): Boolean {
        val team = competitor.optJSONObject("team") ?: return false
        val abbr = team.optString("abbreviation").lowercase(Locale.US)
        val expected = side.team?.let { abbrFromLogo(it.logo) }.orEmpty()
        // The abbreviation match requires both sides non-blank, so a logo URL that does not fit
        // the pattern falls through to name matching.
        if (expected.isNotBlank() && abbr.isNotBlank() && abbr == expected) return true
        val titles = SportsCatalog.norm(
            team.optString("displayName") + " " + team.optString("shortDisplayName")
        )
        // Aliases exist only when the side has a team; otherwise the bare label is the single
        // needle.
        val needles = side.team?.aliases ?: listOf(side.label)
        // Padding both strings with spaces makes the needle match only between spaces, so a short
        // alias cannot match inside a longer word.
        return needles.any { (" $titles ").contains(" ${SportsCatalog.norm(it)} ") }
    }

    private fun teamName(c: JSONObject): String = c.optJSONObject("team")?.optString("displayName").orEmpty()
    private fun teamLogo(c: JSONObject): String = c.optJSONObject("team")?.optString("logo").orEmpty()

    /**
     * Index 0 always meets the condition, so the first record's summary wins when that entry is an
     * object; the "total" test only matters if entry 0 is not.
     */
    private fun record(c: JSONObject): String {
        val arr = c.optJSONArray("records") ?: return ""
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            if (r.optString("type") == "total" || i == 0) return r.optString("summary")
        }
        return ""
    }

    /**
     * Joins every broadcaster name from every broadcast entry, skipping blanks and repeats:
     * ["NBC"] and ["Peacock","NBC"] give "NBC, Peacock".
     */
    private fun broadcasts(comp: JSONObject): String {
        val arr = comp.optJSONArray("broadcasts") ?: return ""
        val names = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val b = arr.optJSONObject(i) ?: continue
            val inner = b.optJSONArray("names") ?: continue
            for (j in 0 until inner.length()) {
                val n = inner.optString(j)
                if (n.isNotBlank()) names.add(n)
            }
        }
        return names.distinct().joinToString(", ")
    }

    /**
     * Takes the lowercase letters and digits between "/500/" and ".png" in a logo URL, so
     * ".../500/bos.png" gives "bos"; any other shape gives "".
     */
    private fun abbrFromLogo(logo: String): String =
        Regex("""/500/([a-z0-9]+)\.png""").find(logo)?.groupValues?.get(1)?.lowercase(Locale.US).orEmpty()

    // ─────────────────────────────────────────────────────────────────
    // Live status map (refresh-card LIVE badges)
    // ─────────────────────────────────────────────────────────────────

    /** Game state plus score, situation, records, colors and odds for one
     *  game, as parsed from an ESPN scoreboard event. */
    data class LiveInfo(
        val state: String,                    // "pre" / "in" / "post"
        val startMs: Long,
        val awayHeadshot: String = "",
        val homeHeadshot: String = "",
        val awayScore: String = "",
        val homeScore: String = "",
        val statusDetail: String = "",        // "3rd" / "Q4 2:15" / "Top 7"
        val leagueId: String = "",
        val situation: EspnSportsApi.Situation = EspnSportsApi.Situation(),
        val awayRecord: String = "",
        val homeRecord: String = "",
        val awayColor: Int = 0,               // team primary color (0 = unknown)
        val homeColor: Int = 0,
        val venue: String = "",
        val broadcast: String = "",           // "FOX, FS1" / "ESPN" / ""
        val oddsDetails: String = "",         // "KC -1" (favored + spread)
        val overUnder: String = "",           // "O/U 44.5"
        // Moneyline per side ("+110" / "-130" / ""); favoredSide is the
        // side whose abbreviation appears in oddsDetails.
        val awayMoneyline: String = "",
        val homeMoneyline: String = "",
        val favoredSide: String = ""          // "away" / "home" / ""
    )

    /**
     * Current state ("in" / "pre" / "post") per game, keyed by gameKey.
     * Scoreboards are cached per (league path, day) within one call and
     * shared across all games on them.
     */
    fun liveStates(ctx: Context, games: List<GameQ>): Map<String, String> {
        // Returns only games that matched an event; games with no ESPN path, no match or no
        // scoreboard are simply absent from the map.
        if (games.isEmpty()) return emptyMap()
        // Per-call cache keyed "path|day"; games on the same day and league reuse one download.
        val scoreboards = HashMap<String, JSONArray?>() // "path|day" → events
        val out = HashMap<String, String>()
        games@ for (g in games) {
            val key = gameKey(g.title, g.startMs)
            val days = longArrayOf(g.startMs, g.startMs - DAY_MS, g.startMs + DAY_MS)
            for (ms in days) {
                val day = dayStr(ms)
                for (path in espnPaths(g.matchup.leagueId)) {
                    val ck = "$path|$day"
                    // getOrPut treats a stored null as absent, so a failed download or parse for a
                    // key is attempted again the next time that key comes up.
                    val events = scoreboards.getOrPut(ck) {
                        httpGet(
                            "https://site.api.espn.com/apis/site/v2/sports/$path/scoreboard?dates=$day&limit=400"
                        )?.let { runCatching { JSONObject(it).optJSONArray("events") }.getOrNull() }
                    } ?: continue
                    val state = matchStateIn(g.matchup, events)
                    if (state != null) {
                        out[key] = state
                        // Stops searching at the first day and path that match, in the same order
                        // as fetchEspn: scheduled day, day before, day after.
                        continue@games
                    }
                }
            }
        }
        return out
    }

    /**
     * Current live info per game, keyed by gameKey. Scoreboards are cached
     * per (league path, day) within one call and shared across all games
     * on them.
     */
    fun liveInfo(ctx: Context, games: List<GameQ>): Map<String, LiveInfo> {
        // Same day-and-path search and per-call scoreboard sharing as liveStates, but keeps the
        // full LiveInfo for each matched game.
        if (games.isEmpty()) return emptyMap()
        val scoreboards = HashMap<String, JSONArray?>() // "path|day" → events
        val out = HashMap<String, LiveInfo>()
        games@ for (g in games) {
            val key = gameKey(g.title, g.startMs)
            val days = longArrayOf(g.startMs, g.startMs - DAY_MS, g.startMs + DAY_MS)
            for (ms in days) {
                val day = dayStr(ms)
                for (path in espnPaths(g.matchup.leagueId)) {
                    val ck = "$path|$day"
                    val events = scoreboards.getOrPut(ck) {
                        httpGet(
                            "https://site.api.espn.com/apis/site/v2/sports/$path/scoreboard?dates=$day&limit=400"
                        )?.let { runCatching { JSONObject(it).optJSONArray("events") }.getOrNull() }
                    } ?: continue
                    // A null here can mean either no matching event, or a match with an
                    // unrecognized state; in both cases the next path or day is tried.
                    val info = matchInfoIn(g.matchup, events)
                    if (info != null) {
                        out[key] = info
                        continue@games
                    }
                }
            }
        }
        return out
    }

    /** "in" / "pre" / "post" for one event matching the two sides, or null. */
    private fun matchStateIn(m: SportsMatchup.Matchup, events: JSONArray): String? =
        matchInfoIn(m, events)?.state

    /** Full live info for the event matching (away, home), or null. */
    private fun matchInfoIn(m: SportsMatchup.Matchup, events: JSONArray): LiveInfo? {
        // Walks the events, accepts a competitor pair in either order, and builds LiveInfo from
        // the first pair that matches.
        for (i in 0 until events.length()) {
            val ev = events.optJSONObject(i) ?: continue
            val comp = ev.optJSONArray("competitions")?.optJSONObject(0) ?: continue
            val comps = comp.optJSONArray("competitors") ?: continue
            if (comps.length() < 2) continue
            val a = comps.optJSONObject(0) ?: continue
            val b = comps.optJSONObject(1) ?: continue
            val forward = sideMatches(m.away, a) && sideMatches(m.home, b)
            val reverse = sideMatches(m.away, b) && sideMatches(m.home, a)
            if (!(forward || reverse)) continue
            val state = ev.optJSONObject("status")?.optJSONObject("type")?.optString("state").orEmpty()
            // The first matching event with a state other than "in", "pre" or "post" ends the scan
            // of this scoreboard with null, with no look at later events.
            if (state !in setOf("in", "pre", "post")) return null
            // Unlike fetchEspnDay, away and home follow which order matched rather than ESPN's
            // homeAway field.
            val away = if (forward) a else b
            val home = if (forward) b else a
            val status = ev.optJSONObject("status")
            val statusType = status?.optJSONObject("type")

            // Live situation (count, outs, runners, down & distance) plus
            // the period and clock from the event status.
            val sit = comp.optJSONObject("situation")
            // With no situation object, counts become -1, bases false and text empty; period and
            // clock still come from the event status.
            val situation = EspnSportsApi.Situation(
                sit?.optInt("balls", -1) ?: -1,
                sit?.optInt("strikes", -1) ?: -1,
                sit?.optInt("outs", -1) ?: -1,
                sit?.optBoolean("onFirst", false) ?: false,
                sit?.optBoolean("onSecond", false) ?: false,
                sit?.optBoolean("onThird", false) ?: false,
                sit?.optString("downDistanceText", "").orEmpty(),
                status?.optInt("period", 0) ?: 0,
                status?.optString("displayClock", "").orEmpty()
            )

            // Betting lines — same ESPN-odds parse as the grid.
            val odds = comp.optJSONArray("odds")?.optJSONObject(0)
            val details = odds?.optString("details", "")?.trim().orEmpty()
            val ou = odds?.optDouble("overUnder", Double.NaN) ?: Double.NaN
            val overUnder = if (!ou.isNaN() && ou > 0) {
                "O/U ${if (ou % 1.0 == 0.0) ou.toInt() else ou}"
            } else ""

            // Because away was picked by match order, the odds keys are swapped when ESPN marks
            // that competitor as home, so each moneyline stays with its team.
            val awayIsAway = away.optString("homeAway") == "away"
            val awayMl = formatMoneyLine(odds?.optJSONObject(if (awayIsAway) "awayTeamOdds" else "homeTeamOdds"))
            val homeMl = formatMoneyLine(odds?.optJSONObject(if (awayIsAway) "homeTeamOdds" else "awayTeamOdds"))
            val awayAbbr = away.optJSONObject("team")?.optString("abbreviation").orEmpty()
            val homeAbbr = home.optJSONObject("team")?.optString("abbreviation").orEmpty()
            // ESPN "details" reads "<abbr> <spread>"; the team whose
            // abbreviation appears there is the favored side.
            fun favors(abbr: String) =
                abbr.isNotBlank() && details.contains(abbr, ignoreCase = true)
            val favoredSide = when {
                details.isBlank() -> ""
                favors(awayAbbr) -> "away"
                favors(homeAbbr) -> "home"
                else -> ""
            }

            // startMs is ESPN's own event time, which may differ from the queried start; broadcast
            // keeps only the first name of the first broadcast entry.
            return LiveInfo(
                state = state,
                startMs = parseEspnDate(ev.optString("date")),
                awayHeadshot = firstHeadshot(away),
                homeHeadshot = firstHeadshot(home),
                awayScore = away.optString("score", ""),
                homeScore = home.optString("score", ""),
                statusDetail = statusType?.optString("shortDetail").orEmpty(),
                leagueId = m.leagueId,
                situation = situation,
                awayRecord = teamRecord(away),
                homeRecord = teamRecord(home),
                awayColor = teamColor(away),
                homeColor = teamColor(home),
                venue = comp.optJSONObject("venue")?.optString("fullName").orEmpty(),
                broadcast = comp.optJSONArray("broadcasts")?.optJSONObject(0)
                    ?.optJSONArray("names")?.optString(0).orEmpty(),
                oddsDetails = details,
                overUnder = overUnder,
                awayMoneyline = awayMl,
                homeMoneyline = homeMl,
                favoredSide = favoredSide
            )
        }
        return null
    }

    /**
     * 0 or missing gives "", positives gain "+": 110 gives "+110", -130 gives "-130".
     */
    private fun formatMoneyLine(json: JSONObject?): String {
        val v = json?.optInt("moneyLine", 0) ?: 0
        return when {
            v == 0 -> ""
            v > 0 -> "+$v"
            else -> "$v"
        }
    }

    /**
     * Null-tolerant twin of record: the first record's summary, or a later "total" one if the
     * first is not an object.
     */
    private fun teamRecord(c: JSONObject?): String {
        c ?: return ""
        val arr = c.optJSONArray("records") ?: return ""
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            if (i == 0 || r.optString("type") == "total") return r.optString("summary")
        }
        return ""
    }

    /**
     * Six hex digits become an opaque ARGB int, so "FF0000" gives 0xFFFF0000; any other length or
     * non-hex text gives 0, which LiveInfo treats as unknown.
     */
    private fun teamColor(c: JSONObject?): Int {
        val hex = c?.optJSONObject("team")?.optString("color").orEmpty()
        if (hex.length != 6) return 0
        return runCatching { 0xFF000000.toInt() or hex.toInt(16) }.getOrDefault(0)
    }

    /** ESPN event ISO date → epoch ms, UTC. */
    private fun parseEspnDate(iso: String): Long {
        if (iso.isBlank()) return 0L
        // A time without seconds parses with the first pattern; a time with seconds fails it at
        // the ':' and is parsed by the second.
        val patterns = listOf("yyyy-MM-dd'T'HH:mm'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
        for (p in patterns) {
            val ms = runCatching {
                SimpleDateFormat(p, Locale.US).apply {
                    timeZone = java.util.TimeZone.getTimeZone("UTC")
                }.parse(iso)?.time ?: 0L
            }.getOrDefault(0L)
            // A zero result is treated as a failure, so if neither pattern parses the method
            // returns 0.
            if (ms > 0L) return ms
        }
        return 0L
    }

    /** Headshot URL of the first leader athlete that has one, or empty. */
    private fun firstHeadshot(c: JSONObject?): String {
        // Checks each leaders category in order and looks only at the top athlete of each,
        // returning the first non-blank headshot.
        c ?: return ""
        c.optJSONArray("leaders")?.let { leaders ->
            for (i in 0 until leaders.length()) {
                val l = leaders.optJSONObject(i) ?: continue
                val inner = l.optJSONArray("leaders") ?: continue
                val head = inner.optJSONObject(0)?.optJSONObject("athlete")
                    ?.opt("headshot") ?: continue
                // Headshot may be a plain URL string or an object carrying it under href; anything
                // else is skipped.
                val url = when (head) {
                    is String -> head
                    is JSONObject -> head.optString("href")
                    else -> ""
                }
                if (url.isNotBlank()) return url
            }
        }
        return ""
    }

    /**
     * One game to look up in a batch; title and startMs form its result key, and the matchup
     * drives league and team matching.
     */
    data class GameQ(
        val matchup: SportsMatchup.Matchup,
        val title: String,
        val startMs: Long
    )

    // ─────────────────────────────────────────────────────────────────

    fun gameKey(title: String, startMs: Long): String =
        FollowRuleStore.normalize(title) + "|" + dayStr(startMs)

    /** Day string (device time zone) a game is keyed and queried under. */
    private fun dayStr(ms: Long): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(ms))

    /**
     * Stores every GameData field except stale, and replaces updatedAt with the current time so
     * cached copies show when they were fetched.
     */
    private fun save(ctx: Context, key: String, d: GameData) {
        prefs(ctx).edit().putString(key, JSONObject().apply {
            put("statusDetail", d.statusDetail)
            put("state", d.state)
            put("displayClock", d.displayClock)
            put("period", d.period)
            put("awayName", d.awayName)
            put("homeName", d.homeName)
            put("awayScore", d.awayScore)
            put("homeScore", d.homeScore)
            put("awayRecord", d.awayRecord)
            put("homeRecord", d.homeRecord)
            put("awayLogo", d.awayLogo)
            put("homeLogo", d.homeLogo)
            put("venue", d.venue)
            put("broadcast", d.broadcast)
            put("updatedAt", System.currentTimeMillis())
            put("oddsDetails", d.oddsDetails)
            put("overUnder", d.overUnder)
            put("awayMoneyline", d.awayMoneyline)
            put("homeMoneyline", d.homeMoneyline)
            put("favoredSide", d.favoredSide)
        }.toString()).apply()
    }

    /**
     * All cached games live as JSON strings in one app-private preferences file.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns the UTF-8 body of a 200 response, or null on any other status, timeout or exception;
     * connect and read each allow 6 seconds.
     */
    private fun httpGet(url: String): String? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000
            readTimeout = 6000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "HudsonTV")
        }
        // Non-200 responses are disconnected and yield null, without reading the error body.
        if (conn.responseCode != 200) { conn.disconnect(); null }
        else conn.inputStream.use { s ->
            BufferedReader(InputStreamReader(s, Charsets.UTF_8)).readText()
        }
    }.getOrNull()
}
