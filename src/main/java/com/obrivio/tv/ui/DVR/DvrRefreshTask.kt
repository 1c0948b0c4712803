/*
 * Refreshes the activity's recordings: without a cached list, a quick IO scan shows first; a full
 * IO scan then always applies its result.
 */
package com.obrivio.tv.ui.DVR

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DvrRefreshTask(
    private val cached: List<DvrRecording>?,
    private val activity: DvrRecordingsActivity,
) {

    suspend fun run() {
        if (cached == null) {
            val quick = withContext(Dispatchers.IO) {
                RefreshQuickScan(activity).run()
            }
            // Skipped once scanCache is set, as the full scan does, so quick results never
            // overwrite newer ones.
            if (activity.scanCache == null && quick.isNotEmpty()) {
                activity.applyRecordings(quick)
            }
        }
        val full = withContext(Dispatchers.IO) {
            RefreshRecordingsScan(activity).run()
        }
        activity.applyRecordings(full)
    }
}
