/*
 * Records a live channel from a local PanelServer and checks that the finished file lands in the
 * catalog. DvrRepository requests the service start, and the test pulls that Intent from the
 * shadow application. It then runs DvrRecordingService through a Robolectric controller, because
 * Robolectric only records service starts. After a large enough `.ts` file appears, the stop
 * request goes through the repository, and its Intent is delivered to the same controller. The
 * catalog entry, the file bytes and DvrStateStore are checked last, and the panel is stopped in
 * `finally`.
 */
package com.obrivio.tv.dvr

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.DVR.DvrRecordingCatalog
import com.obrivio.tv.ui.DVR.DvrRecordingService
import com.obrivio.tv.ui.DVR.DvrStateStore
import com.obrivio.tv.ui.DVR.DvrStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Record a live channel from the panel for a few seconds, stop, and find the MPEG-TS file in the library catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class DvrRecordingServiceTest {

    /**
     * Polls cond every 100 ms until it holds or ms elapses, idling the main looper each round so
     * posted work runs; on timeout it returns silently and leaves the next assertion to fail.
     */
    private fun waitFor(ms: Long, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline && !cond()) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The app itself starts other services (the remote server) from a background thread: skip those. */
    private fun nextDvrStart(app: android.app.Application): Intent =
        generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == DvrRecordingService::class.java.name }

    @Test
    fun recordsTheStreamToAFileUntilStopped() {
        // Port 0 binds any free port; listeningPort then supplies it to the stream URL.
        val panel = PanelServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, false) }
        try {
            val app = RuntimeEnvironment.getApplication()
            val repo = DvrRepository(app)
            repo.startRecording("http://127.0.0.1:${panel.listeningPort}/live/demo/demo/101.ts", "Stub News One")
            val start = nextDvrStart(app)
            assertEquals("com.obrivio.tv.dvr.action.START", start.action)
            // The recording service runs, as on a device, so the app's launch-time reconcile (on IO) keeps its recording.
            shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo()
                .apply { service = ComponentName(app, DvrRecordingService::class.java) }))
            // The start Intent is both the creation Intent and the first command, with start id 1;
            // the stop command later reuses this instance with id 2.
            val controller = Robolectric.buildService(DvrRecordingService::class.java, start).create().startCommand(0, 1)
            assertTrue(repo.isRecording())
            val dir = DvrStorage.pickRecordingDir(app)
            // Waits for more than 50,000 bytes so the size check on the catalog file later has
            // data to pass.
            waitFor(10_000) { dir.listFiles().orEmpty().any { it.name.endsWith(".ts") && it.length() > 50_000 } }

            repo.stopRecording()
            // The stop request is read back as the next DvrRecordingService start and delivered to
            // the same controller, so the instance holding the open recording receives it.
            controller.withIntent(nextDvrStart(app)).startCommand(0, 2)
            // Polls instead of asserting at once, idling the looper meanwhile, so work the stop
            // command posts can finish before the catalog is read.
            waitFor(10_000) { DvrRecordingCatalog.get(app).isNotEmpty() }

            // single() also fails if the one recording is listed twice.
            val item = DvrRecordingCatalog.get(app).single()
            assertEquals("Stub News One", item.channelTitle)
            assertTrue(item.ok)
            val bytes = File(item.path).readBytes()
            assertTrue("${bytes.size} bytes", bytes.size > 50_000)
            assertEquals(0x47, bytes[0].toInt())   // MPEG-TS sync byte
            // The persisted recording state must read false once stopped, not only the
            // repository's view.
            assertFalse(DvrStateStore.isRecording(app))
        } finally {
            panel.stop()
        }
    }
}
