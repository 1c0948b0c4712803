package com.obrivio.tv.ui.DVR

import kotlinx.coroutines.CoroutineScope

/**
 * Saves a received recording into this household's own cloud account via
 * DvrShareCodes.saveOwnCopy; any error maps to CopyResult.Failed.
 * Moved out of DvrRecordingsActivity.saveOwnCopyFlow behind an injectable scope.
 */
internal class OwnCopySaver(
    private val activity: DvrRecordingsActivity,
    private val rec: CloudUploader.CloudRec
) {
    suspend fun save(scope: CoroutineScope): DvrShareCodes.CopyResult {
        // Catching Throwable turns any exception into Failed, so callers get a result, never a
        // throw.
        return try { DvrShareCodes.saveOwnCopy(activity, rec) }
        catch (e: Throwable) { DvrShareCodes.CopyResult.Failed }
    }
}
