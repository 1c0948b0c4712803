/*
 * Suspending TMDB lookups keyed by id and media type, where details can come back null but videos
 * and credits come back as lists.
 */
package com.obrivio.tv.domain.media

interface TmdbRepository {
    suspend fun getDetails(tmdbId: String, mediaType: MediaType): TmdbEnrichment?
    suspend fun getVideos(tmdbId: String, mediaType: MediaType): List<TmdbVideo>
    suspend fun getCredits(tmdbId: String, mediaType: MediaType): List<String>
}
