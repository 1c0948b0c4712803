/*
 * Names a season and holds its episode list; seasonNumber defaults to -1.
 */
package com.obrivio.tv.data

data class SeriesSeason(
    val name: String,
    val seasonNumber: Int = -1,
    val episodes: List<SeriesEpisodeDetail>
)
