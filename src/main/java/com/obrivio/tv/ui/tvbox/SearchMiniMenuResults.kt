/*
 * Forwards a mini-menu query and snapshots of channels, movies and series to
 * MiniMenuSearch.search, returning its results unchanged.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.MiniMenuSearch
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.XtreamChannel

internal suspend fun TvBoxGuideFragment.searchMiniMenuResults(
    q: String, channelsSnap: List<XtreamChannel>, movies: List<VodItem>, series: List<VodItem>,
): List<MiniMenuSearch.Result> =
    MiniMenuSearch.search(q, channelsSnap, movies, series)
