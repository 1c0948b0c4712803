/*
 * Fetches TMDB video candidates for a show id, and any failure yields an empty list.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.TmdbClient

internal suspend fun fetchExtrasVids(token: String, id: String): List<TmdbClient.VideoCandidate> =
    runCatching { TmdbClient(token).getTvVideoCandidates(id) }.getOrElse { emptyList() }
