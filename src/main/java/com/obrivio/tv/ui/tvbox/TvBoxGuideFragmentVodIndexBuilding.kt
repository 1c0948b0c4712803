/*
 * When the fragment is attached, stores the secondary id set, marks the index ready, and refreshes
 * VOD outside LIVE mode.
 */
package com.obrivio.tv.ui.tvbox

internal fun TvBoxGuideFragment.applyVodIndexBuilding(set: HashSet<String>) {
    if (!isAdded) return
    vodSecondaryIdSet = set
    vodIndexReady = true
    vodIndexBuilding = false
    if (currentMode != TvBoxGuideFragment.GuideMode.LIVE) {
        filterAndShowVod()
    }
}
