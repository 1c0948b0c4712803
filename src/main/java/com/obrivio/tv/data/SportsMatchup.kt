package com.obrivio.tv.data

import android.content.Context

/**
 * Turns a guide title like `"PITT vs CAR"` or `"New England Patriots @ Miami Dolphins"`
 * into a [Matchup] whose two sides are resolved to teams from [SportsCatalog].
 *
 * Resolution is token-driven: each side is split into words, each word looks up the alias
 * phrases starting with it, and an alias only counts if the whole phrase appears as a
 * word-run in that side.
 */
object SportsMatchup {

    data class Side(val label: String, val team: SportsCatalog.Team?)

    data class Matchup(val away: Side, val home: Side) {
        /** Best available league id (from whichever side resolved). */
        val leagueId: String get() = away.team?.leagueId ?: home.team?.leagueId.orEmpty()
    }

    /**
     * Whitespace is required on both sides, so "at" or "v" inside a word such as "Atlanta" never
     * splits a title; matching ignores case.
     */
    private val SEP = Regex("""\s+(?:vs\.?|@|at|v)\s+""", RegexOption.IGNORE_CASE)

    fun looksLikeGame(title: String): Boolean = SEP.containsMatchIn(title)

    fun parse(ctx: Context, title: String): Matchup? {
        val core = stripLeaguePrefix(title)
            .replace(Regex("""\([^)]*\)"""), " ")   // "(ESPN)" channel tags
            .replace(Regex("""\s+"""), " ").trim()
        // limit = 2 splits only at the first separator, so any later "vs" or "@" stays in the home
        // side.
        val parts = SEP.split(core, limit = 2)
        if (parts.size != 2) return null
        val left = parts[0].trim()
        val right = parts[1].trim()
        if (left.isBlank() || right.isBlank()) return null
        // The full title is passed along so that the league prefix and bracketed tags stripped
        // above can still act as league markers.
        val awayTeam = resolve(ctx, left, title)
        val homeTeam = resolve(ctx, right, title)
        // One unresolved side is kept under its raw label; only a title where neither side
        // resolves is rejected.
        if (awayTeam == null && homeTeam == null) return null
        return Matchup(
            away = Side(awayTeam?.name ?: cleanSide(left), awayTeam),
            home = Side(homeTeam?.name ?: cleanSide(right), homeTeam),
        )
    }

    /** "NBA: Thunder vs Lakers" → "Thunder vs Lakers" (only for a short prefix before the colon). */
    private fun stripLeaguePrefix(t: String): String {
        val i = t.indexOf(':')
        // The colon must sit at index 1..26, e.g. "NBA: Thunder vs Lakers" has i = 3; a leading
        // colon or a long sentence before one is left alone.
        return if (i in 1..26 && !SEP.containsMatchIn(t.substring(0, i))) t.substring(i + 1).trim() else t
    }

    private fun cleanSide(s: String): String = s.replace(Regex("""\(.*?\)"""), "").trim()

    private class AliasEntry(val phrase: String, val team: SportsCatalog.Team)

    @Volatile private var tokenIndex: Map<String, List<AliasEntry>>? = null
    @Volatile private var tokenIndexFor: List<SportsCatalog.Team>? = null

    /** first-word → candidate aliases, so a side resolves in O(words) not O(teams×aliases). */
    private fun tokenIndex(ctx: Context): Map<String, List<AliasEntry>> {
        val teams = SportsCatalog.allTeams(ctx)
        // The cache is valid only for the identical team list instance; a different list from
        // allTeams causes a rebuild.
        tokenIndex?.let { if (tokenIndexFor === teams) return it }
        return synchronized(this) {
            // Checked again under the lock so concurrent callers build the index only once per
            // team list.
            tokenIndex?.let { if (tokenIndexFor === teams) return it }
            val map = HashMap<String, MutableList<AliasEntry>>()
            for (t in teams) for (a in t.aliases) {
                val n = SportsCatalog.norm(a)
                // indexed by FIRST word; the whole alias is verified as a padded substring.
                val key = n.substringBefore(' ')
                if (key.isNotBlank()) {
                    map.getOrPut(key) { mutableListOf() }
                        .add(AliasEntry(" $n ", t))
                }
            }
            map.also { tokenIndex = it; tokenIndexFor = teams }
        }
    }

    private fun resolve(ctx: Context, side: String, fullTitle: String): SportsCatalog.Team? {
        val words = SportsCatalog.norm(side)
        val padded = " $words "
        val padTitle = " ${SportsCatalog.norm(fullTitle)} "
        val idx = tokenIndex(ctx)
        // candidates whose whole alias appears as a word-run in this side
        val hits = words.split(' ').asSequence()
            .flatMap { idx[it].orEmpty().asSequence() }
            .filter { padded.contains(it.phrase) }
            .map { it.team }.distinct().toList()
        if (hits.isEmpty()) return null
        if (hits.size == 1) return hits[0]

        // a) the first candidate whose league marker appears in the full title wins.
        val markers = SportsCatalog.leagueMarkers(ctx)
        // Ties keep the order in which words appear in the side, then the catalog order.
        val scored = hits.filter { team ->
            markers[team.leagueId].orEmpty().any { padTitle.contains(" $it ") }
        }
        if (scored.size == 1) return scored[0]
        if (scored.size > 1) return scored.first()

        // b) otherwise prefer a candidate that has a logo, else the first one.
        return hits.firstOrNull { !it.logo.isBlank() } ?: hits.first()
    }
}
