package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.XtreamChannel

/** The live channel to zap to, looked up by streamId. */
internal fun SportsGameDetailActivity.zapByChannel(): XtreamChannel? {
        LiveChannelSnapshot.channelFor(streamId)?.let { return it }
        // Same two-step lookup as loadDetailsChannel; load failures are thrown, not caught.
        return LiveChannelSnapshot.ensureLoaded(applicationContext).firstOrNull { it.streamId == streamId }
    }
