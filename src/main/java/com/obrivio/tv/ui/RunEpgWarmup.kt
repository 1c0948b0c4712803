/*
 * Retries an EPG-now request, pausing 250 ms between tries, until the provider answers, 20 tries
 * are used up, or 8 seconds pass. It then logs how long this took and marks the instance on
 * success.
 */
package com.obrivio.tv.ui

import android.os.SystemClock
import android.util.Log

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun LiveTvActivity.runEpgWarmup(trigger: String) {
    val t0 = SystemClock.elapsedRealtime()
    Log.i("HudsonLiveTv", "EPG_WARMUP start trigger=$trigger")
    val warmedUp = withTimeoutOrNull(8_000L) {
        var ok = false
        for (i in 0 until 20) {
            // The probe is read again on each pass, so a channel selected or loaded during the
            // wait gets used. DVR channels are never used as the probe.
            val probe = selectedChannel ?: channels.firstOrNull { !isDvrChannel(it) }
            if (probe != null) {
                val resp = requestEpgNowFromProvider(probe, "startup_warmup", true)
                if (resp != null) {
                    ok = true
                    break
                }
            }
            delay(250L)
        }
        ok
    }
    val tookMs = SystemClock.elapsedRealtime() - t0
    // The value is null on timeout and false when all 20 tries fail. Both cases are logged as a
    // failure.
    if (warmedUp == true) {
        epgWarmupStartedThisInstance = true
        Log.i("HudsonLiveTv", "EPG_WARMUP success tookMs=$tookMs")
    } else {
        Log.w("HudsonLiveTv", "EPG_WARMUP fail_or_timeout tookMs=$tookMs")
    }
}
