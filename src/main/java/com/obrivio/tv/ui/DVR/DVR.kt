/*
 * Keeps one process-wide recording flag, changed only through setRecordingState.
 */
package com.obrivio.tv.ui.DVR

object DVR {
    /**
     * Volatile so other threads see each write.
     */
    @Volatile
    var isRecording = false
        private set

    fun setRecordingState(recording: Boolean) {
        isRecording = recording
    }
}
