package com.obrivio.tv.dvr

import com.obrivio.tv.data.RecordingStateBus

/** Updates the observable DVR recording state. */
fun setRecordingState(isRecording: Boolean) {
    // Each overload forwards only the fields it takes to the matching RecordingStateBus.set
    // overload.
    RecordingStateBus.set(isRecording)
}

/** Updates the observable DVR recording state with the recording file path. */
fun setRecordingState(isRecording: Boolean, filePath: String?) {
    RecordingStateBus.set(isRecording, filePath)
}

/** Updates the observable DVR recording state with the file path and channel title. */
fun setRecordingState(
    isRecording: Boolean,
    filePath: String?,
    channelTitle: String?
) {
    RecordingStateBus.set(isRecording, filePath, channelTitle)
}
