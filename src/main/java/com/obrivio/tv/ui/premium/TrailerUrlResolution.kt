package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.ui.TrailerResolution

internal suspend fun resolveTrailerUrl(candidate: TmdbClient.VideoCandidate): String? {
    // Any failure while resolving the key yields null instead of throwing.
    return runCatching { TrailerResolution.resolveYoutubeKey(candidate.key) }.getOrNull()
}
