package com.obrivio.tv.ui.DVR

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The non-UI half of DvrRecordingsActivity.remoteBeaconTick: fetches off the main
 * thread (RemoteBeaconOthersFetcher -> withContext(Dispatchers.IO)), then applies
 * the result and updates the rec box. If remote recordings just appeared (the
 * previous list was empty) and this device isn't recording itself, the rec box
 * tick is restarted.
 */
internal class RemoteBeaconRefresher(private val activity: DvrRecordingsActivity) {
    suspend fun run() {
        val list = withContext(Dispatchers.IO) { RemoteBeaconOthersFetcher(activity).fetch(this) }
        // Read before the assignment below; afterwards it would see the new list.
        val prevWasEmpty = activity.remoteActive.isEmpty()
        activity.remoteActive = list
        activity.updateRecBox()
        if (list.isNotEmpty() && prevWasEmpty && !DvrStateStore.isRecording(activity)) {
            // Drop any pending post before running the tick now, so an earlier post doesn't also
            // fire.
            activity.uiHandler.removeCallbacks(activity.recBoxTick)
            activity.recBoxTick.run()
        }
    }
}
