package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.ui.TrailerResolution
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun resolveTrailerUrl(candidate: TmdbClient.VideoCandidate): String? {
    // Any failure other than cancellation while resolving the key yields null instead of throwing.
    return runCatching { TrailerResolution.resolveYoutubeKey(candidate.key) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
}
