package com.obrivio.tv.ui.premium

import com.obrivio.tv.ui.DVR.DvrScheduleReconciler
import com.obrivio.tv.ui.DVR.DvrStateStore

internal fun checkScheduledReconcile(
    activity: HudsonPremiumActivity,
    due: List<DvrScheduleReconciler.DueTimer>,
    postRollMs: Long,
    now: Long,
    curUrl: String?,
) {
    if (activity.isFinishing || activity.isDestroyed || activity.reconcilePromptShowing) return
    // A DVR recording is already running — don't start another one.
    if (DvrStateStore.isRecording(activity)) return

    // A due timer on the channel that is currently loaded is recorded
    // alongside playback instead of prompting.
    val onCurrent = if (curUrl == null) null else due.firstOrNull {
        // Only the query string is dropped from the timer URL, so curUrl must already arrive
        // without one to match.
        it.streamUrl.substringBefore('?').trim() == curUrl
    }
    if (onCurrent != null) {
        val remaining = (onCurrent.endMs + postRollMs) - now
        // With a minute or less left, nothing is started, and no prompt appears either.
        if (remaining > 60_000L) {
            activity.thenRecordLog(
                "reconcile: current channel '${onCurrent.title}' due — starting tee",
            )
            activity.armThenRecordWhenPlaying(
                onCurrent.title,
                remaining,
                activity.recMetaFor(onCurrent),
                0,
            )
        }
        return
    }
    // Due timer on another channel: ask the viewer what to do.
    val top = due.first()
    activity.promptScheduledReconcile(top, (top.endMs + postRollMs) - now)
}
