/*
 * Stores the finished Trex movie, series and category lists on the fragment. It then marks the
 * build ready and no longer running, and refreshes the VOD view when relevant.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.XtreamCategory

internal fun TvBoxGuideFragment.applyTrexFullBuilding(
    movies: List<VodItem>,
    series: List<VodItem>,
    movieCats: List<XtreamCategory>,
    seriesCats: List<XtreamCategory>
) {
    if (!isAdded) return
    vodTrexMovies = movies
    vodTrexSeries = series
    vodTrexMovieCats = movieCats
    vodTrexSeriesCats = seriesCats
    vodTrexReady = true
    vodTrexBuilding = false
    // Refreshes only outside LIVE mode, and only when the selected provider is not
    // "primary-xtream".
    if (currentMode != TvBoxGuideFragment.GuideMode.LIVE && vodSelectedProviderId != "primary-xtream") {
        filterAndShowVod()
    }
}
