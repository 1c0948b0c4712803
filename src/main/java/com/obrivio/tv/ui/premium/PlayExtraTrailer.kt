package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.TmdbClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Risolve l'URL del trailer in background e lo riproduce nell'host
 * solo se la sezione extra è ancora visibile.
 */
internal suspend fun PremiumSeriesDetailsActivity.playExtraTrailer(candidate: TmdbClient.VideoCandidate) {
    val url = withContext(Dispatchers.IO) { resolveTrailerUrl(candidate) }
    // Extras may have closed or the screen finished during resolution; then drop the result.
    if (isFinishing || !inExtras) return
    if (url.isNullOrBlank()) return
    trailer.playDirectUrl(url, trailerHost)
    extraPlaying = true
}
