/*
 * Builds a review proposal for a TMDB match whose confidence is neither high enough to accept nor
 * too low to consider. It returns null for live items, manually approved items, a missing token,
 * an unknown media type, a blank title, no search hit, or a score outside the review band.
 * Otherwise it fetches candidate details and pairs them with the provider's own fields.
 */
package com.obrivio.tv.ui.fire

import com.obrivio.tv.network.TmdbClient

internal suspend fun matchReviewFor(
    item: FireContentItem,
    service: FireTmdbEnrichmentService
): FireTmdbEnrichmentService.MatchReview? {
    if (item.type == FireContentType.LIVE) return null
    // An item with a stored manual approval needs no review.
    if (service.readManualApprovedTmdbId(item.id).isNotBlank()) return null

    val token = service.prefs.getTmdbReadToken().trim()
    if (token.isBlank()) return null

    val mediaType = service.mediaTypeFor(item.type) ?: return null
    val isMovie = mediaType == "movie"
    val sourceTitle = item.sourceTitle.ifBlank { item.title }.trim()
    if (sourceTitle.isBlank()) return null

    val client = TmdbClient(token, service.http)
    // Tries each title variant in order and keeps the first hit. The year is passed only when it
    // is four characters long.
    val candidate: FireTmdbCandidate = run {
        for (title in service.buildSearchTitleVariants(sourceTitle)) {
            if (isMovie) {
                val match = client.searchBestMovie(title, item.year.takeIf { it.length == 4 })
                if (match != null) {
                    return@run FireTmdbCandidate(
                        tmdbId = match.tmdbId,
                        title = match.title,
                        year = match.year.toIntOrNull(),
                        isMovie = true,
                        popularity = 500.0
                    )
                }
            } else {
                val tv = client.searchBestTv(title, item.year.takeIf { it.length == 4 })
                if (tv != null) {
                    return@run FireTmdbCandidate(
                        tmdbId = tv.tmdbId,
                        title = tv.name,
                        year = tv.year.toIntOrNull(),
                        isMovie = false,
                        popularity = 500.0
                    )
                }
            }
        }
        // Because this is inside the run lambda, this return exits matchReviewFor itself when no
        // variant matches.
        return null
    }

    // The matcher scores only the single candidate found above.
    val result = service.matcher.match(
        sourceTitle,
        item.year.toIntOrNull(),
        isMovie,
        listOf(candidate)
    ) ?: return null

    val auto = 0.75
    // For example, 0.5 goes to review, while 0.8 (at or above 0.75) and 0.3 (below 0.35) both
    // return null.
    if (result.confidence >= auto || result.confidence < 0.35) return null

    val details = service.fetchDetailsJson(token, mediaType, candidate.tmdbId)
    // A blank details backdrop falls back to the first photo URL, or to empty if there are none.
    val backdrop = details.backdropUrl.ifBlank {
        val fallback = if (isMovie) client.getMoviePhotos(candidate.tmdbId, 1) else client.getTvPhotos(candidate.tmdbId, 1)
        fallback.firstOrNull().orEmpty()
    }

    // Provider fields prefer the source values; the candidate title and year prefer details over
    // the search hit.
    return FireTmdbEnrichmentService.MatchReview(
        providerItemId = item.id,
        providerTitle = sourceTitle,
        providerOverview = item.sourceOverview.ifBlank { item.overview },
        providerImageUrl = item.sourceImageUrl.ifBlank { item.imageUrl },
        providerBackdropUrl = item.sourceBackdropUrl.ifBlank { item.backdropUrl },
        candidateTmdbId = candidate.tmdbId,
        candidateTitle = details.title.ifBlank { candidate.title },
        candidateYear = details.year.ifBlank { candidate.year?.toString().orEmpty() },
        candidateOverview = details.overview,
        candidateBackdropUrl = backdrop,
        candidatePosterUrl = details.posterUrl,
        confidence = result.confidence,
        mediaType = mediaType
    )
}
