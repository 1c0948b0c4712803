/*
 * Shows a refreshed EPG entry in one slot's show-name label; a null entry changes nothing.
 */
package com.obrivio.tv.ui.multiview

import android.view.View

internal suspend fun applyRefreshedEpg(
    slot: Int,
    epg: MultiviewEpgFetcher.EpgInfo?,
    activity: MultiviewActivity
) {
    if (epg != null) {
        // Title "News" with range "18:00" gives "News  18:00"; an empty range shows the title
        // alone.
        val eTxt = if (epg.timeRange.isNotEmpty()) "${epg.title}  ${epg.timeRange}" else epg.title
        activity.showNames[slot]?.text = eTxt
        activity.showNames[slot]?.visibility = View.VISIBLE
    }
}
