package com.obrivio.tv.ui.premium

import com.obrivio.tv.ui.DVR.DvrTakeover
import com.obrivio.tv.ui.manualepg.ManualEpgRecordReceiver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asks another TV to take over recording the current channel; if none
 *  claims it, the recording falls back to this TV. */
internal suspend fun handOffRecording(
    activity: HudsonPremiumActivity,
    url: String,
    title: String,
    meta: String,
    durationMs: Long,
    statusCard: PremiumRecordPreempt.HandoffStatus,
    mr: ManualEpgRecordReceiver.Companion,
    streamId: String,
) {
    val ok = runCatching {
        // The end time passed is absolute: now plus durationMs.
        DvrTakeover.requestHandoff(activity.applicationContext, url, title, meta, durationMs + System.currentTimeMillis(), reason = "viewer chose: record on another TV")
    }.getOrDefault(false)
    // A failed request or claim wait yields a null claimer, so the recording falls back to this
    // TV.
    val claimer = if (ok) runCatching { DvrTakeover.awaitClaim(activity.applicationContext) }.getOrNull() else null
    // Status card updates run on Main.
    withContext(Dispatchers.Main) {
        applyHandoffResult(claimer, statusCard, mr, activity, url, title, durationMs, meta, streamId)
    }
}
