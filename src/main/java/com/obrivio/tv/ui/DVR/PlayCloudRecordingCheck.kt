/*
 * Checks on the IO dispatcher whether a recording's cloud playback is gone, then offers removing
 * the share or toasts the error code.
 */
package com.obrivio.tv.ui.DVR

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlayCloudRecordingCheck(
    private val activity: DvrRecordingsActivity,
    private val recording: DvrRecording,
    private val code: String,
    private val c: CloudUploader.CloudRec,
) {

    suspend fun run() {
        // Execution returns to the caller's dispatcher, so run should start on the main thread for
        // the Toast.
        val gone = withContext(Dispatchers.IO) { CloudUploader.isPlaybackGone(c) }
        if (gone) activity.offerRemoveDeadShare(recording)
        else Toast.makeText(
            activity, "Can't play this recording ($code)",
            Toast.LENGTH_LONG
        ).show()
    }
}
