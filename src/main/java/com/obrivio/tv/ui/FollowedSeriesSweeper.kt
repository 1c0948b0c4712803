/*
 * Refreshes episode lists for followed series and for series seen in recent playback progress, and
 * counts those that end up flagged new. The two id sources are merged. SeriesNewStore keeps only
 * the ids that are due, and the list is cut to maxPerRun. Each remaining series is fetched through
 * XtreamClient on the IO dispatcher, and its cover and ordered episode ids go back into the store.
 * A volatile flag makes a call that starts while another sweep runs return 0.
 */
package com.obrivio.tv.ui

import android.content.Context
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ContentIdNormalizer
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background episode sweep for followed series and series found in recent playback progress.
 */
object FollowedSeriesSweeper {
    /**
     * Set for the length of a sweep and cleared in finally, so an exception cannot leave it stuck
     * true.
     */
    @Volatile
    private var running = false

    /**
     * @param maxPerRun Max series to refresh in this pass.
     * @return number of series updated in this pass that are now flagged new.
     */
    suspend fun sweep(context: Context, maxPerRun: Int = 8): Int =
        withContext(Dispatchers.IO) {
            if (running) return@withContext 0
            running = true
            try {
                val app = context.applicationContext
                val prefs = AppPreferences.get(app)
                // Any failure while reading progress gives an empty list, so the sweep still runs
                // on followed ids alone.
                val resumeSeriesCandidates =
                    runCatching {
                        val progressStore = VodProgressStore(app)
                        progressStore
                            .listRecent(
                                progressStore.activeProfileId,
                                limit = 40,
                            )
                            .asSequence()
                            .mapNotNull { it.seriesId?.trim()?.takeIf { id -> id.isNotBlank() } }
                            .toList()
                    }.getOrDefault(emptyList())
                // Followed ids come first, so they win under the cap; followed [a, b] and recent
                // [b, c] give [a, b, c], with b refreshed once.
                val followed = (prefs.seriesFollowedIds + resumeSeriesCandidates).distinct()
                if (followed.isEmpty()) return@withContext 0
                val store = SeriesNewStore(app)
                // With 12 due series and maxPerRun 8, the first 8 in merged order refresh now and
                // the rest wait for a later pass.
                val due =
                    followed.filter { store.shouldRefresh(it) }
                        .take(maxPerRun)
                if (due.isEmpty()) return@withContext 0
                val baseUrl = prefs.baseUrl
                // With no server configured nothing can be fetched, so the sweep reports 0.
                if (baseUrl.isBlank()) return@withContext 0
                val client = XtreamClient(baseUrl, prefs.username, prefs.password)
                var newCount = 0
                for (seriesId in due) {
                    // The id is normalized only for the request, and the store stays keyed by the
                    // raw id; a failed fetch skips just this series.
                    val detail = client.getSeriesInfo(ContentIdNormalizer.normalize(seriesId)).getOrNull() ?: continue
                    val episodes = detail.seasons.flatMap { it.episodes }
                    val latestEpisodeIds =
                        episodes.mapNotNull {
                            val eid = it.id.trim()
                            if (eid.isBlank()) null else eid
                        }
                    // A series with no usable episode ids is skipped without touching the store.
                    if (latestEpisodeIds.isEmpty()) continue
                    if (detail.cover.isNotBlank()) {
                        store.storeCoverUrl(seriesId, detail.cover)
                    }
                    val changed =
                        store.updateFromEpisodes(
                            seriesId = seriesId,
                            title = detail.name.takeIf { it.isNotBlank() },
                            categoryId = null,
                            episodeIdsOrdered = latestEpisodeIds,
                        )
                    // A series counts only when this update changed the store and the series is
                    // now flagged new.
                    if (changed && store.isSeriesNew(seriesId)) newCount++
                }
                newCount
            } finally {
                running = false
            }
        }
}
