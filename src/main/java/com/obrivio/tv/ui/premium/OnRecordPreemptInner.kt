package com.obrivio.tv.ui.premium

internal fun onRecordPreemptInner(n: Int) {
    // Failures setting availability are swallowed, so callers never see them.
    runCatching { PremiumRecordPreempt.setOtherTvAvailability(n) }
}
