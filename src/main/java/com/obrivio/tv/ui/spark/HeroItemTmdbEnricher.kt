/*
 * Fills a hero item's backdrop, overview and year from TMDB, and for movies also its rating and
 * runtime, by searching with the fragment-cleaned title and the item's year. No match, no details,
 * another content type or any thrown error gives null.
 */
package com.obrivio.tv.ui.spark

import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.ui.fire.FireContentItem
import com.obrivio.tv.ui.fire.FireContentType

class HeroItemTmdbEnricher(
    private val token: String,
    private val fragment: SparkHomeFragment,
    private val item: FireContentItem,
) {
    /**
     * A new client is built on each call, and runCatching with getOrNull turns any exception into
     * null.
     */
    operator fun invoke(): FireContentItem? = runCatching {
        val client = TmdbClient(token)
        val cleanedTitle = fragment.cleanHeroTitle(item.title)
        when (item.type) {
            FireContentType.MOVIE -> {
                // A blank year becomes null rather than being sent to the search.
                val match = client.searchBestMovie(cleanedTitle, item.year.ifBlank { null }) ?: return@runCatching null
                val details = client.getMovieDetails(match.tmdbId) ?: return@runCatching null
                // Each TMDB field falls back to the item's own value when blank or zero. A vote
                // average of 7.25 becomes "7.3", formatted in the default locale, and a runtime of
                // 112 becomes "112m".
                item.copy(
                    backdropUrl = details.backdropUrl.ifBlank { item.backdropUrl },
                    overview = details.overview.ifBlank { item.overview },
                    year = details.year.ifBlank { item.year },
                    rating = details.voteAverage.takeIf { it > 0.0 }?.let { String.format("%.1f", it) }.orEmpty()
                        .ifBlank { item.rating },
                    runtimeOrSeasons = details.runtimeMinutes.takeIf { it > 0 }?.let { "${details.runtimeMinutes}m" }.orEmpty()
                        .ifBlank { item.runtimeOrSeasons },
                )
            }

            FireContentType.SERIES -> {
                val match = client.searchBestTv(cleanedTitle, item.year.ifBlank { null }) ?: return@runCatching null
                val details = client.getTvDetails(match.tmdbId) ?: return@runCatching null
                // Series keep their existing rating and runtimeOrSeasons.
                item.copy(
                    backdropUrl = details.backdropUrl.ifBlank { item.backdropUrl },
                    overview = details.overview.ifBlank { item.overview },
                    year = details.year.ifBlank { item.year },
                )
            }

            else -> null
        }
    }.getOrNull()
}
