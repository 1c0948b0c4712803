package com.obrivio.tv.ui.DVR

import com.obrivio.tv.ui.HudsonBrand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The non-UI half of DvrRecordingsActivity.renameFolder: applies the bulk rename
 * off the main thread (FolderRenameApplier), then back on the main thread clears
 * currentShowName, refreshes, and toasts how many items were renamed.
 */
internal class FolderRenameFlow(
    private val activity: DvrRecordingsActivity,
    private val orgMembers: List<DvrRecording>,
    private val clean: String
) {
    suspend fun run() {
        // The rename runs on IO; the steps below run back in the caller's context.
        val done = withContext(Dispatchers.IO) { FolderRenameApplier(orgMembers, activity, clean).apply(this) }
        activity.currentShowName = null
        activity.refresh(true) // member titles changed
        // An empty orgMembers also gives done == size, so it gets the success toast.
        HudsonBrand.toast(activity, if (done == orgMembers.size) "Renamed to \u201c$clean\u201d"
            else "Renamed $done of ${orgMembers.size} \u2014 some items kept their name")
    }
}
