/*
 * Reads the recording from the alarm intent's `mr_` extras and either records at once or, for an
 * `mr_elsewhere` entry, runs the handoff on a background thread. Every path that gets past the URL
 * check ends by re-arming the scheduler's alarms.
 */
package com.obrivio.tv.ui.manualepg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.obrivio.tv.data.ManualEpgScheduler
import com.obrivio.tv.ui.DVR.DvrRecorder
import com.obrivio.tv.ui.DVR.DvrTakeover

/**
 * Alarm receiver of [ManualEpgScheduler] (`com.obrivio.tv.ACTION_MANUAL_RECORD`): starts the scheduled
 * recording here, or, for an entry marked "record elsewhere" (`mr_elsewhere`), offers it to another TV
 * first and records here only when none claims it. Then re-arms the entries' next occurrences.
 */
class ManualEpgRecordReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION = "com.obrivio.tv.ACTION_MANUAL_RECORD"

        /** Records [url] on this TV for [durationMs]. */
        fun fireTakeover(context: Context, url: String, title: String, durationMs: Long, meta: String, streamId: String) {
            // Integer division gives whole minutes, so 5,400,000 ms logs 90 min and anything under
            // a minute logs 0.
            Log.i("HUDSONDVR", "manual record: '$title' ($streamId) for ${durationMs / 60_000} min")
            DvrRecorder.start(context, url, title, durationMs, meta)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val url = intent.getStringExtra("mr_url").orEmpty()
        val title = intent.getStringExtra("mr_title").orEmpty().ifBlank { "Recording" }
        val dur = intent.getLongExtra("mr_dur", 0L)
        val meta = intent.getStringExtra("mr_meta").orEmpty()
        val sid = intent.getStringExtra("mr_sid").orEmpty()
        val app = context.applicationContext
        // A blank URL returns here, before any recording starts or any alarms are re-armed.
        if (url.isBlank()) return
        if (intent.getBooleanExtra("mr_elsewhere", false)) {
            // `goAsync` keeps the broadcast open after `onReceive` returns, so the thread can
            // finish the handoff.
            val pending = goAsync()
            Thread {
                try {
                    val ok = runCatching {
                        // The handoff end time is now plus the duration. A thrown error counts as
                        // a failed offer.
                        DvrTakeover.requestHandoff(app, url, title, meta, System.currentTimeMillis() + dur, reason = "scheduled: record on another TV")
                    }.getOrDefault(false)
                    // If the offer fails or waiting for a claim throws, `claimer` is null and this
                    // TV records.
                    val claimer = if (ok) runCatching { DvrTakeover.awaitClaim(app) }.getOrNull() else null
                    if (claimer == null) fireTakeover(app, url, title, dur, meta, sid)
                    runCatching { ManualEpgScheduler.syncRecordAlarms(app) }
                } finally {
                    // `finish` runs in `finally`, so the broadcast is released even when a step
                    // throws.
                    runCatching { pending.finish() }
                }
            }.start()
            return
        }
        fireTakeover(app, url, title, dur, meta, sid)
        runCatching { ManualEpgScheduler.syncRecordAlarms(app) }
    }
}
