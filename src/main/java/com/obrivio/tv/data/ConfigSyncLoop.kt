package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.AppForeground
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Remote-config sync loop, run until the coroutine's job is no longer active.
 *
 *  - Paired and in the FOREGROUND with stream support and an active session, the
 *    config stream is held open. When it drops, one poll runs and the loop waits
 *    ~90s before trying again. A clean end reconnects after ~1s.
 *  - Paired and in the foreground without the stream, we poll every ~90s.
 *  - Paired in the BACKGROUND, stream support is re-enabled and we poll every ~30 min.
 *  - Unpaired, the loop only idles.
 */
suspend fun configSyncLoop(ctx: Context) {
        // Logged once so the household id is visible in logcat.
        Log.i("HouseholdPortal", "portal household id (sync) = ${HouseholdPortal.hid(ctx)}")
        // Migrate from per-device storage; a failure does not stop the loop.
        runCatching { HouseholdPortal.migrateFromPerDevice(ctx) }
        // Poll cadence: foreground without the stream, and background.
        val FG_POLL_MS   = 90_000L
        val BG_POLL_MS   = 30 * 60_000L
        var lastPollAt = 0L   // 0 → the first poll runs immediately
        while (coroutineContext[Job]?.isActive == true) {
            // Remote sync is live only once *claimed* (a household key stored).
            val paired = !(HouseholdPortal.prefs(ctx).getString("household_key", null)).isNullOrBlank()
            val fg = AppForeground.isForeground
            val nowMs = System.currentTimeMillis()
            // Without a session or stream support, this falls through to foreground polling.
            if (paired && fg && HouseholdPortal.streamSupported && HouseholdPortal.sessionActive()) {
                // streamConfig is long-lived; it returns false (or fails) when the
                // stream drops.
                val streamed = runCatching { HouseholdPortal.streamConfig(ctx) }.getOrElse { false }
                // An exception from streamConfig counts as a drop, the same as false.
                if (!streamed) {
                    // Stream dropped: poll once so we're never "dead", then wait
                    // before re-opening it.
                    runCatching { HouseholdPortal.pollAndApply(ctx) }
                    // Re-read the clock because streamConfig can run for a long time; nowMs is
                    // stale by then, and the next poll is timed from this one.
                    lastPollAt = System.currentTimeMillis()
                    delay(90_000)
                } else delay(1000)   // stream ended cleanly — reconnect soon
                continue
            }
            if (paired && fg) {
                // Foreground without the stream: periodic poll.
                if (nowMs - lastPollAt >= FG_POLL_MS) { runCatching { HouseholdPortal.pollAndApply(ctx) }; lastPollAt = nowMs }
                // The 15s tick is how often mode and pairing are re-checked, so a poll can start
                // up to about 15s after it falls due.
                delay(15_000)
                continue
            }
            if (paired) {
                // Background: allow the stream again for the next foreground phase.
                HouseholdPortal.streamSupported = true
                // lastPollAt is shared with the foreground branch, so a foreground poll 20 min
                // before backgrounding brings the first background poll ~10 min later.
                if (nowMs - lastPollAt >= BG_POLL_MS) { runCatching { HouseholdPortal.pollAndApply(ctx) }; lastPollAt = nowMs }
                delay(15_000)
                continue
            }
            delay(15_000)
        }
}
