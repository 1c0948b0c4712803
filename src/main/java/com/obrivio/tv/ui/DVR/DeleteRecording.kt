package com.obrivio.tv.ui.DVR

/** Deletes a single cloud recording; true if it was removed. */
suspend fun CloudRecordingsActivity.deleteRecording(rec: CloudUploader.CloudRec): Boolean =
    CloudUploader.delete(applicationContext, rec)
