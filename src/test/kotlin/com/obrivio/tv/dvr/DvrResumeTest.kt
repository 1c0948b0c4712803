package com.obrivio.tv.dvr

import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.DVR.DvrRecordingService
import com.obrivio.tv.ui.DVR.DvrResumeJournal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A recording cut short by a restart is continued for the time left; one nearly over is dropped. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class DvrResumeTest {
    @Test
    fun journalledRecordingIsContinuedAfterRestart() {
        val app = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        DvrResumeJournal.record(app, "rec_1", "http://127.0.0.1:9/live/demo/demo/101.ts", "World Report", "", now + 20 * 60_000L, "TV", "")
        DvrResumeJournal.record(app, "rec_2", "http://127.0.0.1:9/live/demo/demo/102.ts", "Business Hour", "", now + 60_000L, "TV", "")

        assertEquals(1, DvrResumeJournal.resumePending(app))
        // only the one still running is restarted (the app also starts its remote server in the background)
        val svc = shadowOf(app).allStartedServices.single { it.component?.className == DvrRecordingService::class.java.name }
        assertEquals("com.obrivio.tv.dvr.action.START", svc.action)
        assertEquals("World Report", svc.getStringExtra("extra_channel_title"))
        val dur = svc.getLongExtra("extra_duration_ms", 0L)
        assertTrue("$dur", dur in 19 * 60_000L..20 * 60_000L)
        assertTrue(DvrResumeJournal.pendingIds(app).isEmpty())
    }
}
