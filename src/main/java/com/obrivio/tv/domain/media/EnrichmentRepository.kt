package com.obrivio.tv.domain.media

interface EnrichmentRepository {
    /**
     * Either half of the returned pair may be null, so callers must handle each separately.
     */
    suspend fun resolveTmdbId(providerItem: ProviderItem): Pair<String?, String?>
    /**
     * Returns a non-null enrichment, so failure cannot be signalled by null.
     */
    suspend fun enrich(providerItem: ProviderItem): TmdbEnrichment
}
