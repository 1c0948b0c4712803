/*
 * Starts the time-shift buffer service against the local panel server and watches both its files
 * on disk and its status broadcasts. A receiver registered before the start collects each status
 * string in arrival order. The started-service intent is taken from the shadow application's queue
 * and handed to Robolectric's service controller, which runs create and then startCommand. The
 * tests then poll with real sleeps while idling the main looper, because segments appear in
 * wall-clock time and broadcasts are only delivered when the main looper runs.
 */
package com.obrivio.tv.ui.timeshift

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.host.Host
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The live channel is recorded into the on-disk buffer and its state is broadcast to the player. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class TimeShiftBufferServiceTest {

    /** The buffer states that the service broadcasts to the player, in order. */
    private fun statusesOf(app: Context): MutableList<String> {
        // The same list instance is returned and appended to by the receiver, so callers see later
        // broadcasts by reading it again.
        val statuses = mutableListOf<String>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast without the status extra adds an empty string rather than null.
                statuses += intent.getStringExtra("extra_status").orEmpty()
            }
        }, IntentFilter("com.obrivio.tv.timeshift.STATUS"))
        return statuses
    }

    /** The buffer service's start, skipping the other services (the remote server) that the app starts in the background. */
    private fun bufferServiceStart(app: Application): Intent =
        generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == TimeShiftBufferService::class.java.name }

    @Test
    fun liveChannelIsBufferedIntoSegmentsAndReported() {
        val panel = PanelServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, false) }
        try {
            val app = RuntimeEnvironment.getApplication()
            val statuses = statusesOf(app)
            val key = "Stub News One-idx_0"
            // 64L shl 20 is 64 × 1,048,576 = 67,108,864. The last argument, 2, matches the 2.0
            // duration the playlist assertion expects for a segment.
            TimeShiftBufferService.start(app, key, "http://127.0.0.1:${panel.listeningPort}/live/demo/demo/101.ts", 64L shl 20, 2)
            val started = bufferServiceStart(app)
            // startCommand(0, 1) delivers the intent with flags 0 and start id 1, as the system
            // would on a first start.
            Robolectric.buildService(TimeShiftBufferService::class.java, started).create().startCommand(0, 1)

            val deadline = System.currentTimeMillis() + 15_000
            // Waits up to 15 s for two segment files, so that the first one has been closed and
            // listed before the playlist is read.
            while (System.currentTimeMillis() < deadline && TimeshiftStorage.segmentFiles(app, key).size < 2) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // A last idle delivers any status broadcasts still queued on the main looper before
            // the asserts read the list.
            shadowOf(Looper.getMainLooper()).idle()
            val playlist = TimeshiftStorage.playlistFile(app, key).readText()
            assertTrue(playlist, playlist.contains("#EXTINF:2.0,\nseg_000000000.ts"))
            assertTrue(TimeshiftStorage.segmentFiles(app, key)[0].length() > 0)
            // The first status must be "started", and "buffering" must appear somewhere after it.
            assertTrue(statuses.toString(), statuses.first() == "started" && "buffering" in statuses)
        } finally {
            panel.stop()
        }
    }

    /** A channel whose stream ends before a segment is cut reports the failure instead of reconnecting for ever. */
    @Test
    fun aStreamThatEndsAtOnceIsReportedAsFailed() {
        val panel = PanelServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, false) }
        val app = RuntimeEnvironment.getApplication()
        val statuses = statusesOf(app)
        TimeShiftBufferService.start(app, "Stub News One-idx_0", "http://127.0.0.1:${panel.listeningPort}/live/demo/demo/101.ts?seg=1", 64L shl 20, 2)
        val started = bufferServiceStart(app)
        // The controller is kept so that the finally block can destroy the service even when the
        // assertion fails.
        val service = Robolectric.buildService(TimeShiftBufferService::class.java, started).create().startCommand(0, 1)
        try {
            val deadline = System.currentTimeMillis() + 10_000
            // Polls for up to 10 s, stopping as soon as a "failed" status has been received.
            while (System.currentTimeMillis() < deadline && "failed" !in statuses) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertTrue(statuses.toString(), "failed" in statuses)
        } finally {
            service.destroy()
            panel.stop()
        }
    }
}
