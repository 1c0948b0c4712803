/*
 * Fetches TMDB similar titles for the current item and keeps only those that loosely match an
 * entry in the local search index. Each match becomes a poster entry that points at the local
 * catalog entry but carries the TMDB id. Movies are matched only against movie entries and every
 * other type against series. Any failure yields an empty list.
 */
package com.obrivio.tv.ui.fire

import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.ui.TvSearchIndexStore
import com.obrivio.tv.ui.TvSearchKind

internal suspend fun FireDetailsActivity.loadSimilarEntries(
    token: String,
    tmdbId: String,
): List<FireDetailsMoreEntry> {
    // runCatching wraps the network call, index loading and mapping, so a thrown error becomes an
    // empty list instead of propagating to the caller.
    return runCatching {
        val client = TmdbClient(token)
        val rows =
            if (item.type == FireContentType.MOVIE) {
                client.getMovieSimilar(tmdbId)
            } else {
                client.getTvSimilar(tmdbId)
            }
        val allowedKinds =
            setOf(
                if (item.type == FireContentType.MOVIE) TvSearchKind.MOVIE else TvSearchKind.SERIES,
            )
        val index =
            TvSearchIndexStore(applicationContext).also { indexStore ->
                indexStore.loadCacheIfPresent()
            }
        // At most 30 similar rows are searched, each with up to 3 index hits, and at most 16
        // matches are returned.
        rows
            .take(30)
            .mapNotNull { row ->
                val results =
                    index.searchSections(
                        query = row.title,
                        perSectionCap = 1,
                        totalLimit = 3,
                        filterKinds = allowedKinds,
                    ).flatMap { section -> section.items }
                val normalizedTitle = row.title.trim()
                // Only keep similar titles that exist in the local catalog (loose title match).
                val match =
                    results.firstOrNull { result ->
                        val itemTitle = result.entry.title.trim()
                        // A hit matches if either trimmed title contains the other, ignoring case;
                        // e.g. row "Alien" matches local "Alien Covenant", and the first such hit
                        // wins.
                        itemTitle.equals(normalizedTitle, ignoreCase = true) ||
                            itemTitle.contains(normalizedTitle, ignoreCase = true) ||
                            normalizedTitle.contains(itemTitle, ignoreCase = true)
                    } ?: return@mapNotNull null
                val entry = match.entry
                // The TMDB poster is preferred; the local image is used only when the TMDB URL is
                // blank.
                val imageUrl = row.posterUrl.ifBlank { entry.imageUrl }
                // The subtitle is the first four characters of the year, e.g. a value "2019-05-01"
                // would become "2019".
                FireDetailsMoreEntry(
                    title = entry.title,
                    subtitle = row.year.take(4),
                    imageUrl = imageUrl,
                    item =
                        FireContentItem(
                            id = entry.id,
                            title = entry.title,
                            type = item.type,
                            categoryId = entry.categoryId,
                            imageUrl = imageUrl,
                            tmdbId = row.tmdbId,
                        ),
                    kind = FireDetailsMoreEntry.Kind.POSTER,
                )
            }
            .take(16)
    }.getOrDefault(emptyList())
}
