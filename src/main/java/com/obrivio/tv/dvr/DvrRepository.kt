package com.obrivio.tv.dvr

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.obrivio.tv.ui.DVR.DvrRecordingService
import com.obrivio.tv.ui.DVR.DvrStateStore

class DvrRepository(private val context: Context) {

    companion object {
        const val EXTRA_STREAM_URL = "extra_stream_url"
        const val EXTRA_CHANNEL_TITLE = "extra_channel_title"
        const val EXTRA_INDEX = "extra_index"
        const val EXTRA_PRE_ROLL_MS = "extra_pre_roll_ms"
        const val EXTRA_TIMESHIFT_CHANNEL_KEY = "extra_timeshift_channel_key"
        private const val PREFS = "hudson_dvr_repo_v2"
        private const val KEY_ACTIVE_ID = "active_id"
    }

    fun isRecording(): Boolean = DvrStateStore.isRecording(context)

    /**
     * Start a recording. Does nothing if the URL is blank or a recording is already running.
     *
     * @param preRollMs pre-roll passed to the recording service, clamped to be non-negative.
     * @param timeshiftChannelKey optional timeshift channel key passed to the recording service.
     */
    fun startRecording(
        streamUrl: String,
        channelTitle: String,
        channelIndex: Int = -1,
        preRollMs: Long = 0L,
        timeshiftChannelKey: String? = null
    ) {
        val trimmedUrl = streamUrl.trim()
        if (trimmedUrl.isBlank()) return
        // A start while DvrStateStore already reports recording is dropped, not queued.
        if (DvrStateStore.isRecording(context)) return
        val intent = Intent(context, DvrRecordingService::class.java).apply {
            action = "com.obrivio.tv.dvr.action.START"
            putExtra(EXTRA_STREAM_URL, trimmedUrl)
            putExtra(EXTRA_CHANNEL_TITLE, channelTitle.trim())
            putExtra(EXTRA_INDEX, channelIndex)
            // A negative pre-roll is sent as 0. For example, -500 becomes 0.
            putExtra(EXTRA_PRE_ROLL_MS, preRollMs.coerceAtLeast(0L))
            // A null key stays null and is still put as an extra.
            putExtra(EXTRA_TIMESHIFT_CHANNEL_KEY, timeshiftChannelKey?.trim())
        }
        ContextCompat.startForegroundService(context, intent)
    }

    fun stopRecording() {
        // Mark the recording stopped and broadcast the change before asking the service to stop.
        DvrStateStore.setRecordingStopped(context)
        context.sendBroadcast(Intent("com.obrivio.tv.ACTION_DVR_STATE_CHANGED"))
        val intent = Intent(context, DvrRecordingService::class.java).apply {
            action = "com.obrivio.tv.dvr.action.STOP"
        }
        // STOP also goes through startForegroundService, so the service is started to receive it
        // even if it is not running.
        ContextCompat.startForegroundService(context, intent)
    }

    fun setActiveRecordingId(id: String?) {
        // The ID is trimmed on write. Passing null stores null.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACTIVE_ID, id?.trim())
            .apply()
    }

    fun getActiveRecordingId(): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing, empty or whitespace-only ID reads back as null.
        return prefs.getString(KEY_ACTIVE_ID, null)?.trim()?.takeIf { it.isNotBlank() }
    }
}
