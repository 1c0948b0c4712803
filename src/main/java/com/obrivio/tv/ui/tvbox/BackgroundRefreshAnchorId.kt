package com.obrivio.tv.ui.tvbox

/** Stream id of the currently selected channel, used to restore the position after a background refresh. */
internal fun TvBoxHomeActivity.backgroundRefreshAnchorId(): String? =
    allChannels.getOrNull(currentIdx)?.id
