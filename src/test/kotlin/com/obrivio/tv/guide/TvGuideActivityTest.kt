/*
 * Exercises the programme guide against a local PanelServer that serves the files in
 * `src/test/resources/live`. setUp points the saved login at that server, builds an XtreamClient
 * and seeds GuideCacheStore with the panel's categories and channels, so each test begins with a
 * channel list. tearDown stops the server. Fetches that hand results to the main thread run
 * through offMain, which keeps cycling the main looper while a background thread blocks on the
 * suspend call. The tests cover short EPG and XMLTV merges, paging a day ahead, accented titles,
 * XMLTV URL escaping, PPV time parsing, the refresh worker and the EPG cache round trip.
 */
package com.obrivio.tv.guide

import android.content.Intent
import android.os.Looper
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.EpgCacheEntry
import com.obrivio.tv.data.EpgCacheStore
import com.obrivio.tv.data.EpgProgram
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.host.Host
import com.obrivio.tv.network.XtreamClient
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The guide on the panel stand-in serving src/test/resources/live/panel.json. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class TvGuideActivityTest {
    private lateinit var panel: PanelServer
    /**
     * JUnit builds a new test instance for each test, so each test gets its own Host.
     */
    private val host = Host()
    /**
     * A getter, so each use reads the application of the test currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var client: XtreamClient

    @Before fun setUp() {
        panel = PanelServer("127.0.0.1", 0, File("src/test/resources/live")).apply { start(5_000, false) }
        val prefs = AppPreferences.get(app)
        prefs.baseUrl = "http://127.0.0.1:${panel.listeningPort}"
        prefs.username = "demo"
        prefs.password = "demo"
        client = XtreamClient(prefs.baseUrl, "demo", "demo")
        // getOrThrow fails setUp at once if the panel does not answer, instead of running the
        // tests on an empty cache.
        val cats = client.getLiveCategories().getOrThrow()
        val channels = client.getLiveStreams().getOrThrow()
        GuideCacheStore(app).put(cats, channels)
    }

    @After fun tearDown() = panel.stop()

    /** Runs [block] off the main thread, idling the main looper meanwhile (fetchAll hands each batch to Main). */
    private fun <T> offMain(block: suspend () -> T): T {
        // Holds the block's outcome, exceptions included, so a failure in the thread is rethrown
        // on the test thread.
        var result: Result<T>? = null
        val t = thread { result = runCatching { runBlocking { block() } } }
        // Idles the main looper every 10 ms while the thread runs, so work the block posts to Main
        // is delivered while it waits.
        while (t.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // Not null here: the thread assigns result before it ends, even when block throws.
        return result!!.getOrThrow()
    }

    @Test fun refreshFillsTheGuideFromShortEpgAndXmltv() {
        val channels = GuideCacheStore(app).get()!!.channels
        offMain { TvGuideEpgManager.fetchAll(app, client) }
        val golf = channels.first { it.name == "US| Golf Live" }
        assertTrue(TvGuideEpgManager.get(golf).any { it.title == "Golf Live Today" })
        // Requires the merge to report true; the XMLTV address comes from the saved login that
        // setUp points at the panel.
        assertTrue(offMain { EpgOrchestrator.mergeXmltvIfConfigured(app, channels, forceRefresh = true) })
        // Short EPG lists only what has not ended; XMLTV keeps 48 programmes a channel from a day back.
        val earlier = System.currentTimeMillis() - 12 * 3_600_000L
        // Twelve hours back is before anything short EPG lists, so a programme spanning that time
        // can only come from the XMLTV merge.
        assertTrue(TvGuideEpgManager.get(golf).any { earlier in it.startMs until it.endMs })
    }

    @Test fun guideOpensAndMovesADayAhead() {
        offMain { TvGuideEpgManager.fetchAll(app, client) }
        val guide = host.start(TvGuideActivity::class.java.name, Intent()) as TvGuideActivity
        host.settle(500)
        val header = guide.findViewById<GuideTimeHeaderView>(R.id.guideTimeHeader)
        val start = header.startTimeMs
        // 48 right presses must move the header 24 hours, which is 30 minutes a press.
        repeat(48) { host.step("--key", "DPAD_RIGHT") }
        assertEquals(start + 24 * 3_600_000L, header.startTimeMs)
    }

    /** A programme title with an accented letter keeps it. */
    @Test fun shortEpgKeepsAnAccentedTitle() {
        val dir = java.nio.file.Files.createTempDirectory("panel").toFile()
        // Copies the panel data into a temp directory with one title changed, leaving the shared
        // test files untouched.
        File(dir, "panel.json").writeText(File("src/test/resources/live/panel.json").readText().replace("Golf Live Today", "Golf Château Today"))
        val accented = PanelServer("127.0.0.1", 0, dir).apply { start(5_000, false) }
        try {
            val golf = GuideCacheStore(app).get()!!.channels.first { it.name == "US| Golf Live" }
            // A fresh client against the second server; only the stream id comes from the seeded
            // cache.
            val titles = XtreamClient("http://127.0.0.1:${accented.listeningPort}", "demo", "demo").getShortEpg(golf.streamId).getOrThrow().map { it.title }
            assertTrue(titles.toString(), "Golf Château Today" in titles)
        } finally {
            accented.stop()
        }
    }

    /** A saved password with reserved URL characters reaches the panel intact in the XMLTV address. */
    @Test fun xmltvAddressCarriesAPasswordWithReservedCharacters() {
        // Unescaped in a query, `&` would split parameters, `+` could read as a space and `#`
        // would start a fragment; OkHttp's parsed, decoded parameter proves each survived.
        AppPreferences.get(app).password = "p&ss+1#"
        val url = EpgOrchestrator.resolveXmltvUrl(app)!!.toHttpUrl()
        assertEquals("demo", url.queryParameter("username"))
        assertEquals("p&ss+1#", url.queryParameter("password"))
    }

    /** A PPV title behind a "UK- 7:" channel label starts at the Eastern time it gives. */
    @Test fun ppvEventWithAUkChannelLabelStartsAtItsEasternTime() {
        // pillsFor must find exactly one event, and 08:00 PM ET must come out as hour 20 in New
        // York time whatever the machine's zone.
        val start = PpvEventParser.pillsFor("UK- 7: Boxing Fight Night 08:00 PM ET")!!.single().startMs
        assertEquals(20, java.time.Instant.ofEpochMilli(start).atZone(java.time.ZoneId.of("America/New_York")).hour)
    }

    /** The periodic worker, run as WorkManager runs it, fills the guide from the panel. */
    @Test fun refreshWorkerFillsTheGuide() {
        // Runs each task on the calling thread, so the worker needs no executor threads.
        val direct = java.util.concurrent.Executor { it.run() }
        // The two trailing lambdas fail the test if the worker reports progress or asks to run in
        // the foreground.
        val params = androidx.work.WorkerParameters(java.util.UUID.randomUUID(), androidx.work.Data.EMPTY, emptyList(),
            androidx.work.WorkerParameters.RuntimeExtras(), 1, 0, direct,
            androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(direct), androidx.work.WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
        // Run through offMain so any work the worker posts to Main is delivered while it runs.
        assertEquals(androidx.work.ListenableWorker.Result.success(), offMain { EpgRefreshWorker(app, params).doWork() })
        val golf = GuideCacheStore(app).get()!!.channels.first { it.name == "US| Golf Live" }
        assertTrue(TvGuideEpgManager.get(golf).any { it.title == "Golf Live Today" })
    }

    /** A cached programme keeps its rating, episode and catch-up flag when the cache is read back after a restart. */
    @Test fun cachedProgrammeKeepsRatingEpisodeAndArchiveAcrossARestart() {
        val program = EpgProgram("Golf Live Today", 1_000L, 2_000L, rating = "TV-G", episodeNum = "S1E2", hasArchive = true)
        EpgCacheStore(app).put("101", EpgCacheEntry(System.currentTimeMillis(), listOf(program)))
        val prefs = app.getSharedPreferences("hudson_tv_epg_cache", 0)
        // Waits until the key reaches the preferences, since the write may land in the background;
        // the fresh EpgCacheStore below then reads what was saved, as after a restart.
        while (prefs.getString("epg_cache", null) == null) Thread.sleep(10)
        // Compares whole objects, so the rating, episode and archive flag must all come back along
        // with the title and times.
        assertEquals(program, EpgCacheStore(app).get("101")!!.programs.single())
    }
}
