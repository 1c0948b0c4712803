package com.obrivio.tv.ui.DVR

/** Runs [DvrRecordingsActivity.updateRecBox] once per second while recording or remote recordings are active. */
class RecBoxTick(private val activity: DvrRecordingsActivity) : Runnable {

    override fun run() {
        activity.updateRecBox()
        // Reposts only while something is active, so ticking stops after one final update.
        if (DvrStateStore.isRecording(activity) || activity.remoteActive.isNotEmpty()) {
            activity.uiHandler.postDelayed(this, 1000L)
        }
    }
}
