/*
 * Checks ReminderManager and ReminderReceiver against Robolectric's alarm and notification
 * shadows. The first test toggles a reminder on, takes the alarm it scheduled, fires its
 * PendingIntent and idles the main looper. It then checks the notification, the auto-switch
 * broadcast and that the reminder is gone. The second test stores one future and one already ended
 * reminder and cancels their alarms. It then hands BOOT_COMPLETED straight to a receiver to check
 * that only the future one is kept and re-armed.
 */
package com.obrivio.tv.dvr

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.ReminderManager
import com.obrivio.tv.ui.ReminderReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A reminder arms an alarm; when it fires the notification shows, the auto-switch is sent and the reminder is used up. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class ReminderTest {
    @Test
    fun reminderFiresANotification() {
        val app = RuntimeEnvironment.getApplication()
        val start = System.currentTimeMillis() + 10 * 60_000L
        // toggle is expected to return true when it turns a reminder on; the reminder is then
        // found by stream id and start time.
        assertTrue(ReminderManager.toggle(app, ReminderManager.Reminder("101", "Stub News One", "World Report", start, start + 3_600_000L)))
        assertTrue(ReminderManager.isSet(app, "101", start))

        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        // The alarm fires one minute before the programme: start is now plus 10 minutes, so the
        // trigger is now plus 9 minutes.
        assertEquals(start - 60_000L, alarm.triggerAtTime)
        alarm.operation!!.send()
        // Sending the PendingIntent only queues the broadcast; idling the main looper delivers it
        // to the receiver.
        shadowOf(Looper.getMainLooper()).idle()

        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val n = nm.allNotifications.single()
        assertEquals("🔔  Starting soon on Stub News One", n.extras.getCharSequence("android.title").toString())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == ReminderReceiver.ACTION_AUTO_SWITCH && it.getStringExtra("r_sid") == "101" })
        // A fired reminder is used up and reads as unset afterwards.
        assertFalse(ReminderManager.isSet(app, "101", start))
    }

    @Test
    fun rebootRearmsPendingRemindersAndDropsEndedOnes() {
        val app = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        ReminderManager.toggle(app, ReminderManager.Reminder("101", "Stub News One", "World Report", now + 3_600_000L, now + 7_200_000L))
        // This one started two hours ago and ended an hour ago, so the boot pass should drop it.
        ReminderManager.toggle(app, ReminderManager.Reminder("102", "Stub News Two", "Business Hour", now - 7_200_000L, now - 3_600_000L))
        val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Copies the list before cancelling every alarm the toggles armed, so the count after boot
        // reflects only what onReceive re-armed.
        am.scheduledAlarms.toList().forEach { (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it.operation) }

        ReminderReceiver().onReceive(app, android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf("101"), ReminderManager.all(app).map { it.streamId })
        // Exactly one alarm: the pending reminder is re-armed and the ended one is not.
        assertEquals(1, am.scheduledAlarms.size)
    }
}
