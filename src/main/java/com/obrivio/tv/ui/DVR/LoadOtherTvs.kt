package com.obrivio.tv.ui.DVR

/** Other TVs to transfer to; empty if the lookup fails. */
internal suspend fun DvrRecordingsActivity.loadOtherTvs(): List<RemoteScheduleSync.Device> =
    runCatching { RemoteScheduleSync.others(applicationContext) }.getOrElse { emptyList() }
