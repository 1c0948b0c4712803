/*
 * Bundles one series episode's detail with its season and episode indices and numbers.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.SeriesEpisodeDetail

data class EpisodeRef(
    val seasonIndex: Int,
    val episodeIndex: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val episode: SeriesEpisodeDetail,
)
