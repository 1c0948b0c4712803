package com.obrivio.tv.ui.DVR

import kotlinx.coroutines.CoroutineScope

/**
 * Applies a bulk folder-rename sequentially via DvrRecordingsActivity.applyTitleBlocking,
 * counting how many succeeded. Moved out of DvrRecordingsActivity.renameFolder
 * behind an injectable scope.
 */
internal class FolderRenameApplier(
    private val orgMembers: List<DvrRecording>,
    private val activity: DvrRecordingsActivity,
    private val clean: String
) {
    /**
     * Members are renamed one at a time, in list order.
     */
    suspend fun apply(scope: CoroutineScope): Int {
        var done = 0
        for (c in orgMembers) {
            // applyTitleBlocking is blocking, so this runs in the IO context.
            if (activity.applyTitleBlocking(c, clean)) done++ // a failed member doesn't stop the rest
        }
        // Members whose rename returned true; 0 when orgMembers is empty.
        return done
    }
}
