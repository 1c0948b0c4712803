/*
 * Turns secondary-index search hits into VodItems for the current mode.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.SecondaryVodIndex
import com.obrivio.tv.data.VodItem

/** Matches from the secondary index, limited to the stream type of the current mode. */
internal suspend fun VodLibraryActivity.secondaryMatches(trimmed: String): List<VodItem> {
    // Mode "series" keeps only series entries, and any other mode keeps only non-series entries.
    val wantSeries = mode == "series"
    // The limit of 80 applies before the type filter, so fewer items may come back. Ids join
    // provider and entry id with "::", and blank cover URLs become null.
    return SecondaryVodIndex.search(this, trimmed, limit = 80)
        .filter { (it.streamType == "series") == wantSeries }
        .map { e ->
            VodItem(
                id = "${e.providerId}::${e.id}",
                name = e.displayTitle,
                categoryId = e.categoryId,
                streamType = e.streamType,
                coverUrl = e.coverUrl.takeIf { it.isNotBlank() },
                containerExtension = e.container,
                sourceProviderId = e.providerId,
            )
        }
}
