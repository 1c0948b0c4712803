package com.obrivio.tv.ui.DVR

/** The cloud recordings together with their total size in bytes. */

internal fun CloudRecordingsActivity.recordingTotals(): Pair<List<CloudUploader.CloudRec>, Long> {
    // An empty list gives a total of 0.
    val recs = CloudUploader.list(applicationContext)
    return recs to recs.sumOf { it.sizeBytes }
}
