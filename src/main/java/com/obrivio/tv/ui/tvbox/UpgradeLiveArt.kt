/*
 * Looks up a live channel's title on TMDB, trying movies first and falling back to TV shows, then
 * fills the art, description and credits caches under the given key. Everything runs inside
 * runCatching, so any thrown failure drops the whole update without caching. The UI is only
 * touched at the end, on Dispatchers.Main.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.network.TmdbClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches TMDB art, description and credits for a live channel and stores them
 * in the per-title caches.
 *
 * The results are applied on the main thread only if [channelId] is still the
 * channel shown in the live info panel.
 */
internal suspend fun TvBoxGuideFragment.upgradeLiveArt(
    token: String,
    title: String,
    needDesc: Boolean,
    needCredits: Boolean,
    key: String,
    channelId: String,
    needArt: Boolean,
    withBlurFill: Boolean
) {
    runCatching {
        val client = TmdbClient(token)
        // Strips a leading two- or three-capital-letter tag with a dash, colon or pipe, so "UK |
        // News" becomes "News" before searching.
        val clean = title
            .replace(Regex("^[A-Z]{2,3}\\s*[-–—:|]+\\s*"), "")
            .trim()
        val movie = client.searchBestMovie(clean, null)
        // Prefers the backdrop and falls back to the poster when the backdrop is missing or blank.
        var backdrop: String? = movie?.backdropUrl?.takeIf { it.isNotBlank() }
            ?: movie?.posterUrl?.takeIf { it.isNotBlank() }
        var desc = ""
        var creditsLine = ""
        if (movie != null) {
            // Details are fetched once and shared by description and credits, and skipped when
            // neither is needed.
            val details = if (needDesc || needCredits)
                client.getMovieDetails(movie.tmdbId) else null
            if (needDesc) desc = details?.overview ?: ""
            if (needCredits) {
                // Cast errors are caught separately, so a failed cast lookup still leaves the
                // director in the credits line.
                val cast = runCatching { client.getMovieCast(movie.tmdbId, 3).map { it.name } }
                    .getOrDefault(emptyList())
                creditsLine = buildCreditsLine(details?.director ?: "", cast)
            }
        } else {
            // The TV search only runs when no movie matched.
            val tvShow = client.searchBestTv(clean, null)
            if (tvShow != null) {
                backdrop = tvShow.backdropUrl?.takeIf { it.isNotBlank() } ?: tvShow.posterUrl
                if (needDesc) {
                    desc = client.getTvDetails(tvShow.tmdbId)?.overview ?: ""
                }
                if (needCredits) {
                    val cast = runCatching { client.getTvCast(tvShow.tmdbId, 3).map { it.name } }
                        .getOrDefault(emptyList())
                    creditsLine = buildCreditsLine("", cast)
                }
            }
        }
        // Cache the result, storing an empty string when nothing was found.
        epgArtByTitle[key] = backdrop.orEmpty()
        if (needDesc) epgDescByTitle[key] = desc
        if (needCredits) epgCreditsByTitle[key] = creditsLine

        withContext(Dispatchers.Main) {
            // The caches are already filled, but the panel is left alone if another channel is now
            // shown.
            if (channelId != liveInfoChannelId) return@withContext
            if (needArt) backdrop?.takeIf { it.isNotBlank() }?.let { applyProgramBackdrop(it, withBlurFill) }
            if (needDesc && desc.isNotBlank()) applyLiveSynopsis(desc, channelId)
            // An empty credits line is passed as null.
            if (needCredits) applyLiveCredits(creditsLine.takeIf { it.isNotBlank() }, channelId)
        }
    }
}
