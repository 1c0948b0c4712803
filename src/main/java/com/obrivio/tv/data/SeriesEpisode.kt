/*
 * Pairs an episode id and title; the container extension defaults to null.
 */
package com.obrivio.tv.data

data class SeriesEpisode(
    val id: String,
    val title: String,
    val containerExtension: String? = null
)
