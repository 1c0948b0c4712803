/*
 * Moves a folder's recordings to the cloud one at a time, counting successful uploads and the
 * amount each one reports freed. Each index reads paths, titles and metas in parallel. Blank paths
 * and missing or empty files are logged and skipped, not counted. When the loop ends, the result
 * goes out as a move notification, a notification-source entry and a broadcast, and then
 * releaseIfIdle runs.
 */
package com.obrivio.tv.ui.DVR

import android.content.Intent
import com.obrivio.tv.data.NotificationSources
import java.io.File

/**
 * Uploads the first [n] recordings of a folder to the cloud one by one,
 * showing progress in the foreground notification, then posts a summary
 * notification and broadcasts the overall result.
 */
internal suspend fun DvrRecordingService.moveFolderToCloud(
    n: Int,
    paths: Array<String>,
    titles: Array<String>,
    folderTitle: String,
    metas: Array<String>,
    notifId: Int,
) {
    var movedCount = 0
    var bytesFreed = 0L
    for (i in 0 until n) {
        val file = paths[i].takeIf { it.isNotBlank() }?.let { File(it) }
        // The title falls back to the file's base name, then to "recording"; for example, a blank
        // title with /x/show.ts gives "show".
        val title = titles.getOrNull(i)?.takeIf { it.isNotBlank() }
            ?: file?.nameWithoutExtension
            ?: "recording"
        updateForegroundNotif("Moving “$folderTitle” to cloud… (${i + 1} of $n)")
        if (file != null && file.exists() && file.length() > 0L) {
            val freed = uploadOneToCloud(file, title, metas.getOrNull(i) ?: "")
            // A null result means the upload failed, so it is neither counted nor added to the
            // freed total.
            if (freed != null) {
                movedCount++
                bytesFreed += freed
            }
            // Let DVR state listeners refresh after each upload attempt.
            try { sendBroadcast(Intent("com.obrivio.tv.ACTION_DVR_STATE_CHANGED")) } catch (_: Throwable) {}
        } else {
            dlog("folder-move: skip missing ${paths[i]}")
        }
    }
    val total = n
    val body = if (movedCount > 0) {
        buildString {
            append("☁ Moved $movedCount of $total from “").append(folderTitle).append("” to Cloud")
            append(" — freed ").append(bytesFreed).append("MB on this TV")
            // For example, 3 of 5 moved appends " (2 kept on device — retry those)".
            if (movedCount < total) append(" (").append(total - movedCount).append(" kept on device — retry those)")
        }
    } else {
        "⚠ Couldn’t move “$folderTitle” to cloud — all $total kept on this device. Check your connection and try again."
    }
    postMoveNotif(notifId, body)
    try {
        NotificationSources.recording(
            this,
            folderTitle,
            (movedCount > 0),
            if (movedCount > 0) "moved " + movedCount + " to Cloud" else "move to cloud failed",
        )
    } catch (_: Throwable) {}
    // Success is true if even one recording moved.
    broadcastMoveResult(movedCount > 0,
        "$movedCount recording${if (movedCount != 1) "s" else ""} from “$folderTitle”",
        bytesFreed)
    releaseIfIdle()
}
