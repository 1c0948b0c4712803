package com.obrivio.tv.data

import android.content.Context
import com.obrivio.tv.guide.TvGuideEpgManager

/**
 * Cross-references the user's favourite teams against the EPG cache and
 * returns the channels carrying that team within a look-ahead window.
 *
 * Strategy: scan every cached programme on-demand for whole-word matches
 * against the selected teams' searchTerms. Plus league-broadcaster fallback
 * via [affiliatedStreamIds] for games without explicit team names in titles.
 */
object  SportsCurator {

    /** Result of a single match — which channel + which team + which programme. */
    data class Match(
        val streamId: String,
        val matchedTeam: TeamsCatalog.Team,
        val program: TvGuideEpgManager.GuideProgram,
        val airingNow: Boolean,
        /** True when the programme title looks like a live game broadcast. */
        val isLikelyGame: Boolean = false,
    )

    /**
     * Scan [channels]' cached EPG programmes for any programme title containing
     * any of the user's favourite team names.
     *
     * @param windowMs  how far ahead to look for matches. Default 6 h. Callers
     *                  that want a 24 h "next 24 hours" view pass 24 * 60 * 60 * 1000.
     */
    fun curate(
        ctx: Context,
        channels: List<XtreamChannel>,
        windowMs: Long = 6L * 60 * 60 * 1000,
    ): List<Match> {
        val terms = FavoriteTeamsManager.searchTerms(ctx)
        /**
         * This returns nothing when there are no search terms, even if teams are selected.
         */
        if (terms.isEmpty() || channels.isEmpty()) return emptyList()

        /**
         * When a title names two selected teams, `firstOrNull` credits the one that comes first in
         * this list.
         */
        val selected = FavoriteTeamsManager.getSelected(ctx)
        val now = System.currentTimeMillis()
        /**
         * With the default window, `horizon` is `now` + 21,600,000 ms (6 × 60 × 60 × 1000). The 24
         * h variant adds 86,400,000 ms.
         */
        val horizon = now + windowMs
        val out = mutableListOf<Match>()

        for (ch in channels) {
            // Skip news/talk shows — title-matching there causes false positives.
            if (isNewsOrTalkChannel(ch.name)) continue
            val progs = TvGuideEpgManager.get(ch)
            if (progs.isEmpty()) continue
            for (p in progs) {
                // Ended programmes are skipped rather than ending the loop, because the list
                // starts with past entries. A programme ending exactly at `now` is kept.
                if (p.endMs < now) continue
                // The `break` is correct only if `progs` is sorted by start time. A programme
                // starting exactly at `horizon` is still scanned, because only a start strictly
                // after it ends the loop.
                if (p.startMs > horizon) break   // sorted ascending; rest are further out
                // Exclude programme titles that signal non-game content.
                val titleLower = p.title.lowercase()
                // This filter runs before team matching and applies even on sports channels. A
                // title like "celtics postgame" is dropped, and so is any title that merely
                // contains "news" or "report".
                if (isNonGameProgramTitle(titleLower)) continue
                // Find which favourite team matches this programme, using whole-word
                // matching (word-boundary check) to avoid substring false positives
                // e.g. "kings" shouldn't match "Kingsman".
                val team = selected.firstOrNull { t ->
                    val terms = t.searchTerms
                    // This `terms` is the team's own list and is separate from the outer one
                    // checked at the top of `curate`. The title is lowercased but the term is used
                    // as given, so only lowercase terms can ever match.
                    terms.any { term -> containsWholeWord(titleLower, term) }
                } ?: continue
                // Require a game-broadcast signal: title hints or sports channel.
                val gameTitle = looksLikeGameBroadcast(titleLower)
                val sportsChan = isSportsChannelName(ch.name)
                // One signal is enough: either a game-like title or a sports channel name.
                // `isLikelyGame` records only the title signal, so a sports-channel hit with a
                // plain title still ranks below titled games.
                if (!gameTitle && !sportsChan) continue
                // Matches are appended in channel order. Any ranking comes from the sort at the
                // end.
                out += Match(
                    streamId = ch.streamId,
                    matchedTeam = team,
                    program = p,
                    airingNow = p.startMs <= now && now <= p.endMs,
                    isLikelyGame = gameTitle,
                )
                break // one match per channel — the soonest programme wins
            }
        }

        // Sort airing-now first, then game-broadcast titles, then soonest start.
        return out.sortedWith(compareBy({ !it.airingNow }, { !it.isLikelyGame }, { it.program.startMs }))
    }

    /** True when the channel is almost certainly a news or talk show, not a game broadcaster. */
    private fun isNewsOrTalkChannel(name: String): Boolean {
        val n = name.lowercase()
        // This is plain substring matching, not whole-word matching. "talk" rejects any name
        // containing it. The padded " news" and "news " need a space on one side, so "newsmax" and
        // "newsnation" are listed on their own.
        return NEWS_TALK_MARKERS.any { n.contains(it) }
    }

    /** True when the programme title contains words indicating non-game content. */
    private fun isNonGameProgramTitle(titleLower: String): Boolean =
        NON_GAME_TITLE_MARKERS.any { titleLower.contains(it) }

    /**
     * True when the programme title looks like a live game broadcast — typically
     * contains "vs", "@", or live-sport keywords. Used to require an extra signal
     * beyond just team-name match before surfacing a match.
     */
    private fun looksLikeGameBroadcast(titleLower: String): Boolean =
        GAME_TITLE_MARKERS.any { titleLower.contains(it) }

    /**
     * True when the channel name looks like a sports broadcaster (ESPN, Fox Sports,
     * NFL Network, etc.) so programmes from it are likely live game feeds.
     * News/talk channels never count.
     */
    private fun isSportsChannelName(name: String): Boolean {
        // `n` is lowercased for the marker check, but `isNewsOrTalkChannel` takes the raw name and
        // does its own lowercasing.
        val n = name.lowercase()
        // The news check runs first so that a name like "ESPNews", which contains the sports
        // marker "espn", is still rejected.
        if (isNewsOrTalkChannel(name)) return false
        // Padded markers such as " sport " only hit when the word sits inside the name with a
        // space on both sides.
        return SPORTS_CHANNEL_MARKERS.any { n.contains(it) }
    }

    /**
     * Returns true when [needle] appears in [haystack] as a whole word (or phrase)
     * — i.e., not surrounded by other alphanumeric characters. For example,
     * "kings" matches " kings " but not "kingsman".
     *
     * Multi-word needles ("golden state") are matched at whole-phrase boundaries:
     * the character immediately before the match and after it must not be a
     * letter or digit (string boundaries count as neither).
     */
    private fun containsWholeWord(haystack: String, needle: String): Boolean {
        // `indexOf("")` finds a hit at every index, so without this guard an empty term could
        // match any title.
        if (needle.isEmpty()) return false
        var idx = 0
        while (true) {
            idx = haystack.indexOf(needle, idx)
            if (idx < 0) return false
            // String edges stand in as a space, so a needle at the very start or end counts as
            // bounded. For example, "kings" in "kings vs ducks" has ' ' before it (edge) and ' '
            // after it, so it passes.
            val before = if (idx == 0) ' ' else haystack[idx - 1]
            val afterIdx = idx + needle.length
            val after = if (afterIdx >= haystack.length) ' ' else haystack[afterIdx]
            // Pass only if neither neighbour is a word character.
            if (!before.isLetterOrDigit() && !after.isLetterOrDigit()) return true
            // This advances by one character rather than by `needle.length`, so a failed hit does
            // not hide a later one. In "kingsman vs kings" the hit at 0 fails on the 'm', and the
            // one at 12 then passes.
            idx += 1 // keep scanning
        }
    }

    /** Convenience: just the stream IDs, deduped. (6 h window) */
    fun matchedStreamIds(ctx: Context, channels: List<XtreamChannel>): List<String> =
        curate(ctx, channels).map { it.streamId }.distinct()

    /**
     * Same as [matchedStreamIds] but scanning the full next 24 hours.
     */
    fun matchedStreamIdsNext24h(ctx: Context, channels: List<XtreamChannel>): List<String> =
        curate(ctx, channels, windowMs = 24L * 60 * 60 * 1000).map { it.streamId }.distinct()

    /** True if user has any favourites — callers can use this to gate UI hints. */
    fun hasAnyFavourites(ctx: Context): Boolean = FavoriteTeamsManager.count(ctx) > 0

    /**
     * "Affiliated" channels — broadcasters associated with any of the user's
     * favourite teams via [TEAM_BROADCASTERS] (team-specific) or
     * [LEAGUE_BROADCASTERS] (league-wide). These are channels where the
     * favorite teams might air even when EPG text doesn't literally name the
     * team.
     *
     * Returns the stream IDs from [matchedStreamIdsNext24h] first, followed by
     * the remaining channels whose name/epgChannelId contains any marker as a
     * whole word.
     */
    fun affiliatedStreamIds(
        ctx: Context,
        channels: List<XtreamChannel>,
    ): List<String> {
        val selected = FavoriteTeamsManager.getSelected(ctx)
        // Even with no curated matches, affiliated channels can still be returned here as long as
        // a team is selected.
        if (selected.isEmpty() || channels.isEmpty()) return emptyList()

        // `toMutableSet` keeps insertion order, so the curated order (airing now, likely game,
        // soonest) survives into the result.
        val knownMatches = matchedStreamIdsNext24h(ctx, channels).toMutableSet()
        val markers = mutableSetOf<String>()
        for (team in selected) {
            // The team's own search terms of four or more characters count as markers too.
            markers += team.searchTerms.filter { it.length >= 4 }
            // Team-specific broadcasters.
            TEAM_BROADCASTERS[team.id]?.forEach { markers += it.lowercase() }
            // League-wide broadcasters (fall back to whatever covers the league
            // even when the team itself has no explicit mapping).
            LEAGUE_BROADCASTERS[team.league]?.forEach { markers += it.lowercase() }
        }

        val out = mutableSetOf<String>()
        for (ch in channels) {
            // Channels already in `knownMatches` are skipped so each appears only once, in its
            // curated position.
            if (ch.streamId in knownMatches) continue
            if (isNewsOrTalkChannel(ch.name)) continue
            val blob = "${ch.name} ${ch.epgChannelId}".lowercase()
            // The blob is blank only when both the name and the EPG id are blank, leaving just the
            // joining space.
            if (blob.isBlank()) continue
            // Require a whole-word boundary on the marker; markers shorter than
            // three characters are ignored.
            if (markers.any { it.length >= 3 && containsWholeWord(blob, it) }) out.add(ch.streamId)
        }
        // `out` never holds an id from `knownMatches`, so the result has no duplicates. Curated
        // ids come first, then affiliated ones in channel order.
        return knownMatches.toList() + out.toList()
    }

    /**
     * Curated team-id → regional/national broadcaster mapping. A channel counts
     * when its lowercased name or EPG id contains ANY of the listed markers as
     * a whole word. One entry per favourite-team `id` (see [TeamsCatalog]).
     */
    private val TEAM_BROADCASTERS: Map<String, List<String>> = mapOf(
        // ── MLB ────────────────────────────────────────────────────────────
        "mlb_nyy" to listOf("YES Network", "YES"),
        "mlb_bos" to listOf("NESN"),
        "mlb_nym" to listOf("SNY"),
        "mlb_phi" to listOf("NBC Sports Philadelphia"),
        "mlb_was" to listOf("MASN"),
        "mlb_atl" to listOf("Bally Sports Southeast", "Truist"),
        "mlb_mia" to listOf("Bally Sports Florida"),
        "mlb_pit" to listOf("SportsNet Pittsburgh"),
        "mlb_bal" to listOf("MASN"),
        "mlb_mil" to listOf("Bally Sports Wisconsin"),
        "mlb_min" to listOf("Bally Sports North"),
        "mlb_kc"  to listOf("Bally Sports Kansas City"),
        "mlb_hou" to listOf("Space City Home Network"),
        "mlb_tex" to listOf("Bally Sports Southwest"),
        "mlb_stl" to listOf("Bally Sports Midwest"),
        "mlb_chc" to listOf("Marquee"),
        "mlb_cws" to listOf("NBC Sports Chicago"),
        "mlb_det" to listOf("Bally Sports Detroit"),
        "mlb_cle" to listOf("Bally Sports Great Lakes"),
        "mlb_cin" to listOf("Bally Sports Ohio"),
        "mlb_lad" to listOf("Spectrum SportsNet LA"),
        "mlb_laa" to listOf("Bally Sports West"),
        "mlb_sd"  to listOf("Bally Sports San Diego"),
        "mlb_sf"  to listOf("NBC Sports Bay Area"),
        "mlb_oak" to listOf("NBC Sports California"),
        "mlb_sea" to listOf("ROOT Sports"),
        "mlb_tor" to listOf("Sportsnet"),
        "mlb_tb"  to listOf("Bally Sports Sun"),
        "mlb_ari" to listOf("Diamondbacks", "DBacks"),
        "mlb_col" to listOf("AT&T SportsNet Rocky Mountain"),
        // ── NBA ────────────────────────────────────────────────────────────
        "nba_bos" to listOf("NBC Sports Boston"),
        "nba_nyk" to listOf("MSG Network", "MSG"),
        "nba_bkn" to listOf("YES Network", "YES"),
        "nba_phi" to listOf("NBC Sports Philadelphia"),
        "nba_was" to listOf("Monumental Sports"),
        "nba_atl" to listOf("Bally Sports Southeast"),
        "nba_mia" to listOf("Bally Sports Sun"),
        "nba_orl" to listOf("Bally Sports Florida"),
        "nba_cha" to listOf("Bally Sports Southeast"),
        "nba_chi" to listOf("NBC Sports Chicago"),
        "nba_cle" to listOf("Bally Sports Ohio"),
        "nba_det" to listOf("Bally Sports Detroit"),
        "nba_ind" to listOf("Bally Sports Indiana"),
        "nba_mil" to listOf("Bally Sports Wisconsin"),
        "nba_min" to listOf("Bally Sports North"),
        "nba_dal" to listOf("Bally Sports Southwest"),
        "nba_hou" to listOf("Space City Home Network"),
        "nba_sas" to listOf("Bally Sports Southwest"),
        "nba_mem" to listOf("Bally Sports Southeast"),
        "nba_no"  to listOf("Bally Sports New Orleans"),
        "nba_okc" to listOf("Bally Sports Oklahoma"),
        "nba_por" to listOf("ROOT Sports"),
        "nba_uta" to listOf("AT&T SportsNet Rocky Mountain", "KJZZ"),
        "nba_den" to listOf("Altitude"),
        "nba_phx" to listOf("Bally Sports Arizona"),
        "nba_sac" to listOf("NBC Sports California"),
        "nba_gsw" to listOf("NBC Sports Bay Area"),
        "nba_lal" to listOf("Spectrum SportsNet"),
        "nba_lac" to listOf("Bally Sports SoCal"),
        // ── NHL ────────────────────────────────────────────────────────────
        "nhl_bos" to listOf("NESN"),
        "nhl_nyr" to listOf("MSG Network", "MSG"),
        "nhl_nyi" to listOf("MSG SportsNet"),
        "nhl_njd" to listOf("MSG"),
        "nhl_phi" to listOf("NBC Sports Philadelphia"),
        "nhl_was" to listOf("Monumental Sports"),
        "nhl_pit" to listOf("SportsNet Pittsburgh"),
        "nhl_buf" to listOf("MSG Western New York"),
        "nhl_det" to listOf("Bally Sports Detroit"),
        "nhl_tb"  to listOf("Bally Sports Sun"),
        "nhl_fla" to listOf("Bally Sports Florida"),
        "nhl_car" to listOf("Bally Sports South"),
        "nhl_min" to listOf("Bally Sports North"),
        "nhl_chi" to listOf("NBC Sports Chicago"),
        "nhl_col" to listOf("Altitude"),
        "nhl_dal" to listOf("Bally Sports Southwest"),
        "nhl_nsh" to listOf("Bally Sports South"),
        "nhl_stl" to listOf("Bally Sports Midwest"),
        "nhl_ari" to listOf("Bally Sports Arizona"),
        "nhl_lak" to listOf("Bally Sports SoCal"),
        "nhl_ana" to listOf("Bally Sports West"),
        "nhl_sjs" to listOf("NBC Sports California"),
        "nhl_sea" to listOf("ROOT Sports"),
    )

    /**
     * League-wide broadcasters. When a user follows ANY team in a league,
     * channels carrying these (regardless of which favorite occurs in the
     * EPG, if any) become "affiliated".
     */
    private val LEAGUE_BROADCASTERS: Map<com.obrivio.tv.data.TeamsCatalog.League, List<String>> = mapOf(
        com.obrivio.tv.data.TeamsCatalog.League.NFL to
            listOf("NFL Network", "NFL RedZone", "NFL Channel", "ESPN", "FOX Sports", "CBS Sports", "NBC Sports"),
        com.obrivio.tv.data.TeamsCatalog.League.NBA to
            listOf("NBA TV", "NBA Channel", "ESPN", "TNT", "TBS"),
        com.obrivio.tv.data.TeamsCatalog.League.MLB to
            listOf("MLB Network", "ESPN", "FOX Sports", "TBS"),
        com.obrivio.tv.data.TeamsCatalog.League.NHL to
            listOf("NHL Network", "ESPN", "TNT"),
        com.obrivio.tv.data.TeamsCatalog.League.NCAA to
            listOf("ESPN", "FOX Sports", "CBS Sports", "NBC Sports", "Big Ten Network", "BTN",
                   "SEC Network", "ACC Network", "Pac-12", "Longhorn"),
        com.obrivio.tv.data.TeamsCatalog.League.WRESTLING to
            listOf("WWE", "AEW"),
        com.obrivio.tv.data.TeamsCatalog.League.EPL to
            listOf("NBC Sports", "Peacock", "USA Network", "ESPN+", "Premier League"),
    )

    /**
     * News / talk / highlight show keywords — channels that frequently mention
     * team names in their programme titles but do NOT air live games.
     * Using channel-name matching so it's robust against varying EPG title formats.
     */
    private val NEWS_TALK_MARKERS = listOf(
        " news", "news ",                      // "Fox News", "ESPN News"
        "headline", "cnn", "fox news", "msnbc", "bbc",
        "newsmax", "newsnation",
        "cnbc", "bloomberg",
        "weather",
        "espnews",
        "nfl network red",
        "nfl redzone recap",
        "first take", "get up", "around the horn",
        "pti",
        "sportscenter",
        "talk", "podcast",
    )

    /**
     * Programme title keywords that signal the content is NOT a live game broadcast.
     * Used in [curate] to skip programmes like "First Take" or "SportsCenter" that
     * frequently mention team names but aren't game feeds.
     */
    private val NON_GAME_TITLE_MARKERS = listOf(
        "news", "first take", "get up", "morning show", "tonight show",
        "sportscenter", "around the horn", "pardon the interruption",
        "press conference", "post-game", "postgame", "post game",
        "pre-game", "pregame", "pre game",
        "highlights", "top 10", "top ten",
        "magazine", "weekly", "recap", "rewind",
        "this week in", "year in review",
        "draft special", "rumor", "podcast", "report",
        "all-access", "behind the scenes", "documentary",
        "film room", "film breakdown", "analysis",
    )

    /**
     * Title markers that signal the programme is likely a live game broadcast.
     * Requires at least one match for a channel that's NOT already identified as
     * a sports channel by name.
     */
    private val GAME_TITLE_MARKERS = listOf(
        " vs ", " vs. ", " v. ", " at ", " @ ",
        "live: ", "live -",
        "nfl football", "nba basketball", "mlb baseball", "nhl hockey",
        "college football", "college basketball",
        "saturday night football", "monday night football",
        "thursday night football", "sunday night football",
        "world series", "super bowl", "playoff", "championship",
    )

    /**
     * Channel-name markers that confirm the channel regularly broadcasts live games.
     * All lowercase — checked as substrings of the lowercased channel name.
     */
    private val SPORTS_CHANNEL_MARKERS = listOf(
        "espn", "fox sports", "nbc sports", "cbs sports",
        "nfl network", "nfl redzone", "nba tv", "nhl network", "mlb network",
        "mls", "tennis channel", "golf channel",
        "big ten", "sec network", "acc network", "pac-12", "pac 12",
        "longhorn", "tudn", "fubo sports", "bein sports", "willow",
        "altitude", "marquee", "yes network", "msg", "spectrum sportsnet",
        "bally sports", "root sports", "at&t sportsnet",
        " sport ", " sports ", "sports hd", "sportsnet",
        "premier league", "uefa", "fifa",
    )
}
