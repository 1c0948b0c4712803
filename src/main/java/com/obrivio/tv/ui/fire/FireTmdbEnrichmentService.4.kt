package com.obrivio.tv.ui.fire

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.ui.fire.data.FireMediaCacheManager
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Enriches provider items with TMDB data, keeping a per-item JSON cache keyed by provider id so
 * repeat lookups skip the network.
 */
class FireTmdbEnrichmentService(
    context: Context,
) {
    private val tag = "FireTvTmdb"
    internal val prefs = AppPreferences(context)
    internal val matcher = FireProviderTmdbMatcher()
    private val cacheManager = FireMediaCacheManager(context)
    /**
     * Counts every cache read that returns an entry, including entries later treated as stale for
     * lacking a tmdbId.
     */
    private val heroCacheHits = AtomicLong(0L)

    // Resolves a provider item to TMDB details, trailer and artwork: cache first, then a manually
    // approved id, then the provider's own id or a title search checked by the matcher.
    internal suspend fun enrichCore(item: FireContentItem, includeTrailer: Boolean): EnrichmentBundle {
        val token = prefs.getTmdbReadToken().trim()
        // Without a read token no network call is made and the provider item is returned
        // unchanged.
        if (token.isBlank()) return EnrichmentBundle(item, null, null, matchSource = "NONE")

        // Types with no TMDB media type return without a matchSource argument, unlike the token
        // case.
        val mediaType = mediaTypeFor(item.type) ?: return EnrichmentBundle(item, null, null)

        val manualTmdbId = readManualApprovedTmdbId(item.id)
        val cached = readCache(item.id)
        var staleCachedItem: FireContentItem? = null
        if (cached != null) {
            heroCacheHits.incrementAndGet()
            val heroKey = "hero_${item.id}"
            // Long arithmetic is required: 30 days is 2,592,000,000 ms, which exceeds
            // Int.MAX_VALUE (2,147,483,647) and would wrap if computed as Int.
            cacheManager.touch(heroKey, 30L * 24L * 60L * 60_000L)
            val cachedGenres = buildList {
                val arr = cached.optJSONArray("genreNames")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val value = arr.optString(i).trim()
                        if (value.isNotBlank()) add(value)
                    }
                }
            }
            val cachedItem = item.copy(
                title = cached.optString("title").ifBlank { item.title },
                backdropUrl = cached.optString("backdropUrl").ifBlank { item.backdropUrl },
                imageUrl = cached.optString("imageUrl").ifBlank { item.imageUrl },
                logoUrl = cached.optString("logoUrl").ifBlank { item.logoUrl },
                overview = cached.optString("overview").ifBlank { item.overview },
                year = cached.optString("year").ifBlank { item.year },
                rating = cached.optString("rating").ifBlank { item.rating },
                runtimeOrSeasons = cached.optString("runtimeOrSeasons").ifBlank { item.runtimeOrSeasons },
                tmdbId = cached.optString("tmdbId"),
                matchConfidence = cached.optDouble("matchConfidence", 0.0),
                tagline = cached.optString("tagline").ifBlank { item.tagline },
                contentRating = cached.optString("contentRating").ifBlank { item.contentRating },
                genres = cachedGenres.ifEmpty { item.genres },
            )
            val tmdbId = cachedItem.tmdbId.trim()
            if (tmdbId.isNotBlank()) {
                // A blank stored key reads as "no trailer yet", so a cache entry written without a
                // trailer is filled in later by a call with includeTrailer.
                val cachedTrailer = cached.optString("trailerKey").trim().ifBlank { null }
                var trailer = if (includeTrailer) cachedTrailer else null
                var videosCount = cached.optInt("videosCount", 0)
                val logo = cached.optString("logoUrl").ifBlank { null }
                if (includeTrailer && trailer == null) {
                    val hydrated = getBestTrailerSelection(token, tmdbId, mediaType)
                    trailer = hydrated.key
                    videosCount = hydrated.count
                    // Writes "" when no trailer is found, so such a title is queried again on each
                    // trailer-requesting hit.
                    cached.put("trailerKey", trailer ?: "")
                    cached.put("videosCount", videosCount)
                    writeCache(item.id, cached)
                }
                return EnrichmentBundle(
                    item = cachedItem,
                    logoUrl = logo,
                    trailerKey = trailer,
                    videosCount = videosCount,
                    photosAnchorPath = "/$mediaType/$tmdbId",
                    videosAnchorPath = "/$mediaType/$tmdbId/videos",
                    matchSource = "CACHED_MATCH",
                )
            }
            // An entry without a tmdbId is not served; matching runs again, and its merged fields
            // stay as the fallback if that fails.
            Log.i(tag, "TMDB_CACHE_STALE providerId=${item.id} title=${item.title} reason=missing_tmdb_id_requery")
            staleCachedItem = cachedItem
        }

        val tmdbClient = TmdbClient(token, http)
        val isMovie = mediaType == "movie"

        // A manual approval is only reached on a cache miss or stale entry; an existing cached
        // match with a tmdbId still wins over it.
        if (!manualTmdbId.isNullOrBlank()) {
            val details = fetchDetailsJson(token, mediaType, manualTmdbId)
            val backdrop = details.backdropUrl.ifBlank {
                (if (isMovie) tmdbClient.getMoviePhotos(manualTmdbId, 1) else tmdbClient.getTvPhotos(manualTmdbId, 1)).firstOrNull().orEmpty()
            }
            val logo = if (isMovie) tmdbClient.getMovieLogoUrl(manualTmdbId) else tmdbClient.getTvLogoUrl(manualTmdbId)
            val manualItem = item.copy(
                title = details.title.ifBlank { item.title },
                backdropUrl = backdrop.ifBlank { item.backdropUrl },
                imageUrl = details.posterUrl.ifBlank { item.imageUrl },
                overview = details.overview.ifBlank { item.overview },
                year = details.year.ifBlank { item.year },
                rating = details.rating.ifBlank { item.rating },
                runtimeOrSeasons = details.runtimeOrSeasons.ifBlank { item.runtimeOrSeasons },
                logoUrl = logo.orEmpty().ifBlank { item.logoUrl },
                tmdbId = manualTmdbId,
                matchConfidence = 1.0,
                tagline = details.tagline.ifBlank { item.tagline },
                contentRating = details.contentRating.ifBlank { item.contentRating },
                genres = details.genreNames.ifEmpty { item.genres },
            )
            // Skipping the trailer stores an empty key and count 0, which a later
            // trailer-requesting cache hit will hydrate.
            val trailerSelection = if (includeTrailer) getBestTrailerSelection(token, manualTmdbId, mediaType) else TrailerSelection(null, 0)

            val payload = JSONObject().apply {
                put("tmdbId", manualTmdbId)
                put("matchConfidence", 1.0)
                put("providerTitle", item.sourceTitle.ifBlank { item.title })
                put("title", manualItem.title)
                put("backdropUrl", manualItem.backdropUrl)
                put("imageUrl", manualItem.imageUrl)
                put("overview", manualItem.overview)
                put("year", manualItem.year)
                put("rating", manualItem.rating)
                put("runtimeOrSeasons", manualItem.runtimeOrSeasons)
                put("logoUrl", manualItem.logoUrl)
                put("trailerKey", trailerSelection.key ?: "")
                put("videosCount", trailerSelection.count)
                put("tagline", manualItem.tagline)
                put("contentRating", manualItem.contentRating)
                put("genreNames", JSONArray(manualItem.genres))
            }
            writeCache(item.id, payload)

            return EnrichmentBundle(
                item = manualItem,
                logoUrl = manualItem.logoUrl.ifBlank { null },
                trailerKey = trailerSelection.key,
                videosCount = trailerSelection.count,
                photosAnchorPath = "/$mediaType/$manualTmdbId",
                videosAnchorPath = "/$mediaType/$manualTmdbId/videos",
                matchSource = "MANUAL_APPROVED",
            )
        }

        // Only a four-character year narrows the search; anything else searches without a year.
        val searchYear = item.year.takeIf { it.length == 4 }
        // Variants are tried in order and the first non-null match stops the loop; only the branch
        // for the item's media type runs.
        val titleVariants = buildSearchTitleVariants(item.sourceTitle.ifBlank { item.title })
        var movieMatch: TmdbClient.SearchMatch? = null
        if (isMovie) {
            for (query in titleVariants) {
                movieMatch = tmdbClient.searchBestMovie(query, searchYear)
                if (movieMatch != null) break
            }
        }
        var tvMatch: TmdbClient.TvSearchMatch? = null
        if (!isMovie) {
            for (query in titleVariants) {
                tvMatch = tmdbClient.searchBestTv(query, searchYear)
                if (tvMatch != null) break
            }
        }
        val candidate = when {
            movieMatch != null -> FireTmdbCandidate(movieMatch.tmdbId, movieMatch.title, movieMatch.year.toIntOrNull(), true, 500.0)
            tvMatch != null -> FireTmdbCandidate(tvMatch.tmdbId, tvMatch.name, tvMatch.year.toIntOrNull(), false, 500.0)
            else -> null
        }
        val providerTmdbId = item.tmdbId.trim()
        var providerCandidate: FireTmdbCandidate? = null
        // The provider's own id counts only if its details fetch yields a non-blank title.
        if (providerTmdbId.isNotBlank()) {
            val details = fetchDetailsJson(token, mediaType, providerTmdbId)
            providerCandidate = if (details.title.isNotBlank()) {
                FireTmdbCandidate(providerTmdbId, details.title, details.year.toIntOrNull(), isMovie, 1000.0)
            } else {
                null
            }
        }
        val providerResult = providerCandidate?.let {
            matcher.match(item.sourceTitle.ifBlank { item.title }, item.year.toIntOrNull(), isMovie, listOf(it))
        }
        // Same 0.62 cut-off as the final check below, so a provider id below it falls back to the
        // search candidate.
        val providerAccepted = (providerResult?.confidence ?: 0.0) >= 0.62
        if (item.tmdbId.isNotBlank() && !providerAccepted) {
            Log.i(tag, "TMDB_PROVIDER_ID_REJECTED providerId=${item.id} title=${item.title} providerTmdbId=${item.tmdbId} confidence=${providerResult?.confidence ?: 0.0}")
        }
        val source = when {
            providerAccepted -> "DIRECT_PROVIDER_ID"
            candidate != null -> "TMDB_SEARCH_MATCH"
            else -> "NONE"
        }
        val selected = when {
            providerAccepted -> FireMatchResult(item.tmdbId.trim(), providerResult?.confidence ?: 1.0)
            candidate != null -> matcher.match(item.sourceTitle.ifBlank { item.title }, item.year.toIntOrNull(), isMovie, listOf(candidate))
            else -> null
        }
        val confidence = selected?.confidence ?: 0.0
        // Nothing is cached on a failed match, so the next call retries the whole lookup.
        if (confidence < 0.62) {
            Log.i(tag, "TMDB_EMPTY stage=match providerId=${item.id} title=${item.title} type=${item.type} matchSource=$source confidence=$confidence")
            return EnrichmentBundle(staleCachedItem ?: item, null, null, matchSource = "NONE")
        }
        // A rejected provider id is not used; the search result decides then.
        val tmdbId = providerTmdbId.takeIf { providerAccepted }.orEmpty().ifBlank {
            selected?.tmdbId.orEmpty().ifBlank {
                if (isMovie) movieMatch?.tmdbId.orEmpty() else tvMatch?.tmdbId.orEmpty()
            }
        }
        if (tmdbId.isBlank()) {
            Log.i(tag, "TMDB_EMPTY stage=tmdb_id providerId=${item.id} title=${item.title} type=${item.type} matchSource=$source")
            return EnrichmentBundle(staleCachedItem ?: item, null, null, matchSource = "NONE")
        }
        Log.i(tag, "TMDB_MATCH providerId=${item.id} title=${item.title} type=${item.type} providerTmdbId=${item.tmdbId} resolvedTmdbId=$tmdbId matchSource=$source confidence=$confidence")
        val details = fetchDetailsJson(token, mediaType, tmdbId)
        val matchedItem = if (isMovie) {
            val backdrop = details.backdropUrl.ifBlank { tmdbClient.getMoviePhotos(tmdbId, 1).firstOrNull().orEmpty() }
            Log.i(tag, "TMDB_DETAILS endpoint=/movie/$tmdbId http=${details.httpCode} overviewLen=${details.overview.length} genresCount=${details.genreIds.size}")
            item.copy(
                title = details.title.ifBlank { item.title },
                backdropUrl = backdrop.ifBlank { item.backdropUrl },
                imageUrl = details.posterUrl.ifBlank { item.imageUrl },
                overview = details.overview.ifBlank { item.overview },
                year = details.year.ifBlank { item.year },
                rating = details.rating.ifBlank { item.rating },
                runtimeOrSeasons = details.runtimeOrSeasons.ifBlank { item.runtimeOrSeasons },
                tmdbId = tmdbId,
                matchConfidence = confidence,
                tagline = details.tagline.ifBlank { item.tagline },
                contentRating = details.contentRating.ifBlank { item.contentRating },
                genres = details.genreNames.ifEmpty { item.genres },
            )
        } else {
            val backdrop = details.backdropUrl.ifBlank { tmdbClient.getTvPhotos(tmdbId, 1).firstOrNull().orEmpty() }
            Log.i(tag, "TMDB_DETAILS endpoint=/tv/$tmdbId http=${details.httpCode} overviewLen=${details.overview.length} genresCount=${details.genreIds.size}")
            item.copy(
                title = details.title.ifBlank { item.title },
                backdropUrl = backdrop.ifBlank { item.backdropUrl },
                imageUrl = details.posterUrl.ifBlank { tvMatch?.posterUrl?.ifBlank { item.imageUrl } ?: item.imageUrl },
                overview = details.overview.ifBlank { item.overview },
                year = details.year.ifBlank { tvMatch?.year?.ifBlank { item.year } ?: item.year },
                rating = details.rating.ifBlank { item.rating },
                runtimeOrSeasons = details.runtimeOrSeasons.ifBlank { item.runtimeOrSeasons },
                tmdbId = tmdbId,
                matchConfidence = confidence,
                tagline = details.tagline.ifBlank { item.tagline },
                contentRating = details.contentRating.ifBlank { item.contentRating },
                genres = details.genreNames.ifEmpty { item.genres },
            )
        }
        val logo = if (isMovie) tmdbClient.getMovieLogoUrl(tmdbId) else tmdbClient.getTvLogoUrl(tmdbId)
        // A TMDB logo replaces the provider logo only when non-blank.
        val finalItem = matchedItem.copy(logoUrl = logo.orEmpty().ifBlank { matchedItem.logoUrl })
        val trailerSelection = if (includeTrailer) getBestTrailerSelection(token, tmdbId, mediaType) else TrailerSelection(null, 0)

        val payload = JSONObject().apply {
            put("tmdbId", tmdbId)
            put("matchConfidence", confidence)
            put("providerTitle", item.sourceTitle.ifBlank { item.title })
            put("title", finalItem.title)
            put("backdropUrl", finalItem.backdropUrl)
            put("imageUrl", finalItem.imageUrl)
            put("overview", finalItem.overview)
            put("year", finalItem.year)
            put("rating", finalItem.rating)
            put("runtimeOrSeasons", finalItem.runtimeOrSeasons)
            // Stores only the TMDB logo, not the merged one; a cache hit then falls back to the
            // provider logo for the item but returns a null bundle logo.
            put("logoUrl", logo ?: "")
            put("trailerKey", trailerSelection.key ?: "")
            put("videosCount", trailerSelection.count)
            put("tagline", finalItem.tagline)
            put("contentRating", finalItem.contentRating)
            put("genreNames", JSONArray(finalItem.genres))
        }
        // Written before the overview check, so a match with a blank overview is cached and not
        // re-queried.
        writeCache(item.id, payload)
        if (finalItem.overview.isBlank()) {
            Log.i(tag, "TMDB_EMPTY stage=overview providerId=${item.id} resolvedTmdbId=$tmdbId fallback=provider_or_default")
        }

        return EnrichmentBundle(
            item = finalItem,
            logoUrl = logo,
            trailerKey = trailerSelection.key,
            videosCount = trailerSelection.count,
            photosAnchorPath = "/$mediaType/$tmdbId",
            videosAnchorPath = "/$mediaType/$tmdbId/videos",
            matchSource = source,
        )
    }

}
