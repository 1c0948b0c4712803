package com.obrivio.tv.ui.DVR

/**
 * Delete every recording in a folder (via CloudUploader.delete).
 * Returns how many succeeded. Sequential.
 */
suspend fun CloudRecordingsActivity.deleteMembers(members: List<CloudUploader.CloudRec>): Int =
    members.count { CloudUploader.delete(applicationContext, it) }
