package com.obrivio.tv.ui.manualepg

import android.os.SystemClock

import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.SportsCatalog

/** SportsActivity#load — background loading of leagues, games, rail model and live flag. */
internal fun loadForPerf(activity: SportsActivity, warm: List<SportsActivity.GameRow>?):
        Triple<List<SportsCatalog.League>, List<SportsActivity.GameRow>, Pair<List<SportsActivity.RailItem>?, Boolean>> {
    val tStart = SystemClock.elapsedRealtime()

    // Leagues are fetched once and then reused from the static cache on later loads.
    val leagues = SportsActivity.cachedLeagues
        ?: SportsCatalog.leagues(activity.applicationContext).also { SportsActivity.cachedLeagues = it }
    val tCat = SystemClock.elapsedRealtime()

    // A warm list skips the snapshot load and games query, so its logged games time is near 0 ms.
    val g = warm ?: run {
        LiveChannelSnapshot.ensureLoaded(activity.applicationContext)
        activity.loadGames()
    }
    val tEpg = SystemClock.elapsedRealtime()

    // Precompute the rail model and whether anything is live; a failure
    // yields null / false instead of propagating.
    val now = System.currentTimeMillis()
    val rail = try { activity.buildRailModel(g) } catch (_: Throwable) { null }
    // Throwback games never count as live, even when flagged live or airing.
    val hasLive = try { g.any { !activity.isThrowback(it, now) && (activity.isEspnLive(it) || activity.isAiringNow(it, now)) } } catch (_: Throwable) { false }

    SportsActivity.dlog("PERF load warm=${warm != null} leagues=${tCat - tStart}ms games=${tEpg - tCat}ms")
    return Triple(leagues, g, rail to hasLive)
}
