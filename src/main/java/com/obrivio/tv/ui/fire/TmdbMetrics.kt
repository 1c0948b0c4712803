package com.obrivio.tv.ui.fire

/**
 * Counters for TMDB enrichment cache hits and network calls.
 */
data class TmdbMetrics(
    val detailsCacheHits: Long,
    val videosCacheHits: Long,
    val heroCacheHits: Long,
    val networkCalls: Long,
)
