package com.obrivio.tv.ui.DVR

/**
 * The receiving device's acknowledgement for a push that was just sent.
 * Best-effort: any failure yields null.
 */
private suspend fun DvrRecordingsActivity.transferUpNextAck(sentId: String): String? =
    runCatching { RemoteScheduleSync.ackFor(applicationContext, sentId) }.getOrNull()
