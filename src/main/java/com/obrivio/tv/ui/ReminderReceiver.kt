package com.obrivio.tv.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.FollowRuleScanner
import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.ManualEpgScheduler
import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.ui.DVR.DvrArtwork
import com.obrivio.tv.ui.tvbox.TvBoxHomeActivity
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Receives reminder broadcasts and shows an Android notification telling the user
 * a program is about to start.
 *
 * Also re-schedules all pending reminders after device reboot (BOOT_COMPLETED)
 * so alarms are never lost when the TV is power-cycled.
 */
class ReminderReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_FIRE       = "com.obrivio.tv.ACTION_REMINDER_FIRE"
        const val ACTION_AUTO_SWITCH = "com.obrivio.tv.ACTION_REMINDER_AUTOSWITCH"
        const val EXTRA_STREAM_ID   = "r_sid"
        const val EXTRA_CHANNEL_NAME = "r_ch"
        const val EXTRA_PROGRAM_TITLE = "r_title"
        const val EXTRA_PROGRAM_START_MS = "r_start"

        private const val NOTIF_CHANNEL_ID   = "hudson_reminders"
        private const val NOTIF_CHANNEL_NAME = "Program Reminders"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_FIRE -> fireNotification(context, intent)
            // After reboot, re-schedule reminders, re-arm record alarms and re-run the
            // follow-rules scan.
            Intent.ACTION_BOOT_COMPLETED -> {
                ReminderManager.rescheduleAll(context)
                // Wrapped so that a record-alarm failure does not stop the follow-rule scan below.
                runCatching { ManualEpgScheduler.syncRecordAlarms(context) }
                // goAsync + try/finally guarantees finish() is called even on exception,
                // so the BroadcastReceiver token is always released.
                val pendingResult = goAsync()
                Thread {
                    try {
                        // If loading the channels fails, the list is empty and the scan is
                        // skipped.
                        val channels = runCatching { LiveChannelSnapshot.ensureLoaded(context) }.getOrElse { emptyList() }
                        if (channels.isNotEmpty()) runCatching { FollowRuleScanner.scanAndSchedule(context, channels) }
                    } finally {
                        try { pendingResult.finish() } catch (_: Throwable) {}
                    }
                }.start()
            }
        }
    }

    private fun fireNotification(context: Context, intent: Intent) {
        // If any of the three string extras is missing, the reminder is dropped without a
        // notification and is never removed from prefs.
        val streamId       = intent.getStringExtra(EXTRA_STREAM_ID) ?: return
        val channelName    = intent.getStringExtra(EXTRA_CHANNEL_NAME) ?: return
        val programTitle   = intent.getStringExtra(EXTRA_PROGRAM_TITLE) ?: return
        // A missing start time falls back to 0. That value is still formatted, used for the guide
        // lookup and used for the removal key.
        val programStartMs = intent.getLongExtra(EXTRA_PROGRAM_START_MS, 0L)

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannel(nm)

        // Formats in the device's default time zone. Locale.US fixes the AM/PM text.
        val startTime = SimpleDateFormat("h:mm a", Locale.US).format(Date(programStartMs))

        // "Tune Now" PendingIntent — opens the Home screen with the stream to tune to.
        val tuneIntent = Intent(context, TvBoxHomeActivity::class.java)
            .apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("tune_stream_id", streamId) // hint for Home to auto-tune
            }
        // The request code is keyed by stream, so FLAG_UPDATE_CURRENT overwrites the extras of an
        // earlier Tune Now intent for that stream.
        val pendingTune = PendingIntent.getActivity(
            context, streamId.hashCode() and 0x7FFFFFFF,
            tuneIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // This is the same masked hash used as the PendingIntent request code, so it is never
        // negative. A later reminder for the same stream replaces this notification instead of
        // adding one.
        val notifId = streamId.hashCode() and 0x7FFFFFFF

        // ── Initial notification (program title now, description + artwork loaded async) ──
        nm.notify(notifId, buildNotification(context, channelName, programTitle, startTime, pendingTune, null, null))

        // ── Async enrichment ────────────────────────────────────────────────────────────
        // Fetch EPG description + poster icon in background, then update notification.
        val pendingResult = goAsync()
        // finish() sits in finally so the async broadcast is released even if the lookup or
        // download throws.
        Thread {
            try {
                val appCtx = context.applicationContext
                // 1. EPG description from the guide database (runs on this background thread)
                val description = runCatching {
                    // Any database error leaves the description null rather than failing the
                    // enrichment.
                    EpgDatabase.get(appCtx)
                        .programsInWindow(streamId, programStartMs, programStartMs + 1)
                        .firstOrNull()
                        ?.description
                        ?.takeIf { it.isNotBlank() }
                }.getOrNull()

                // 2. Poster URL for the title first, channel icon as fallback.
                //    fetchNotifBitmap() does a raw HttpURLConnection + BitmapFactory decode
                //    directly in this background thread.
                val posterUrl = runCatching {
                    DvrArtwork.posterUrlForTitle(appCtx, programTitle)
                        ?: run {
                            LiveChannelSnapshot.ensureLoaded(appCtx)
                            LiveChannelSnapshot.channelFor(streamId)?.streamIcon?.takeIf { it.isNotBlank() }
                        }
                }.getOrNull()
                // A failed or timed-out download yields null, so the notification keeps no large
                // icon.
                val largeIcon = posterUrl?.let { fetchNotifBitmap(it) }

                // Re-notifies only when something new was found; otherwise the initial
                // notification stays as shown.
                if (description != null || largeIcon != null) {
                    runCatching {
                        nm.notify(notifId, buildNotification(context, channelName, programTitle, startTime, pendingTune, description, largeIcon))
                    }
                }
            } finally {
                try { pendingResult.finish() } catch (_: Throwable) {}
            }
        }.start()

        // Ask the app to switch to the channel when the auto-switch preference is on (default on)
        val autoSwitch = runCatching { AppPreferences.get(context).autoSwitchOnReminder }.getOrElse { true }
        if (autoSwitch) {
            context.sendBroadcast(Intent(ACTION_AUTO_SWITCH).apply {
                // Limits delivery to receivers inside this app.
                setPackage(context.packageName)
                putExtra(EXTRA_STREAM_ID, streamId)
                putExtra(EXTRA_CHANNEL_NAME, channelName)
                putExtra(EXTRA_PROGRAM_TITLE, programTitle)
                putExtra(EXTRA_PROGRAM_START_MS, programStartMs)
            })
        }

        // Remove the fired reminder from prefs
        ReminderManager.remove(context, streamId, programStartMs)
    }

    /**
     * Fetch a poster URL into a Bitmap with a hard 4-second timeout.
     * Runs inside the already-executing background Thread; uses raw HttpURLConnection.
     */
    private fun fetchNotifBitmap(url: String): Bitmap? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout  = 4_000
            readTimeout     = 4_000
            instanceFollowRedirects = true
        }
        // The whole response is held in memory so it can be decoded twice, once for bounds and
        // once for pixels.
        val bytes = conn.inputStream.use { it.readBytes() }
        // Decode bounds first to compute a safe inSampleSize
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        // Doubles the sample until both sides fit within 512, so the first decode stays small
        // before the finer scaling below. For example, 2000×1500 gives sample 4, decoding to about
        // 500×375. If the bounds decode fails, outWidth and outHeight are -1, so the loop never
        // runs and sample stays 1.
        while (opts.outWidth / sample > 512 || opts.outHeight / sample > 512) sample *= 2
        val finalOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, finalOpts)
        // Scale down to icon size
        decoded?.let {
            if (it.width > 256 || it.height > 256) {
                // Fits the longer side to 256 and keeps the aspect ratio. For example, 500×375
                // gives scale 0.512, producing 256×192.
                val scale = 256f / maxOf(it.width, it.height)
                // Very thin images can round a side down to 0, which createScaledBitmap rejects,
                // so each side is kept at least 1.
                Bitmap.createScaledBitmap(it, (it.width * scale).toInt().coerceAtLeast(1), (it.height * scale).toInt().coerceAtLeast(1), true)
            } else it
        }
    }.getOrNull()

    private fun buildNotification(
        context: Context,
        channelName: String,
        programTitle: String,
        startTime: String,
        contentIntent: PendingIntent,
        description: String?,
        largeIcon: Bitmap?,
    ) = NotificationCompat.Builder(context, NOTIF_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_live_tv_24)
        .setContentTitle("🔔  Starting soon on $channelName")
        .setContentText("$programTitle · $startTime")
        .setContentIntent(contentIntent)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .addAction(0, "Tune Now", contentIntent)
        .apply {
            // Poster thumbnail as large icon
            if (largeIcon != null) setLargeIcon(largeIcon)
            // Show full description in expanded (BigText) notification style
            if (!description.isNullOrBlank()) {
                setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle("🔔  $programTitle")
                        .bigText(description)
                        .setSummaryText("$channelName · $startTime")
                )
            }
        }
        .build()

    private fun ensureChannel(nm: NotificationManager) {
        // Notification channels exist only from Android O. Creating an existing channel again does
        // not change its importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        nm.createNotificationChannel(
            NotificationChannel(
                NOTIF_CHANNEL_ID,
                NOTIF_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alerts for upcoming TV programs"
            }
        )
    }
}
