/*
 * Resolves a poster URL for a show title and loads it through the adapter, but only if the row
 * still shows that title.
 */
package com.obrivio.tv.ui.manualepg

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ScheduleSearchActivity.loadShowArt(
    showTitle: String,
    h: ScheduleSearchActivity.ResultsAdapter.VH,
    adapter: ScheduleSearchActivity.ResultsAdapter
) {
    val url = runCatching {
        com.obrivio.tv.ui.DVR.DvrArtwork.posterUrlForTitle(this, showTitle)
    }.getOrNull().orEmpty()
    // A failed lookup also stores an empty string, so the title is cached either way.
    artUrlCache[showTitle] = url
    if (url.isNotBlank()) withContext(Dispatchers.Main) {
        // Skip if the row has been rebound to another show meanwhile
        if (h.poster.tag == showTitle) {
            with(adapter) { coilInto(h.poster, url, showTitle) }
        }
    }
}
