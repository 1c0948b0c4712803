package com.obrivio.tv.ui.DVR

import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Confirmed folder ("delete all") delete — does the actual cleanup, then
 *  drops the user back to the top level (curShow = null) since the folder
 *  they were browsing no longer exists. */
suspend fun CloudRecordingsActivity.confirmDeleteFolder(
    folder: CloudRecordingsActivity.CloudRow.Folder,
    members: List<CloudUploader.CloudRec>,
) {
    // n counts only successful deletes, so it can be below members.size; exactly 1 gets singular
    // wording.
    val n = withContext(Dispatchers.IO) { deleteMembers(members) }
    Toast.makeText(
        this,
        "Deleted $n recording${if (n == 1) "" else "s"}",
        Toast.LENGTH_SHORT
    ).show()
    // Cleared even when some deletes failed.
    curShow = null
    // A channel has no member rows left either, so drop curChannel too.
    if (folder.isChannel) curChannel = null
    refresh()
}
