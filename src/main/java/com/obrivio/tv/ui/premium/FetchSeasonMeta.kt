/*
 * Fetches episode metadata for season n, keyed by Int, and any failure gives an empty map.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.TmdbClient

internal suspend fun fetchSeasonMeta(token: String, id: String, n: Int): Map<Int, TmdbClient.TvEpisodeMeta> =
    runCatching { TmdbClient(token).getTvSeasonEpisodes(id, n) }.getOrElse { emptyMap() }
