/*
 * Fills in a missing poster or backdrop from a TVDB series search run on the IO dispatcher; a
 * thrown error, a null result or a non-http image URL leaves both unchanged.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.network.TvdbClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ──────────────────── TVDB FALLBACK ART ────────────────────

internal suspend fun SeriesDetailsActivity.maybeApplyTvdbFallbackArt(
    posterOk: Boolean,
    bgOk: Boolean,
    key: String,
    title: String,
    year: String
) {
    // Only an exact four-digit year is sent as a filter, so "2019-20" becomes null.
    val yearParam = if (year.matches(Regex("\\d{4}"))) year else null

    val result = withContext(Dispatchers.IO) {
        try {
            val client = TvdbClient(key)
            client.searchBestSeries(title, yearParam)
        } catch (e: Throwable) {
            null
        }
    } ?: return

    val url = result.imageUrl.trim()
    if (!url.startsWith("http", ignoreCase = true)) return

    if (!posterOk) loadPosterPersistent(url)
    if (!bgOk) loadBackdropPersistent(url, 0.22f)
}
