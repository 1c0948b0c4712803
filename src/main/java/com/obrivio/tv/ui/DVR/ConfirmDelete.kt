package com.obrivio.tv.ui.DVR

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Confirmed single delete — removes the recording off the main thread, then reloads the list. */
suspend fun CloudRecordingsActivity.confirmDelete(rec: CloudUploader.CloudRec) {
    // The Boolean result is ignored; the list reloads either way.
    withContext(Dispatchers.IO) { deleteRecording(rec) }
    refresh()
}
