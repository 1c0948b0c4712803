package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.HouseholdWatch
import com.obrivio.tv.ui.DVR.DvrActiveBeacon

/** Ask another device to play this movie. No URL is sent. */
internal fun PremiumMovieDetailsActivity.sendCastPlayMovie(target: DvrActiveBeacon.Online) {
    // With streamUrl empty, only id, name, category and container extension identify the movie.
    HouseholdWatch.sendPlayMovie(
        this,
        target.deviceId,
        movieId,
        movieName,
        coverUrl = "",
        categoryId = categoryId,
        containerExt = containerExt,
        fromName = DvrActiveBeacon.deviceName(this),
    )
}
