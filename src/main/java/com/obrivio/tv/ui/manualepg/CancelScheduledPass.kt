package com.obrivio.tv.ui.manualepg

internal fun ScheduleSearchActivity.cancelScheduledPass(item: ScheduleSearchActivity.MyPassItem) {
    // Cancel scheduled recordings for this title, then publish the follow-rule state
    runCatching {
        val list = com.obrivio.tv.data.LiveChannelSnapshot.ensureLoaded(this)
        com.obrivio.tv.data.FollowRuleScanner.cancelScheduled(this, list, item.title)
    }
    // Runs in its own runCatching, so state is published even if cancelling failed.
    runCatching { com.obrivio.tv.ui.DVR.FollowRuleSync.publishState(this) }

}
