/*
 * Keeps programme reminders as a JSON array in shared preferences and sets one alarm for each
 * reminder. toggle, remove and rescheduleAll each read the whole list through all, change it, save
 * it again with persist, and then arm or cancel alarms. The PendingIntent request code comes from
 * the stream id and start time. Arming the same reminder again therefore replaces its alarm, and
 * cancel finds that same alarm.
 */
package com.obrivio.tv.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Programme reminders: kept in preferences and armed as alarms that fire [ReminderReceiver] with
 * [ReminderReceiver.ACTION_FIRE] shortly before the programme starts. [rescheduleAll] re-arms them
 * after a reboot.
 */
object ReminderManager {

    /**
     * A reminder's identity is streamId plus startMs. The name and title go into the alarm's
     * extras, and endMs decides when rescheduleAll drops the reminder.
     */
    data class Reminder(
        val streamId: String,
        val name: String,
        val title: String,
        val startMs: Long,
        val endMs: Long,
    )

    private const val PREFS = "hudson_reminders"
    private const val KEY = "items"
    /**
     * Alarms are set this long before startMs, which is one minute.
     */
    private const val LEAD_MS = 60_000L

    /**
     * Stream "5" starting at 1000 gives "5@1000", and the hash of that string becomes the alarm's
     * request code.
     */
    private fun key(streamId: String, startMs: Long) = "$streamId@$startMs"

    fun all(context: Context): List<Reminder> {
        // Missing or unreadable stored JSON reads as an empty list.
        val arr = runCatching {
            JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"))
        }.getOrElse { JSONArray() }
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                // mapNotNull skips array entries that are not objects, and absent fields read as
                // "" or 0.
                Reminder(it.optString("sid"), it.optString("ch"), it.optString("title"), it.optLong("start"), it.optLong("end"))
            }
        }
    }

    fun isSet(context: Context, streamId: String, startMs: Long): Boolean =
        all(context).any { it.streamId == streamId && it.startMs == startMs }

    /** Sets the reminder, or removes it when it is already set. Returns true when it is now set. */
    fun toggle(context: Context, r: Reminder): Boolean {
        // Any stored reminder with the same stream and start counts as this one, whatever its name
        // or title.
        if (isSet(context, r.streamId, r.startMs)) {
            remove(context, r.streamId, r.startMs)
            return false
        }
        // The full list is saved before the alarm is armed, so the alarm always has a stored entry
        // behind it.
        persist(context, all(context) + r)
        arm(context, r)
        return true
    }

    fun remove(context: Context, streamId: String, startMs: Long) {
        val list = all(context)
        // The alarm is cancelled before the entry is dropped from the stored list. A pair that is
        // not stored cancels nothing, but the list is still saved again.
        list.filter { it.streamId == streamId && it.startMs == startMs }.forEach { cancel(context, it) }
        persist(context, list.filterNot { it.streamId == streamId && it.startMs == startMs })
    }

    /** Drops reminders whose programme has ended and re-arms the rest. */
    fun rescheduleAll(context: Context) {
        val now = System.currentTimeMillis()
        // A reminder stays while the later of its end and start is still ahead. With endMs 0 and
        // startMs in the future, startMs decides and the reminder is kept.
        val (live, gone) = all(context).partition { maxOf(it.endMs, it.startMs) > now }
        // The list is saved again only when something was dropped.
        if (gone.isNotEmpty()) persist(context, live)
        live.forEach { arm(context, it) }
    }

    private fun pending(context: Context, r: Reminder): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setAction(ReminderReceiver.ACTION_FIRE)
            .putExtra(ReminderReceiver.EXTRA_STREAM_ID, r.streamId)
            .putExtra(ReminderReceiver.EXTRA_CHANNEL_NAME, r.name)
            .putExtra(ReminderReceiver.EXTRA_PROGRAM_TITLE, r.title)
            .putExtra(ReminderReceiver.EXTRA_PROGRAM_START_MS, r.startMs)
        // Masking the hash with 0x7fffffff keeps the request code non-negative.
        // FLAG_UPDATE_CURRENT puts this reminder's current extras onto an existing intent with the
        // same code.
        return PendingIntent.getBroadcast(
            context, key(r.streamId, r.startMs).hashCode() and 0x7fffffff, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun arm(context: Context, r: Reminder) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // If startMs minus a minute is already past, the alarm is set for one second from now.
        // This way a programme starting within the minute still gets its alarm.
        val at = (r.startMs - LEAD_MS).coerceAtLeast(System.currentTimeMillis() + 1_000L)
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(context, r))
        } catch (_: SecurityException) {
            am.set(AlarmManager.RTC_WAKEUP, at, pending(context, r))
        }
    }

    private fun cancel(context: Context, r: Reminder) {
        // Any failure while cancelling is ignored, so remove still saves the list.
        runCatching { (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending(context, r)) }
    }

    private fun persist(context: Context, list: List<Reminder>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("sid", it.streamId).put("ch", it.name).put("title", it.title)
                .put("start", it.startMs).put("end", it.endMs))
        }
        // apply() writes in the background, and the next all() call in this process already reads
        // the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }
}
