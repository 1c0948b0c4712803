package com.obrivio.tv.ui.DVR

import android.content.Context
import android.content.Intent

/**
 * Single place that sends the DVR state-change broadcast.
 */
object DvrBroadcasts {
    fun notifyStateChanged(context: Context) {
        // The broadcast carries no extras, so receivers must re-read the state themselves and
        // register for this exact action string.
        context.sendBroadcast(Intent("com.obrivio.tv.ACTION_DVR_STATE_CHANGED"))
    }
}
