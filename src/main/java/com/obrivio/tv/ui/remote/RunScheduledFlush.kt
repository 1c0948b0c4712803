/*
 * Waits for an optional delay, then flushes pending sync with false.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import kotlinx.coroutines.delay

private suspend fun runScheduledFlush(
    delayMs: Long,
    ctx: Context,
) {
    // A zero or negative delay skips the wait.
    if (delayMs > 0L) {
        delay(delayMs)
    }
    PlaybackLanSyncManager.flushPending(ctx, false)
}
