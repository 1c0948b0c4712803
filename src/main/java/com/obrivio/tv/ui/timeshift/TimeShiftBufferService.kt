/*
 * Runs one timeshift recording at a time as a started service. Each start command reads the
 * channel, URL, byte cap and segment length from the intent. It then releases any earlier writer
 * and starts a fresh TimeshiftWriter whose callbacks turn stats and start failures into status
 * broadcasts limited to this package. Destroying the service releases the writer.
 */
package com.obrivio.tv.ui.timeshift

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Records the live channel into the on-disk timeshift buffer with [TimeshiftWriter] and reports
 * its state as com.obrivio.tv.timeshift.STATUS broadcasts (extra_status "started", "buffering",
 * "buffer_limit" or "failed", extra_status_message, extra_available_ms, extra_evicted_paused).
 */
class TimeShiftBufferService : Service() {

    private var writer: TimeshiftWriter? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Missing extras fall back to defaults: an empty channel and URL, a cap of 0 and 4-second
        // segments.
        val channelId = intent?.getStringExtra(EXTRA_CHANNEL_ID).orEmpty()
        val sourceUrl = intent?.getStringExtra(EXTRA_SOURCE_URL).orEmpty()
        val maxBytes = intent?.getLongExtra(EXTRA_MAX_BYTES, 0L) ?: 0L
        val segmentSeconds = intent?.getIntExtra(EXTRA_SEGMENT_SECONDS, 4) ?: 4
        // The old writer is released before the new one is created, so a later start replaces the
        // recording instead of running two at once.
        writer?.release()
        val w = TimeshiftWriter()
        writer = w
        // Stats report "buffer_limit" once totalBytes reaches maxBytes and "buffering" below that.
        // Example: 500 MB written against a 500 MB cap reports "buffer_limit". A start failure
        // broadcasts "failed" with the reason as the message.
        val started = w.start(
            context = applicationContext,
            streamUrl = sourceUrl,
            channelKey = channelId,
            maxBytes = maxBytes,
            segmentDurationSec = segmentSeconds,
            onStats = { stats ->
                val status = if (stats.totalBytes >= stats.maxBytes) "buffer_limit" else "buffering"
                broadcast(status, "", stats.availableDurationMs, stats.evictedPausedPoint)
            },
            onStartFailed = { reason -> broadcast("failed", reason, 0L, false) }
        )
        // "started" is sent only when start returns true, and it carries the channel id in the
        // message extra.
        if (started) broadcast("started", channelId, 0L, false)
        // Not sticky: after the process is killed, the system does not restart the service, so
        // buffering only resumes through a new start call.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        writer?.release()
        writer = null
        super.onDestroy()
    }

    private fun broadcast(status: String, message: String, availableMs: Long, evictedPaused: Boolean) {
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(
            Intent(ACTION_STATUS)
                .setPackage(packageName)
                .putExtra("extra_status", status)
                .putExtra("extra_status_message", message)
                .putExtra("extra_available_ms", availableMs)
                .putExtra("extra_evicted_paused", evictedPaused)
        )
    }

    companion object {
        const val ACTION_STATUS = "com.obrivio.tv.timeshift.STATUS"
        private const val EXTRA_CHANNEL_ID = "extra_channel_id"
        private const val EXTRA_SOURCE_URL = "extra_source_url"
        private const val EXTRA_MAX_BYTES = "extra_max_bytes"
        private const val EXTRA_SEGMENT_SECONDS = "extra_segment_seconds"

        /**
         * safeMaxBytes is passed through unchanged, and a null sourceUrl is sent as empty.
         */
        fun start(ctx: Context, channelId: String, sourceUrl: String?, safeMaxBytes: Long, segmentSeconds: Int) {
            ctx.startService(
                Intent(ctx, TimeShiftBufferService::class.java)
                    .putExtra(EXTRA_CHANNEL_ID, channelId)
                    .putExtra(EXTRA_SOURCE_URL, sourceUrl.orEmpty())
                    .putExtra(EXTRA_MAX_BYTES, safeMaxBytes)
                    .putExtra(EXTRA_SEGMENT_SECONDS, segmentSeconds)
            )
        }

        /**
         * Stopping the service leads to onDestroy, which releases the writer.
         */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, TimeShiftBufferService::class.java))
        }
    }
}
