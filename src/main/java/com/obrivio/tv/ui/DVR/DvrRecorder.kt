package com.obrivio.tv.ui.DVR

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.obrivio.tv.catchup.DvrStorageManager
import com.obrivio.tv.data.RecordDestinationStore

/**
 * Thin wrapper for starting/stopping DVR recordings via the foreground service.
 * The actual recording work runs in [DvrRecordingService].
 */
object DvrRecorder {

    fun start(
        context: Context,
        streamUrl: String,
        channelTitle: String,
        durationMs: Long = 0L,
        metaJson: String = "",
        /** Also keep a teed capture. */
        tee: Boolean = false,
        /** Where the finished file goes; null leaves it unset. */
        dest: RecordDestinationStore.Dest? = null,
        /** Resume into this existing session dir. */
        resumeSessionDir: String? = null
    ) {
        // The trimmed URL is both the one checked and the one sent, so surrounding whitespace
        // never reaches the service.
        val url = streamUrl.trim()
        if (url.isBlank()) return
        if (!url.startsWith("http", ignoreCase = true)) {
            // Only http(s) streams can be recorded.
            return
        }
        // Fresh starts free room first; resumed sessions skip pruning.
        if (resumeSessionDir.isNullOrBlank()) DvrStorageManager.pruneToCap(context)
        val intent = Intent(context, DvrRecordingService::class.java).apply {
            action = "com.obrivio.tv.dvr.action.START"
            putExtra("extra_stream_url", url)
            putExtra("extra_channel_title", channelTitle)
            // Each optional extra is put only when it differs from its default, so zero duration,
            // blank metadata, no tee and no destination add no extra at all.
            if (durationMs > 0) putExtra("extra_duration_ms", durationMs)
            if (metaJson.isNotBlank()) putExtra("extra_meta_json", metaJson)
            if (tee) putExtra("extra_tee", true)
            if (dest != null) putExtra("extra_destination", dest.name)
            if (!resumeSessionDir.isNullOrBlank()) putExtra("extra_resume_session", resumeSessionDir)
        }
        // This goes through startForegroundService so the start also works when the caller is in
        // the background.
        ContextCompat.startForegroundService(context, intent)
    }

    fun stop(context: Context, recId: String? = null) {
        val intent = Intent(context, DvrRecordingService::class.java).apply {
            action = "com.obrivio.tv.dvr.action.STOP"
            if (!recId.isNullOrBlank()) putExtra("extra_rec_id", recId)
        }
        ContextCompat.startForegroundService(context, intent)
    }
}
