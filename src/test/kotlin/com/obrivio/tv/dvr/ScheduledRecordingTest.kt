/*
 * Tests that a scheduled recording and a broadcast record request both end in a start of
 * DvrRecordingService. Scheduling goes through ManualEpgScheduler and is exercised by firing the
 * next alarm Robolectric recorded. The broadcast path sends ManualEpgRecordReceiver its action and
 * extras. Both paths then poll the shadow application's started services until the recording
 * service appears or a deadline passes, skipping other services. The test then checks the action
 * and extras on that Intent.
 */
package com.obrivio.tv.dvr

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import com.obrivio.tv.data.ManualEpgScheduler
import com.obrivio.tv.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A recording scheduled two minutes ahead arms an alarm; when it fires, the recording service is started. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class ScheduledRecordingTest {

    /**
     * Fires the earliest scheduled alarm and returns the first started-service Intent aimed at
     * DvrRecordingService, polling for up to 5 seconds.
     */
    private fun fireNextAlarm(): android.content.Intent {
        val app = RuntimeEnvironment.getApplication()
        val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = am.nextScheduledAlarm
        assertNotNull("no alarm armed", alarm)
        // send only queues the alarm's broadcast; the loop below idles the main looper to deliver
        // it.
        alarm!!.operation!!.send()
        val deadline = System.currentTimeMillis() + 5_000
        var started: android.content.Intent? = null
        while (started == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // the app starts other services (the remote server) in the background: skip those
            started = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == "com.obrivio.tv.ui.DVR.DvrRecordingService" }
            // Sleeps between polls so background threads get time to post their service start.
            if (started == null) Thread.sleep(50)
        }
        // error throws, failing the test when the deadline passes with no recording started.
        return started ?: error("the alarm started no service")
    }

    @Test
    fun alarmFiresAndStartsTheRecording() {
        val app = RuntimeEnvironment.getApplication()
        val start = System.currentTimeMillis() + 120_000L
        // The id embeds stream 101 and the start time; the recording is due in two minutes and
        // lasts 60,000 ms.
        ManualEpgScheduler.scheduleRecordAt(app, "prog:101:$start", start, "http://127.0.0.1:9/live/demo/demo/101.ts",
            "World Report", 60_000L, streamId = "101")
        // The schedule must be findable by stream id and start time before the alarm fires.
        assertTrue(ManualEpgScheduler.isProgramScheduledToRecord(app, "101", start))

        val svc = fireNextAlarm()
        assertEquals("com.obrivio.tv.ui.DVR.DvrRecordingService", svc.component?.className)
        assertEquals("com.obrivio.tv.dvr.action.START", svc.action)
        assertEquals("World Report", svc.getStringExtra("extra_channel_title"))
        // the pre-roll the alarm fired early is added to the duration
        assertTrue(svc.getLongExtra("extra_duration_ms", 0L) >= 60_000L)
    }

    @Test
    fun recordElsewhereWithNoOtherTvRecordsHere() {
        val app = RuntimeEnvironment.getApplication()
        // Addresses the receiver explicitly; mr_elsewhere asks for the recording elsewhere, and
        // with no other TV present it is expected to record on this one.
        val intent = android.content.Intent(app, com.obrivio.tv.ui.manualepg.ManualEpgRecordReceiver::class.java)
            .setAction("com.obrivio.tv.ACTION_MANUAL_RECORD")
            .putExtra("mr_url", "http://127.0.0.1:9/live/demo/demo/201.ts")
            .putExtra("mr_title", "Match of the Day")
            .putExtra("mr_dur", 90 * 60_000L)
            .putExtra("mr_elsewhere", true)
        // sendBroadcast only queues delivery; the loop idles the main looper to run the receiver
        // and waits up to 10 seconds for the start.
        app.sendBroadcast(intent)
        val deadline = System.currentTimeMillis() + 10_000
        var started: android.content.Intent? = null
        while (started == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // the app starts other services (the remote server) in the background: skip those
            started = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == "com.obrivio.tv.ui.DVR.DvrRecordingService" }
            if (started == null) Thread.sleep(50)
        }
        // If the deadline passes with no start, started is null, the extra reads null and the
        // equality fails.
        assertEquals("Match of the Day", started?.getStringExtra("extra_channel_title"))
    }
}
