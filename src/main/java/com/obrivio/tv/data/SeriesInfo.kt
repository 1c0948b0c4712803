/*
 * Holds series metadata with its seasons; every field has a default, so SeriesInfo() gives no
 * seasons and empty text.
 */
package com.obrivio.tv.data

data class SeriesInfo(
    val seasons: List<SeriesSeason> = emptyList(),
    val name: String = "",
    val plot: String = "",
    val genre: String = "",
    val released: String = "",
    val rating: String = "",
    val cast: String = "",
    val director: String = "",
    val cover: String = ""
)
