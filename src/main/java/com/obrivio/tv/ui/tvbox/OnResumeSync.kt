/*
 * Runs five sync steps in a fixed order, one after another in the caller's coroutine, when the
 * home screen resumes; only the follow-rule scanner receives the channel snapshot.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.FollowRuleScanner
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.ui.DVR.DvrTakeover
import com.obrivio.tv.ui.DVR.FollowRuleSync
import com.obrivio.tv.ui.DVR.RemoteScheduleSync

// Each step runs on its own; a failure in one doesn't stop the rest.
internal suspend fun TvBoxHomeActivity.runOnResumeSync(chSnapshot: ArrayList<XtreamChannel>) {
    runCatching { FollowRuleScanner.scanAndSchedule(this@runOnResumeSync, chSnapshot) }
    runCatching { RemoteScheduleSync.announceSelf(this@runOnResumeSync) }
    runCatching { RemoteScheduleSync.pullOwn(this@runOnResumeSync) }
    runCatching { FollowRuleSync.pullOwn(this@runOnResumeSync) }
    runCatching { DvrTakeover.pollAndClaim(this@runOnResumeSync) }
}
