/*
 * Sends a brightness through govee on the IO dispatcher, then sets the earliest time of the next
 * send; after a failure that wait is half as long.
 */
package com.obrivio.tv.ui

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.applyGoveeBrightness(desired: Int) {
    val res = withContext(Dispatchers.IO) { govee.setBrightness(desired) }
    if (res.isSuccess) {
        // Recorded only on success, so a failed value is not counted as sent.
        goveeLastSentBrightness = desired
        goveeNextAllowedAtMs = SystemClock.elapsedRealtime() + goveeMinGapMs
    } else {
        // Back off a bit on failures
        goveeNextAllowedAtMs = SystemClock.elapsedRealtime() + (goveeMinGapMs / 2)
    }
}
