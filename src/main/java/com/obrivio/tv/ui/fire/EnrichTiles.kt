/*
 * Enriches up to maxItems distinct items concurrently and maps each original id to its enriched
 * copy.
 */
package com.obrivio.tv.ui.fire

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun enrichTiles(
    items: List<FireContentItem>,
    maxItems: Int,
    service: FireTmdbEnrichmentService
): Map<String, FireContentItem> {
    if (items.isEmpty()) return emptyMap()
    // Duplicate ids keep their first occurrence, and a maxItems of zero or below still allows one
    // item.
    val unique = items.distinctBy { it.id }.take(maxItems.coerceAtLeast(1))
    return coroutineScope {
        val batch = unique.map { item ->
            async { enrichTileAsync(service, item) }
        }
        batch.awaitAll().toMap()
    }
}
