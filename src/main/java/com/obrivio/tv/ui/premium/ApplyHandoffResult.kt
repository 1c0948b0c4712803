/*
 * Reports a recording handoff's outcome on the status card; with no claimer, it starts recording
 * on this TV instead.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.ui.manualepg.ManualEpgRecordReceiver

internal fun applyHandoffResult(
    claimer: String?,
    statusCard: PremiumRecordPreempt.HandoffStatus,
    mr: ManualEpgRecordReceiver.Companion,
    activity: HudsonPremiumActivity,
    url: String,
    title: String,
    durationMs: Long,
    meta: String,
    streamId: String,
) {
    if (claimer != null) statusCard.success(claimer)
    else {
        statusCard.fail("No other TV was available — recording here")
        // Any exception from the local takeover is swallowed, so the card's fallback message stays
        // as shown.
        runCatching { mr.fireTakeover(activity, url, title, durationMs, meta, streamId) }
    }
}
