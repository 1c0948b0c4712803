package com.obrivio.tv.ui.DVR

/** Playback URL and request headers for a cloud recording. */
suspend fun CloudRecordingsActivity.playbackSource(
    rec: CloudUploader.CloudRec,
): Pair<String, Map<String, String>> =
    CloudUploader.playbackRequest(rec)
