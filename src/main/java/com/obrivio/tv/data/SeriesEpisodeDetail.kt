/*
 * Holds one episode's details; only id and title are required, numbers default to -1, duration to
 * empty, others to null.
 */
package com.obrivio.tv.data

data class SeriesEpisodeDetail(
    val id: String,
    val title: String,
    val seasonNumber: Int = -1,
    val episodeNumber: Int = -1,
    val duration: String = "",
    val containerExtension: String? = null,
    val synopsis: String? = null,
    val airDate: String? = null,
    val thumbnailUrl: String? = null
)
