package com.obrivio.tv.data

import android.content.Context
import com.obrivio.tv.R
import com.obrivio.tv.admin.R2Helper
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * The sports vocabulary — the leagues, and every team inside them.
 *
 * A bundled copy (res/raw/sports_catalog.json) is the offline bootstrap;
 * refreshFromR2() replaces it with the R2 copy (sports/catalog.json) at most
 * once an hour after the catalog has been loaded.
 *
 * Structure: every league is {id,name,sport,level,markers,teams},
 * every team {id,name,aliases,logo}; a parsed Team also carries its
 * league's id, name, sport and level.
 */
object SportsCatalog {

    data class Team(
        val id: String,
        val name: String,
        val aliases: List<String>,
        val leagueId: String,
        val leagueName: String,
        val sport: String,
        val level: String,
        val logo: String = ""
    ) {
        /** League id, as the sports hub's league filters name it. */
        val league: String get() = leagueId
        /** Stable key of this team across leagues ("league:id"). */
        val key: String get() = "$leagueId:$id"
    }

    data class League(
        val id: String,
        val name: String,
        val sport: String,
        val level: String,
        val markers: List<String>,
        val teams: List<Team>
    )

    @Volatile private var cache: List<League>? = null
    @Volatile private var markerCache: Map<String, List<String>>? = null
    @Volatile private var allTeamsCache: List<Team>? = null

    /** All leagues (parsed once from the bundled JSON). `ctx` seeds the parse. */
    fun leagues(ctx: Context): List<League> = cache ?: synchronized(this) {
        // Double-checked under the lock, so the bundled JSON is parsed once. All three caches are
        // filled from the same parsed list.
        cache ?: parse(loadJson(ctx)).also { built ->
            cache = built
            markerCache = built.associate { it.id to it.markers }
            allTeamsCache = built.flatMap { it.teams }
        }
    }

    /** Every team of the catalog loaded so far (empty before the first [leagues] call). */
    val teams: List<Team> get() = allTeamsCache ?: emptyList()

    /** Every team across every league. */
    fun allTeams(ctx: Context): List<Team> = allTeamsCache ?: run {
        val built = leagues(ctx)
        // Rebuilds the flat team list from the leagues if this cache is still unset.
        allTeamsCache ?: built.flatMap { it.teams }.also { allTeamsCache = it }
    }

    /**
     * Linear scan; with duplicate ids the first team in league order wins.
     */
    fun teamById(ctx: Context, id: String): Team? = allTeams(ctx).firstOrNull { it.id == id }

    /** league id → markers. */
    fun leagueMarkers(ctx: Context): Map<String, List<String>> {
        if (markerCache == null) leagues(ctx)
        // Returns an empty map if no catalog could be loaded.
        return markerCache ?: emptyMap()
    }

    // ── Hourly pull from R2 — REPLACES the cache when fresh + parsable ──
    @Volatile private var lastR2Ms: Long = 0
    fun refreshFromR2(ctx: Context) {
        val now = System.currentTimeMillis()
        // The hour limit only applies once a catalog is loaded; until then every call tries R2.
        // lastR2Ms is set before the fetch, so a failed or unparsable pull still uses up that
        // hour.
        if (cache != null && now - lastR2Ms < 3_600_000L) return       // ≤ 1 pull/hour once loaded
        lastR2Ms = now
        val body = runCatching { R2Helper.getObject("sports/catalog.json") }.getOrNull() ?: return
        val parsed = runCatching { parse(JSONObject(body)) }.getOrNull()
        // Only replace the bootstrap copy when R2 parsed to something usable —
        // never let a bad/empty R2 push strip the bundled fallback.
        if (!parsed.isNullOrEmpty()) synchronized(this) {
            cache = parsed
            markerCache = parsed.associate { it.id to it.markers }
            allTeamsCache = parsed.flatMap { it.teams }
        }
    }

    // ───────────────────────────── matching ─────────────────────────────
    private val NORM_NONALNUM = Regex("[^a-z0-9]+")
    private val NORM_WS = Regex("\\s+")

    /** Lowercase + strip non-alphanumeric (→ single space) + trim. */
    fun norm(s: String): String = s.lowercase().replace(NORM_NONALNUM, " ").trim().replace(NORM_WS, " ")

    // boundary contains: phrase present between non-alnum edges
    private fun containsPhrase(titleNorm: String, phrase: String): Boolean {
        if (phrase.isBlank()) return false
        // Padding both sides with spaces makes this a whole-word match, because norm leaves single
        // spaces only. "ohio state" matches in "ohio state buckeyes" but not in "ohio statesman".
        // Markers are compared as given, so they must already be in norm form to ever match.
        return " $titleNorm ".contains(" $phrase ")
    }

    /**
     * Match a team ONLY when (a) one of its aliases appears as a whole-word
     * phrase in the title's norm, (b) none of [otherMarkers] appears, and
     * (c) the category mentions "sport", one of [ownMarkers] appears, or the
     * title looks like a game.
     */
    fun titleMatchesTeam(team: Team, rawTitle: String, category: String,
                         ownMarkers: List<String>, otherMarkers: List<String>): Boolean {
        return titleMatches(team.aliases, rawTitle, category, ownMarkers, otherMarkers)
    }

    /** Generalised alias guard. Accept iff:
     *   (a) an alias appears as a whole-word phrase in the title,
     *   (b) none of [otherMarkers] does,
     *   (c) the category mentions "sport", one of [ownMarkers] appears in the
     *       title, or the title looks like a game,
     *   (d) when [sports] is non-empty, the title's derived sport (detectSport,
     *       else the college season for [startMs]) must be one of them.
     */
    fun titleMatches(aliases: List<String>, rawTitle: String, category: String,
                     ownMarkers: List<String>, otherMarkers: List<String>,
                     sports: List<String> = emptyList(), channelName: String = "",
                     startMs: Long = 0L): Boolean {
        val t = norm(rawTitle)
        val match = aliases.any { a ->
            containsPhrase(t, norm(a)) && otherMarkers.none { m -> containsPhrase(t, m) }
        }
        // Fails when no alias matches, and also when a matching alias is found but any of
        // otherMarkers appears in the title.
        if (!match) return false
        val cat = category.lowercase()
        val ownOk = cat.contains("sport") ||
            ownMarkers.any { containsPhrase(t, it) } ||
            SportsMatchup.looksLikeGame(rawTitle)
        if (!ownOk) return false
        if (sports.isEmpty()) return true
        // With no keyword hit, the sport falls back to the college season of startMs, or of now
        // when startMs is 0 or negative.
        val derived = detectSport(rawTitle, category, channelName).ifEmpty {
            collegeSeasonSport(if (startMs > 0) startMs else System.currentTimeMillis())
        }
        return derived in sports
    }

    // Sport keywords for deriving a channel's sport; checked in this order.
    private val SPORT_MARKERS: Map<String, List<String>> = linkedMapOf(
        "football" to listOf("football", "cfb", "ncaaf"),
        "basketball" to listOf("basketball", "cbb", "ncaab", "mbb", "wbb", "hoops"),
        "baseball" to listOf("baseball", "cws"), "softball" to listOf("softball"),
        "hockey" to listOf("hockey"), "soccer" to listOf("soccer", "futbol"),
        "volleyball" to listOf("volleyball"), "gymnastics" to listOf("gymnastics"),
        "wrestling" to listOf("wrestling")
    )

    /** Canonical sport KEYS — exactly the keys detectSport emits. */
    fun getSportKeys(): List<String> = SPORT_MARKERS.keys.toList()

    /** Display label for a sport key; unknown keys get their first letter capitalised. */
    fun sportLabel(key: String): String = when (key) {
        "baseball" -> "Baseball"; "softball" -> "Softball"; "football" -> "Football"
        "basketball" -> "Basketball"; "hockey" -> "Hockey"; "soccer" -> "Soccer"
        "wrestling" -> "Wrestling"; "volleyball" -> "Volleyball"; "gymnastics" -> "Gymnastics"
        else -> key.replaceFirstChar { it.uppercase() }
    }

    /** First sport whose marker appears in the title/group/name — "" when none does. */
    fun detectSport(title: String, category: String, channelName: String = ""): String {
        // Title, category and channel name are searched together. The first entry in SPORT_MARKERS
        // order wins, so a text naming both "football" and "basketball" yields "football".
        val t = norm("$title $category $channelName")
        return SPORT_MARKERS.entries
            .firstOrNull { (_, markers) -> markers.any { containsPhrase(t, it) } }
            ?.key ?: ""
    }

    /** College season: Aug–Jan → football; Feb–Apr → basketball; May–Jul → baseball. */
    fun collegeSeasonSport(ms: Long): String {
        // Calendar.MONTH is zero-based and uses the device's default time zone: 0 = January, 7 =
        // August.
        val m = Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.MONTH)
        return when (m) {
            7, 8, 9, 10, 11, 0 -> "football"
            1, 2, 3 -> "basketball"
            else -> "baseball"
        }
    }

    // ─────────────────────────────── parse ───────────────────────────────
    private fun loadJson(ctx: Context): JSONObject = runCatching {
        // A missing or unreadable resource yields an empty league list. That empty list is cached
        // like any other, so leagues() stays empty until a refresh from R2 replaces it.
        ctx.resources.openRawResource(R.raw.sports_catalog)
            .bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
    }.getOrElse { JSONObject().put("leagues", JSONArray()) }

    private fun parse(root: JSONObject): List<League> {
        val arr = root.optJSONArray("leagues") ?: return emptyList()
        val out = ArrayList<League>(arr.length())
        for (i in 0 until arr.length()) {
            val lo = arr.optJSONObject(i) ?: continue
            // optString gives "" for a missing key, so leagues and teams with absent fields are
            // kept with empty strings.
            val id = lo.optString("id"); val name = lo.optString("name")
            val sport = lo.optString("sport"); val level = lo.optString("level")
            val markers = lo.optJSONArray("markers")?.let { a ->
                (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
            } ?: emptyList()
            val teamsJ = lo.optJSONArray("teams") ?: JSONArray()
            val teams = ArrayList<Team>(teamsJ.length())
            for (j in 0 until teamsJ.length()) {
                // Entries that are not JSON objects are skipped, not treated as errors.
                val to = teamsJ.optJSONObject(j) ?: continue
                // Blank aliases are dropped. A team left with no aliases can never pass
                // titleMatches.
                val aliases = to.optJSONArray("aliases")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
                } ?: emptyList()
                teams.add(
                    Team(
                        id = to.optString("id"),
                        name = to.optString("name"),
                        aliases = aliases,
                        leagueId = id, leagueName = name, sport = sport, level = level,
                        logo = to.optString("logo")
                    )
                )
            }
            out.add(League(id, name, sport, level, markers, teams))
        }
        return out
    }
}
