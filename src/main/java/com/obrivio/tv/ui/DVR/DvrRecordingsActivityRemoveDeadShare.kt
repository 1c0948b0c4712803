package com.obrivio.tv.ui.DVR

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Remove a dead cloud-share record and refresh the list so the entry disappears. */
internal suspend fun DvrRecordingsActivity.removeDeadShare(rec: CloudUploader.CloudRec) {
    // A failed delete is swallowed, so the refresh below still runs.
    withContext(Dispatchers.IO) { runCatching { CloudUploader.delete(this@removeDeadShare, rec) } }
    refresh(true)
}
