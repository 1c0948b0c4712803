package com.obrivio.tv.ui.premium.guide

import com.obrivio.tv.network.TmdbClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looks up TMDB artwork and director/cast credits for a programme title off the main thread,
 * caches both per title, and applies them when the channel is still the one being previewed.
 */
internal suspend fun PremiumGuideView.fetchLiveArt(
    key: String,
    channelId: String,
    wantArt: Boolean,
    token: String,
    clean: String,
) {
    val result = withContext(Dispatchers.IO) { fetchMovieArt(token, clean) }
    val bUrl = result?.first
    val credits = result?.second.orEmpty()
    // A miss or a failed lookup is cached as an empty string and empty credits, so nothing found
    // is still recorded for this key.
    epgArtByTitle[key] = bUrl.orEmpty()
    epgCreditsByTitle[key] = credits
    // The preview may have moved to another channel during the IO lookup, so results are cached
    // regardless but only applied to the channel still being previewed.
    if (channelId == previewChannelId) {
        if (wantArt && !bUrl.isNullOrBlank()) applyProgramBackdrop(bUrl)
        applyCredits(credits)
    }
}

/** Movie match first (backdrop, else poster; director + top-billed cast), falling back to the TV lookup. */
private suspend fun PremiumGuideView.fetchMovieArt(token: String, clean: String): Pair<String?, String?>? {
    return try {
        val client = TmdbClient(token)
        val movie = client.searchBestMovie(clean, null)
        if (movie != null) {
            val art = movie.backdropUrl?.takeIf { it.isNotBlank() } ?: movie.posterUrl?.takeIf { it.isNotBlank() }
            // Each credits call is wrapped on its own so a failing details or cast request still
            // leaves the artwork in place.
            val director = runCatching { client.getMovieDetails(movie.tmdbId)?.director }.getOrNull().orEmpty()
            val actors = runCatching { client.getMovieCast(movie.tmdbId, 2).map { it.name } }.getOrNull().orEmpty()
            val c = creditsLine(director, actors)
            // With no movie credits, the TV lookup supplies the credits, but movie art still wins
            // over TV art.
            if (c.isBlank()) {
                val (tvArt, tvCredits) = fetchTvArt(client, clean)
                (art ?: tvArt) to tvCredits
            } else {
                art to c
            }
        } else fetchTvArt(client, clean)
    } catch (_: Throwable) {
        // Any failure returns null, which fetchLiveArt caches as empty art and empty credits.
        null
    }
}

private suspend fun PremiumGuideView.fetchTvArt(client: TmdbClient, clean: String): Pair<String?, String?> {
    val tv = client.searchBestTv(clean, null)
    val art =
        tv?.backdropUrl?.takeIf { it.isNotBlank() } ?: tv?.posterUrl?.takeIf { it.isNotBlank() }
    val credits = tv?.let { t -> runCatching { client.getTvCast(t.tmdbId, 2).map { it.name } }.getOrNull() } ?: emptyList()
    return art to creditsLine("", credits)
}
