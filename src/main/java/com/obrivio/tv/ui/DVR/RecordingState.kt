/*
 * Thin entry points for recording: isRecording reads DvrStateStore, while start and stop each
 * build a new DvrRepository from the given context and hand the call to it.
 */
package com.obrivio.tv.ui.DVR

import android.content.Context
import com.obrivio.tv.dvr.DvrRepository

object RecordingState {
    fun isRecording(context: Context) = DvrStateStore.isRecording(context)
    fun start(
        context: Context,
        streamUrl: String,
        channelTitle: String,
        index: Int = -1,
    ) {
        DvrRepository(context).startRecording(streamUrl, channelTitle, index)
    }
    fun stop(context: Context) {
        DvrRepository(context).stopRecording()
    }
}
