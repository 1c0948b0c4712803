package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.FollowRuleScanner
import com.obrivio.tv.data.XtreamChannel

/**
 * Desk-only: the provider's direct LIVE URL for [channel].
 * Returns "" if it can't be resolved.
 */
internal fun ensureDeskVideoUrl(activity: SportsActivity, channel: XtreamChannel): String =
    runCatching { FollowRuleScanner.liveUrl(activity.applicationContext, channel) }.getOrDefault("")
