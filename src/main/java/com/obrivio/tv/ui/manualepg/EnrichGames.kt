package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.SportsMatchup
import com.obrivio.tv.data.SportsScores
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Look up ESPN live state + real start time for today's matchups and cache them. */
internal suspend fun SportsActivity.enrichGames(gms: List<SportsActivity.GameRow>) {
    // Titles that don't parse as a matchup are dropped, so qs can be shorter than gms.
    val qs = gms.mapNotNull { row ->
        SportsMatchup.parse(applicationContext, row.hit.title)
            ?.let { SportsScores.GameQ(it, row.hit.title, row.hit.startMs) }
    }
    // Guard the network/parse step so a bad response never kills the screen.
    val info: Map<String, SportsScores.LiveInfo> = try { SportsScores.liveInfo(applicationContext, qs) }
    catch (e: Throwable) { emptyMap() }
    // Per-game matching diagnostics: how many games matched, their ESPN start
    // time, and which fell outside the ±30min join window.
    try {
        val fmt = SimpleDateFormat("EEE h:mm a", Locale.US)
        val matched = info.size; val total = qs.size
        val withStart = info.values.count { it.startMs > 0 }
        SportsActivity.dlog("ESPN enrich: matched $matched/$total, starts=$withStart")
        // Games with no ESPN match, or whose ESPN start is 30+ min off the EPG start.
        val missing = qs.filter { q ->
            val li = info[SportsScores.gameKey(q.title, q.startMs)]
            // Exactly 30 minutes off counts as missing (EPG 7:00, ESPN 7:30); an ESPN start of 0
            // is never judged.
            li == null || (li.startMs > 0 && Math.abs(li.startMs - q.startMs) >= 30 * 60_000L)
        }
        // Log at most eight misses to keep the diagnostics short.
        missing.take(8).forEach { q ->
            val li = info[SportsScores.gameKey(q.title, q.startMs)]
            val espnT = li?.startMs?.takeIf { it > 0 }
                ?.let { fmt.format(java.util.Date(it)) } ?: "—"
            SportsActivity.dlog("GAME '${q.title}' | [${q.matchup.leagueId}] ${q.matchup.away?.label}/${q.matchup.home?.label} | ESPN $espnT | ${li?.state ?: "no-match"}")
        }
    } catch (e: Throwable) {}
    // Nothing matched: keep the previously cached state.
    if (info.isEmpty()) return
    espnInfoOverride = info; SportsActivity.cachedScores = info; heroInfoKey = null
    liveStateOverride = info.mapValues { it.value.state }
    // A start of 0 means ESPN gave none, so it is left out.
    espnStartOverride = info.filterValues { it.startMs > 0 }.mapValues { it.value.startMs }
    espnHeadshotOverride = info.filterValues {
        it.awayHeadshot.isNotBlank() || it.homeHeadshot.isNotBlank()
    }.mapValues { it.value.awayHeadshot to it.value.homeHeadshot }
    val hasLive = info.values.any { it.state == "in" }
    // The overrides are written on the IO context; only the redraw hops to Main.
    withContext(Dispatchers.Main) { refreshAfterEnrich(hasLive) }
}
