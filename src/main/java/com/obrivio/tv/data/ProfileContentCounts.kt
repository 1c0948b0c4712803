/*
 * Bundles five per-profile counts: movie and series favorites and watch-later, plus channel
 * favorites.
 */
package com.obrivio.tv.data

data class ProfileContentCounts(
    val movieFavorites: Int,
    val seriesFavorites: Int,
    val movieWatchLater: Int,
    val seriesWatchLater: Int,
    val channelFavorites: Int
)
