/*
 * Answers TMDB detail, credit and video lookups by building a placeholder content item from the id
 * and media type and passing it to the enrichment service. Each lookup caches a plain-string
 * summary under a kind-specific key and TTL before returning. A blank id returns null or an empty
 * list without touching the service or the cache.
 */
package com.obrivio.tv.ui.fire.data

import android.content.Context
import com.obrivio.tv.domain.media.MediaType
import com.obrivio.tv.domain.media.TmdbEnrichment
import com.obrivio.tv.domain.media.TmdbRepository
import com.obrivio.tv.domain.media.TmdbVideo
import com.obrivio.tv.ui.fire.FireContentItem
import com.obrivio.tv.ui.fire.FireContentType
import com.obrivio.tv.ui.fire.FireTmdbEnrichmentService

class FireTmdbDomainRepository(
    context: Context,
    private val cache: FireMediaCacheManager = FireMediaCacheManager(context),
) : TmdbRepository {
    private val service = FireTmdbEnrichmentService(context)

    override suspend fun getDetails(tmdbId: String, mediaType: MediaType): TmdbEnrichment? {
        if (tmdbId.isBlank()) return null
        val item = fakeItem(tmdbId, mediaType)
        val model = service.enrichHero(item)
        // Only the overview is cached here. Genres, cast and videos below come from separate
        // service calls each time.
        cache.writeString("details_${mediaType.name}_$tmdbId", model.item.overview, FireMediaCacheManager.TTL_DETAILS_MS)
        return TmdbEnrichment(
            tmdbId = model.item.tmdbId,
            overview = model.item.overview,
            genres = service.getGenreIds(item).toList(),
            cast = service.getCastNames(item, 12),
            backdropUrl = model.item.backdropUrl,
            logoUrl = model.tmdbLogoUrl ?: "",
            videos = service.getTrailerCandidates(item).map { TmdbVideo(it.key, it.type, it.official, it.site) },
        )
    }

    override suspend fun getCredits(tmdbId: String, mediaType: MediaType): List<String> {
        if (tmdbId.isBlank()) return emptyList()
        val names = service.getCastNames(fakeItem(tmdbId, mediaType), 12)
        // Names are joined with "|", so ["A","B"] is stored as "A|B". An empty list is stored as
        // an empty string.
        cache.writeString("credits_${mediaType.name}_$tmdbId", names.joinToString("|"), FireMediaCacheManager.TTL_CREDITS_MS)
        return names
    }

    override suspend fun getVideos(tmdbId: String, mediaType: MediaType): List<TmdbVideo> {
        if (tmdbId.isBlank()) return emptyList()
        val videos = service.getTrailerCandidates(fakeItem(tmdbId, mediaType)).map { TmdbVideo(it.key, it.type, it.official, it.site) }
        // Only the video keys are cached. Type, official flag and site are not kept.
        cache.writeString("videos_${mediaType.name}_$tmdbId", videos.joinToString("|") { it.key }, FireMediaCacheManager.TTL_VIDEOS_MS)
        return videos
    }

    /**
     * The title is left empty, and every non-MOVIE type becomes SERIES. The id gets a "tmdb:"
     * prefix, so "550" becomes "tmdb:550".
     */
    private fun fakeItem(tmdbId: String, mediaType: MediaType) = FireContentItem(
        id = "tmdb:$tmdbId",
        title = "",
        type = if (mediaType == MediaType.MOVIE) FireContentType.MOVIE else FireContentType.SERIES,
        tmdbId = tmdbId,
    )
}
