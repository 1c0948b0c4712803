/*
 * Enriches one item through enrichCore and pairs its original id with the result, using imageUrl
 * when the backdrop is blank.
 */
package com.obrivio.tv.ui.fire

internal suspend fun enrichTileAsync(
    service: FireTmdbEnrichmentService,
    item: FireContentItem
): Pair<String, FireContentItem> {
    val enrichment = service.enrichCore(item, false)
    val enriched = enrichment.item
    return item.id to enriched.copy(
        backdropUrl = enriched.backdropUrl.ifBlank { enriched.imageUrl }
    )
}
