package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.CategoryAnimatedIcons
import com.obrivio.tv.data.DemoMode
import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.XtreamChannel

/**
 * Updates activity channel collections with refreshed copies, remaps current index by anchor id.
 */
internal suspend fun TvBoxHomeActivity.backgroundRefreshChannelsUpdate(chs: List<XtreamChannel>, anchorId: String?) {
    allChannels = DemoMode.mapChannels(this, chs)
    LiveChannelSnapshot.set(allChannels)
    CategoryAnimatedIcons.rebuild(chs)
    // A null anchor leaves the current index untouched.
    if (anchorId != null) {
        val ni = chs.indexOfFirst { it.id == anchorId }
        // If the anchored channel is no longer present, currentIdx keeps its old value.
        if (ni >= 0) currentIdx = ni
    }
}
