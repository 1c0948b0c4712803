package com.obrivio.tv.ui.DVR

/** Fast initial DVR scan before the full scan finishes. */
class RefreshQuickScan(private val activity: DvrRecordingsActivity) {

    suspend fun run(): List<DvrRecording> {
        // Unlike the full scan, this result is not stored in scanCache.
        return activity.scanWide(false)
    }
}
