/*
 * Keeps Android alarms and reminders in step with manual EPG entries. Entries with autoTune get a
 * reminder for their next occurrence, and recording entries get a broadcast alarm to
 * ManualEpgRecordReceiver that carries URL, title, duration and metadata. A private
 * SharedPreferences file maps each alarm key to the start time it was armed for, so repeated syncs
 * skip alarms still pending and drop keys no longer wanted. scheduleRecordAt and cancelRecordAt
 * manage one-off alarms under caller-chosen keys in the same file. Request codes come from the
 * key's hash, so one key always addresses the same PendingIntent, and re-arming replaces its
 * extras.
 */
package com.obrivio.tv.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import com.obrivio.tv.ui.DVR.DvrMeta
import com.obrivio.tv.ui.ReminderManager
import com.obrivio.tv.ui.manualepg.ManualEpgRecordReceiver

object ManualEpgScheduler {

    private const val REC_PREFS = "hudson_manual_rec_alarms"

    /**
     * Eight days in milliseconds; nextOccurrence searches only this far ahead, so an entry whose
     * next start lies beyond it gets no reminder or alarm on this sync.
     */
    private const val WINDOW_MS = 8L * 86_400_000L

    fun syncReminders(context: Context) {
        syncAutoTune(context)
        syncRecordAlarms(context)
    }

    /**
     * These prefixed keys are skipped by the cleanup loop in syncRecordAlarms, so they stay until
     * removed by key, for example through cancelRecordAt.
     */
    fun isProgramScheduledToRecord(context: Context, streamId: String, startMs: Long): Boolean {
        val p = context.getSharedPreferences(REC_PREFS, Context.MODE_PRIVATE)
        return p.contains("prog:$streamId:$startMs") || p.contains("follow:$streamId:$startMs")
    }

    fun cancelReminders(context: Context, entry: ManualEpgStore.Entry) {
        // Only the next occurrence from now is looked up, so when none falls inside the window no
        // reminder is removed.
        nextOccurrence(entry, System.currentTimeMillis())?.let {
            ReminderManager.remove(context, entry.streamId, it.startMs)
        }
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Built without extras, but PendingIntent matching ignores extras, so the same request
        // code and action still reach the armed alarm.
        am.cancel(recordPi(context, entry.id))
        context.getSharedPreferences(REC_PREFS, Context.MODE_PRIVATE)
            .edit().remove(entry.id).apply()
    }

    private fun syncAutoTune(context: Context) {
        val now = System.currentTimeMillis()
        for (e in ManualEpgStore.all(context)) {
            if (!e.autoTune) continue
            val occ = nextOccurrence(e, now) ?: continue
            // Guarded so that repeated syncs call toggle only for reminders not already present.
            if (!ReminderManager.isSet(context, e.streamId, occ.startMs)) {
                ReminderManager.toggle(
                    context,
                    ReminderManager.Reminder(
                        streamId = e.streamId,
                        name = e.channelName,
                        title = e.title,
                        startMs = occ.startMs,
                        endMs = occ.endMs,
                    ),
                )
            }
        }
    }

    fun syncRecordAlarms(context: Context) {
        val now = System.currentTimeMillis()
        val prefs = context.getSharedPreferences(REC_PREFS, Context.MODE_PRIVATE)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Holds ids of entries that record and have a next occurrence; the cleanup loop below
        // cancels every unprefixed key outside this set.
        val keep = HashSet<String>()

        for (e in ManualEpgStore.all(context)) {
            // A blank URL skips the entry and also leaves it out of keep, so any alarm it had is
            // cancelled below.
            if (!e.record || e.streamUrl.isBlank()) continue
            val occ = nextOccurrence(e, now) ?: continue
            keep += e.id
            // The stored value is the occurrence start, so an entry whose next start hasn't
            // changed and whose alarm intent still exists keeps its armed alarm and isn't
            // re-armed on every sync.
            if (prefs.getLong(e.id, 0L) == occ.startMs && recordPiExists(context, e.id)) continue

            val preRoll = runCatching {
                AppPreferences.get(context).dvrPreRollMs
            }.getOrDefault(0L)
            // Example: start is now+30s and preRoll is 60s, so start minus preRoll lies in the
            // past, fireAt clamps to now+1s and headPadMs becomes 29s.
            val fireAt = (occ.startMs - preRoll).coerceAtLeast(now + 1000L)
            // headPadMs is added to the recording duration in recordPi, so recording covers the
            // time from firing to the programme start as well.
            armRecordAlarm(context, am, fireAt, recordPi(context, e.id, e to occ, headPadMs = occ.startMs - fireAt))
            prefs.edit().putLong(e.id, occ.startMs).apply()
        }

        // Drop alarms of entries that no longer record; follow:/prog: keys are left untouched.
        for (k in prefs.all.keys.toList()) {
            // Any other key, including one written by scheduleRecordAt without one of these
            // prefixes, is cancelled here unless it is a kept entry id.
            if (k.startsWith("follow:") || k.startsWith("prog:")) continue
            if (k !in keep) {
                am.cancel(recordPi(context, k))
                prefs.edit().remove(k).apply()
            }
        }
    }

    fun cancelRecordAt(context: Context, key: String) {
        // Matches scheduleRecordAt's PendingIntent by action and hashed key; extras are not needed
        // to match.
        val pi = run {
            val intent = Intent(context, ManualEpgRecordReceiver::class.java)
                .setAction("com.obrivio.tv.ACTION_MANUAL_RECORD")
            PendingIntent.getBroadcast(
                context, key.hashCode() and 0x7fffffff, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        // A failed cancel is ignored and the stored key is removed anyway.
        runCatching { (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi) }
        context.getSharedPreferences(REC_PREFS, Context.MODE_PRIVATE)
            .edit().remove(key).apply()
    }

    fun scheduleRecordAt(
        context: Context,
        key: String,
        fireAt: Long,
        url: String,
        title: String,
        durationMs: Long,
        metaJson: String = "",
        streamId: String = "",
    ) {
        val now = System.currentTimeMillis()
        // Blank URLs and times already past arm nothing and store nothing.
        if (url.isBlank() || fireAt <= now) return
        val prefs = context.getSharedPreferences(REC_PREFS, Context.MODE_PRIVATE)
        // Stores the requested fireAt, not the pre-rolled time, so scheduling the same key and
        // time twice is a no-op while its alarm intent still exists (a reboot drops it).
        if (prefs.getLong(key, 0L) == fireAt && recordPiExists(context, key)) return

        val preRoll = runCatching {
            AppPreferences.get(context).dvrPreRollMs
        }.getOrDefault(0L)
        // Pre-roll moves the alarm earlier, but never to less than one second from now.
        val actual = (fireAt - preRoll).coerceAtLeast(now + 1000L)

        // Duration grows by the time pre-roll moved the start: fireAt 21:00 with 120000 ms
        // pre-roll fires at 20:58 and adds 120000 ms.
        val intent = Intent(context, ManualEpgRecordReceiver::class.java)
            .setAction("com.obrivio.tv.ACTION_MANUAL_RECORD")
            .putExtra("mr_url", url)
            .putExtra("mr_title", title)
            .putExtra("mr_dur", durationMs + (fireAt - actual))
            .apply {
                if (metaJson.isNotBlank()) putExtra("mr_meta", metaJson)
                if (streamId.isNotBlank()) putExtra("mr_sid", streamId)
            }
        // Uses the same request-code scheme as recordPi, so a key equal to an entry id shares that
        // entry's alarm.
        val pi = PendingIntent.getBroadcast(
            context, key.hashCode() and 0x7fffffff, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        armRecordAlarm(context, am, actual, pi)
        prefs.edit().putLong(key, fireAt).apply()
    }

    private fun armRecordAlarm(context: Context, am: AlarmManager, whenMs: Long, pi: PendingIntent) {
        // Waking defaults to true when preferences cannot be read.
        val wake = runCatching {
            AppPreferences.get(context).dvrWakeToRecord
        }.getOrDefault(true)
        try {
            if (wake) {
                // The launch intent becomes the alarm clock's show intent; it is null when the
                // package has no launcher activity.
                val show = context.packageManager
                    .getLaunchIntentForPackage(context.packageName)
                    ?.let { PendingIntent.getActivity(
                        context, 0, it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    ) }
                am.setAlarmClock(AlarmManager.AlarmClockInfo(whenMs, show), pi)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi)
            } else {
                @Suppress("DEPRECATION")
                am.setExact(AlarmManager.RTC_WAKEUP, whenMs, pi)
            }
        } catch (_: SecurityException) {
            @Suppress("DEPRECATION")
            am.set(AlarmManager.RTC_WAKEUP, whenMs, pi)
        }
    }

    /**
     * FLAG_NO_CREATE only looks up an existing PendingIntent with this request code and action; it
     * returns null instead of creating one.
     */
    private fun recordPiExists(context: Context, entryId: String): Boolean {
        val intent = Intent(context, ManualEpgRecordReceiver::class.java)
            .setAction("com.obrivio.tv.ACTION_MANUAL_RECORD")
        return PendingIntent.getBroadcast(
            context, entryId.hashCode() and 0x7fffffff, intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) != null
    }

    private fun recordPi(
        context: Context,
        entryId: String,
        occurrence: Pair<ManualEpgStore.Entry, ManualEpgStore.Occurrence>? = null,
        headPadMs: Long = 0L,
    ): PendingIntent {
        val intent = Intent(context, ManualEpgRecordReceiver::class.java)
            .setAction("com.obrivio.tv.ACTION_MANUAL_RECORD")
        // Extras are added only on the arming path. Example: 30-minute entry, 60 s head pad, 120 s
        // post-roll gives 60000+1800000+120000 = 1980000 ms.
        occurrence?.let { (e, _) ->
            intent.putExtra("mr_url", e.streamUrl)
                .putExtra("mr_title", e.title)
                .putExtra("mr_dur", headPadMs + e.durationMin * 60_000L + AppPreferences.get(context).dvrPostRollMs)
                .putExtra(
                    "mr_meta",
                    DvrMeta(channel = e.channelName, title = e.title).toJson()
                )
            // Falls back to the channel id when the entry has no stream id.
            val recordSid = e.streamId.ifBlank { e.channelId }
            if (recordSid.isNotBlank()) {
                intent.putExtra("mr_sid", recordSid)
            }
            if (e.recordElsewhere) {
                intent.putExtra("mr_elsewhere", true)
            }
        }
        return PendingIntent.getBroadcast(
            context, entryId.hashCode() and 0x7fffffff, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Requires a start strictly after fromMs, so an occurrence starting exactly now or already
     * running is skipped.
     */
    fun nextOccurrence(
        e: ManualEpgStore.Entry,
        fromMs: Long,
    ): ManualEpgStore.Occurrence? = ManualEpgStore
        .occurrencesOf(e, fromMs, fromMs + WINDOW_MS)
        .firstOrNull { it.startMs > fromMs }
}
