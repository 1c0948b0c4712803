package com.obrivio.tv.ui

import android.util.Log
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Upper bound on how many cached series are fetched while looking for the episode. */
private const val MAX_SERIES_SCANS = 50

/**
 * Recovers the series that contains [episodeId] for a joining watch-party member.
 *
 * Walks the cached series catalog: scans the first [MAX_SERIES_SCANS]
 * entries and pulls each one's seasons; the first series with an episode
 * whose `SeriesEpisodeDetail.id == episodeId` is handed to the main thread
 * together with that episode's season and episode numbers.
 */
internal suspend fun CoroutineScope.kickJoinerSeriesRecovery(
    act: PlayerActivity,
    episodeId: String,
    baseUrl: String,
    username: String,
    password: String,
) {
    val tag = "HudsonWP"
    Log.i(tag, "JOINER_SERIES_RECOVERY_START episodeId=$episodeId")
    val cache = VodCacheStore(act)
    // A failed cache read is treated the same as an empty catalog, so recovery is skipped instead
    // of throwing.
    val cached = runCatching { cache.load("series") }.getOrNull()
    val seriesItems = cached?.items ?: emptyList()
    if (seriesItems.isEmpty()) {
        Log.w(tag, "JOINER_SERIES_RECOVERY_SKIP empty catalog")
        return
    }
    val client = XtreamClient(baseUrl, username, password)
    val scanLimit = minOf(MAX_SERIES_SCANS, seriesItems.size)
    var matched: VodItem? = null
    // -1 means "no match yet"; these values reach the main thread only after a match sets them.
    var matchedSeasonNumber = -1
    var matchedEpisodeNumber = -1
    for (i in 0 until scanLimit) {
        // Cancellation is checked before each network fetch; a cancelled scan returns without
        // touching the UI.
        if (!isActive) return
        val item = seriesItems[i]
        // Catalog ids may carry a prefix before "::". For example, "abc::123" gives "123", and an
        // id without "::" is used whole.
        val seriesId = item.id.substringAfter("::", item.id)
        // A fetch that fails or throws skips only this series, and the scan goes on to the next
        // one.
        val detail = runCatching { client.getSeriesInfoWithDetails(seriesId).getOrNull() }.getOrNull() ?: continue
        val flat = detail.seasons.flatMap { season ->
            season.episodes.map { ep -> ep to season }
        }
        val found = flat.firstOrNull { (ep, _) -> ep.id == episodeId }
        if (found != null) {
            val (ep, _) = found
            matched = item
            matchedSeasonNumber = ep.seasonNumber
            matchedEpisodeNumber = ep.episodeNumber
            break
        }
    }
    val target = matched
    if (target == null) {
        Log.w(tag, "JOINER_SERIES_RECOVERY_NO_MATCH episodeId=$episodeId scanned=$scanLimit")
        return
    }
    // The match is applied on the main thread because it updates the activity.
    withContext(Dispatchers.Main) {
        applyRecoveredSeriesMatch(act, episodeId, target, matchedSeasonNumber, matchedEpisodeNumber)
    }
}
