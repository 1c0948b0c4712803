package com.obrivio.tv.ui

import com.obrivio.tv.data.VodUrlResolver

/**
 * Finds an HD alternate for the same episode/movie, excluding every server already tried in this
 * playback (`attemptedHdFallbackIds`). Returns null when no alternate is found or the lookup fails.
 */
internal fun PlayerActivity.resolveHdAlternate(
    isSeries: Boolean,
    seriesName: String,
    seasonNum: Int,
    episodeNum: Int,
    movieTitle: String,
): VodUrlResolver.HdAlternate? = try {
    if (isSeries) {
        // The tried-server set stops a retry from picking a server that already failed.
        VodUrlResolver.resolveHdFallbackSeriesEpisodeUrl(
            this, seriesName, seasonNum, episodeNum, attemptedHdFallbackIds,
        )
    } else {
        VodUrlResolver.resolveHdFallbackMovieUrl(this, movieTitle, attemptedHdFallbackIds)
    }
} catch (t: Throwable) {
    // Any failure, not only a lookup miss, becomes null.
    null
}
