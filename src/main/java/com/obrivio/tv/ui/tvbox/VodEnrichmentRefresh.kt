/*
 * Fetches enrichment for a VOD title on the IO dispatcher and, if that title is still current,
 * writes its synopsis and metadata to the playback controller.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.ui.VodPlaybackController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TvBoxGuideFragment.refreshVodInfoPanel(
    ctrl: VodPlaybackController,
    targetId: String,
    targetTitle: String,
) {
    val enrichment = withContext(Dispatchers.IO) {
        fetchVodEnrichmentBackground(targetId, targetTitle)
    }
    // Returns only when both id and title differ, so a match on either counts as current.
    if (ctrl.currentMovieId != targetId && ctrl.currentTitle != targetTitle) return

    // Needs a non-blank synopsis; the controller's title and poster win unless blank.
    if (enrichment != null && enrichment.synopsis.isNotBlank()) {
        VodPlaybackController.updateMeta(
            title = ctrl.currentTitle.ifBlank { enrichment.title },
            posterUrl = ctrl.currentPosterUrl.ifBlank { enrichment.posterUrl },
            synopsis = enrichment.synopsis,
            year = enrichment.year,
            genre = enrichment.genre,
            rating = enrichment.rating,
            duration = enrichment.duration,
            tmdbEnriched = enrichment.fromTmdb,
        )
    }
}
