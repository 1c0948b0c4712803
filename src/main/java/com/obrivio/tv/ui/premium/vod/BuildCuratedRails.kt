/*
 * Turns curated rail specs into shelves. Titles are fetched through one shared client, matched to
 * carried items, filtered by keepItem and deduplicated by id.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodItem
import com.obrivio.tv.network.TmdbClient

internal fun PremiumVodView.buildCuratedRails(
    tmdbToken: String,
    candidates: List<PremiumVodView.CuratedRail>,
    displayCap: Int,
    tv: Boolean,
): List<PremiumVodView.Shelf> {
    val client = TmdbClient(tmdbToken)
    return candidates.mapNotNull { spec ->
        val titles = runCatching { spec.fetch(client, tv) }.getOrDefault(emptyList())
        if (titles.isEmpty()) return@mapNotNull null
        val items = ArrayList<VodItem>(displayCap)
        val seen = HashSet<String>()
        for (title in titles) {
            val carried = findCarriedByTitle(title.title) ?: continue
            if (keepItem(carried) && seen.add(carried.id)) {
                items.add(carried)
            }
            // Caps each rail at displayCap items, so a cap below six drops every rail.
            if (items.size >= displayCap) break
        }
        // Rails with fewer than six carried titles are dropped.
        if (items.size >= 6) PremiumVodView.Shelf(spec.title, items) else null
    }
}
