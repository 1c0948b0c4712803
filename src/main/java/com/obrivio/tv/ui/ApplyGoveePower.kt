/*
 * Sends the power command on the IO dispatcher and, only on success, records whether this call
 * switched the device off.
 */
package com.obrivio.tv.ui

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.applyGoveePower(on: Boolean) {
        val r = withContext(Dispatchers.IO) { goveePowerResult(on) }
        if (r.isSuccess) {
            goveeNextAllowedAtMs = SystemClock.elapsedRealtime() + goveeMinGapMs
            goveePlaybackOffActive = !on
        } else {
            // Failure waits half the gap, so 1000 ms becomes 500.
            goveeNextAllowedAtMs = SystemClock.elapsedRealtime() + goveeMinGapMs / 2
        }
    }
