/*
 * Three enrichment states: already cached, still hydrating, or failed.
 */
package com.obrivio.tv.domain.media

enum class EnrichmentStatus {
    CACHED,
    HYDRATING,
    FAILED
}
