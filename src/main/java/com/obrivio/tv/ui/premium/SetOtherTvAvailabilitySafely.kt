/*
 * Passes the other-TV count to PremiumRecordPreempt, discarding any exception it throws.
 */
package com.obrivio.tv.ui.premium

internal fun setOtherTvAvailabilitySafely(n: Int) {
    runCatching { PremiumRecordPreempt.setOtherTvAvailability(n) }
}
