package com.obrivio.tv.domain.media

interface EnrichmentRepository {
    /**
     * Either half of the returned pair may be null, so callers must handle each separately.
     */
    suspend fun resolveTmdbId(providerItem: ProviderItem): Pair<String?, String?>
    /**
     * Null when the item can't be matched or enriched.
     */
    suspend fun enrich(providerItem: ProviderItem): TmdbEnrichment?
}
