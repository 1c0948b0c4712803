package com.obrivio.tv.ui.manualepg

/** SportsActivity#load — prewarms classification, ignoring failures. */
internal fun prewarmQuietly(activity: SportsActivity, gms: List<SportsActivity.GameRow>) {
    // Prewarming is optional; any Throwable, errors included, is swallowed.
    try { activity.prewarmClassification(gms) } catch (_: Throwable) {}
}
