package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.XtreamChannel

/** The live channel for the details card: the snapshot's cached entry first, otherwise the
 *  loaded channel list searched by streamId. */
internal fun SportsGameDetailActivity.loadDetailsChannel(): XtreamChannel? {
        LiveChannelSnapshot.channelFor(streamId)?.let { return it }
        // Unlike buildGameRows, a failure in ensureLoaded is not caught and reaches the caller.
        return LiveChannelSnapshot.ensureLoaded(applicationContext).firstOrNull { it.streamId == streamId }
    }
