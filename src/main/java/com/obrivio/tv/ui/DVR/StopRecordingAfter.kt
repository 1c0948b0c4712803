/*
 * Cancels the recording under id after the delay, if still active.
 */
package com.obrivio.tv.ui.DVR

import kotlinx.coroutines.delay

internal suspend fun DvrRecordingService.stopRecordingAfter(stopAfterMs: Long, id: String) {
    delay(stopAfterMs)
    active[id]?.job?.cancel()
}
