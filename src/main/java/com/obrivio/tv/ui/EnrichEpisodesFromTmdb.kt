/*
 * Merges TMDB episode metadata into a provider's episode list for one season, returning null when
 * no series id or no TMDB episodes are available. Season data comes from the in-memory cache, then
 * the persisted cache, then the network. Each matched episode keeps its provider values wherever
 * the TMDB field is blank.
 */
package com.obrivio.tv.ui

import android.util.Log
import com.obrivio.tv.data.SeriesEpisodeDetail
import com.obrivio.tv.network.TmdbClient
import kotlin.math.abs

internal fun SeriesDetailsActivity.enrichEpisodesFromTmdb(
    token: String,
    seasonNumber: Int,
    providerEpisodes: List<SeriesEpisodeDetail>
): List<SeriesEpisodeDetail>? {
    val seriesId = resolveTmdbSeriesId(token)
    if (seriesId.isNullOrBlank()) {
        Log.w("SeriesDetails", "TMDB_EP no series id resolved for '${seriesName.take(40)}' season=$seasonNumber — episodes can't be enriched")
        return null
    }
    // A network result is stored in both caches only when it is non-empty; an exception or empty
    // result falls through to an empty map.
    val tmdbEpisodes = seasonEpisodeTmdbCache[seasonNumber]?.takeIf { it.isNotEmpty() }
        ?: readEpisodeSeasonCache(seriesId, seasonNumber)
        ?: runCatching {
            TmdbClient(token).getTvSeasonEpisodes(seriesId, seasonNumber)
        }.getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?.also {
                seasonEpisodeTmdbCache[seasonNumber] = it
                writeEpisodeSeasonCache(seriesId, seasonNumber, it)
            }
        ?: emptyMap()
    Log.i("SeriesDetails", "TMDB_EP id=$seriesId season=$seasonNumber tmdbEpisodes=${tmdbEpisodes.size} stills=${tmdbEpisodes.values.count { !it.stillPath.isNullOrBlank() }} providerEpisodes=${providerEpisodes.size}")
    if (tmdbEpisodes.isEmpty()) return null
    val tmdbList = tmdbEpisodes.values.sortedBy { it.episodeNumber }
    // Matching by list position is allowed only when the counts are close: 10 TMDB against 12
    // provider episodes allows it, 10 against 13 does not.
    val allowPositionalFallback = abs(tmdbList.size - providerEpisodes.size) <= 2
    return providerEpisodes.mapIndexed { index, episode ->
        val episodeNumber = episode.episodeNumber.takeIf { it > 0 } ?: (index + 1)
        val meta = tmdbEpisodes[episodeNumber]
            ?: if (allowPositionalFallback) tmdbList.getOrNull(index) else null
        if (meta != null) {
            var resolvedTitle = cleanEpisodeTitle(meta.name?.ifBlank { episode.title } ?: episode.title, seasonNumber, episodeNumber)
            if (resolvedTitle.isBlank()) {
                resolvedTitle = cleanEpisodeTitle(episode.title, seasonNumber, episodeNumber)
            }
            // A runtime of 42 becomes "42m"; zero or a negative runtime keeps the provider
            // duration.
            val resolvedDuration = meta.runtimeMinutes.takeIf { it > 0 }?.let { "${it}m" } ?: episode.duration
            val resolvedSynopsis = cleanEpisodeOverview(meta.overview).ifBlank {
                cleanEpisodeOverview(episode.synopsis).ifBlank { "No description available" }
            }
            val resolvedAirDate = meta.airDate?.takeIf { it.isNotBlank() } ?: episode.airDate
            // Per-EPISODE still only. Never substitute the series poster.
            val resolvedThumb = meta.stillUrl?.takeIf { it.startsWith("http", ignoreCase = true) }
                ?: episode.thumbnailUrl
            episode.copy(
                title = resolvedTitle,
                duration = resolvedDuration,
                synopsis = resolvedSynopsis,
                airDate = resolvedAirDate,
                thumbnailUrl = resolvedThumb
            )
        } else {
            episode
        }
    }
}
