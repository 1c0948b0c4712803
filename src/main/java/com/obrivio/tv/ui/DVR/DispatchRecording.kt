package com.obrivio.tv.ui.DVR

import com.obrivio.tv.data.RecordDestinationStore

/**
 * Route one active slot to the right worker.
 *  - cloudViaTee=true: runTeeRecording.
 *  - cloudDirect=true: runCloudRecording.
 *  - rec.tee=true: runTeeRecording.
 *  - else by dest: NAS (when ready)→runNasRecording, else runLocalRecording.
 */
internal suspend fun DvrRecordingService.dispatchRecording(rec: DvrRecordingService.Rec, cloudViaTee: Boolean, cloudDirect: Boolean, nasReady: Boolean) {
    // Order matters: both cloud flags override rec.tee and dest.
    when {
        cloudViaTee -> runTeeRecording(rec)
        cloudDirect -> runCloudRecording(rec)
        rec.tee     -> runTeeRecording(rec)
        // A NAS destination falls back to local recording when nasReady is false.
        rec.dest == RecordDestinationStore.Dest.NAS && nasReady -> runNasRecording(rec)
        else -> runLocalRecording(rec)
    }
}
