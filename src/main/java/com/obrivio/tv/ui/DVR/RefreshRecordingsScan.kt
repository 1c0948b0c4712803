package com.obrivio.tv.ui.DVR

/** Full recordings scan after the quick refresh pass. */
class RefreshRecordingsScan(private val activity: DvrRecordingsActivity) {

    suspend fun run(): List<DvrRecording> {
        val full = activity.scanWide()
        // The timestamp is taken after the scan finishes, alongside the list it dates.
        activity.scanCache = full
        activity.scanCacheTimeMs = System.currentTimeMillis()
        return full
    }
}
