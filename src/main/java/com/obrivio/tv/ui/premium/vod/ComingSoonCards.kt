package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodItem
import com.obrivio.tv.network.TmdbClient

// Resolves each manifest entry to a coming-soon card via TMDB details.
// Returns an empty list without a TMDB token; entries whose lookup fails are skipped.
internal fun comingSoonCards(view: PremiumVodView, entries: List<RailsManifestStore.Item>): List<VodItem> {
    val token = view.tmdbToken()
    // A whitespace-only token also counts as missing, because isBlank is checked rather than
    // isEmpty.
    if (token.isBlank()) return emptyList()
    val tmdb = TmdbClient(token)
    // One client serves every entry, and the output keeps manifest order for the entries it
    // resolves.
    return entries.mapNotNull { e ->
        runCatching { tmdb.detailsById(e.type, e.tmdbId) }.getOrNull()
            ?.let { view.comingSoonCard(it) }
    }
}
