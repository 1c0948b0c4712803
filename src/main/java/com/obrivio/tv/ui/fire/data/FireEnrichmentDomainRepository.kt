/*
 * Supplies TMDB enrichment for a provider item by first finding its TMDB id, from the item's own
 * metadata or from a persisted per-item mapping, then asking the TMDB repository for details. The
 * mapping and the TMDB repository share one cache manager.
 */
package com.obrivio.tv.ui.fire.data

import android.content.Context
import com.obrivio.tv.domain.media.EnrichmentRepository
import com.obrivio.tv.domain.media.MediaType
import com.obrivio.tv.domain.media.ProviderItem
import com.obrivio.tv.domain.media.TmdbEnrichment

class FireEnrichmentDomainRepository(
    context: Context,
    private val cache: FireMediaCacheManager = FireMediaCacheManager(context),
) : EnrichmentRepository {
    private val tmdbRepo = FireTmdbDomainRepository(context, cache)

    override suspend fun resolveTmdbId(providerItem: ProviderItem): Pair<String?, String> {
        val direct = providerItem.providerMetadata["tmdbId"].orEmpty().trim()
        if (direct.isNotBlank()) {
            // A direct id also rewrites map_<item id> for 60 days, so a later call for the same
            // item without a tmdbId in its metadata still resolves through the cached branch
            // below.
            cache.writeString("map_${providerItem.id}", direct, FireMediaCacheManager.TTL_MAPPING_MS)
            return direct to "DIRECT_PROVIDER_ID"
        }

        val cached = cache.readString("map_${providerItem.id}", FireMediaCacheManager.TTL_MAPPING_MS)
        if (!cached.isNullOrBlank()) {
            return cached to "CACHED_MATCH"
        }

        return null to "NONE"
    }

    override suspend fun enrich(providerItem: ProviderItem): TmdbEnrichment? {
        val (tmdbId, _) = resolveTmdbId(providerItem)
        if (tmdbId.isNullOrBlank()) return null
        // Anything that is not a movie is fetched as TV.
        val type = if (providerItem.type == MediaType.MOVIE) MediaType.MOVIE else MediaType.TV
        return tmdbRepo.getDetails(tmdbId, type)
    }
}
