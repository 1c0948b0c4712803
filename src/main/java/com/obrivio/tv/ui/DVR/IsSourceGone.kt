package com.obrivio.tv.ui.DVR

/**
 * Ask whether the recording's source is really gone. On any failure answer false,
 * so nothing is permanently marked on a guess.
 */
private suspend fun DvrRecordingsActivity.isSourceGone(rec: CloudUploader.CloudRec): Boolean = runCatching {
    // Exceptions yield false, so a failed check never reports gone.
    DvrShareCodes.sourceGone(rec)
}.getOrDefault(false)
