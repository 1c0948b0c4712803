package com.obrivio.tv.guide

// Waits here, out of the test build, until guide/TvGuideActivity.kt and ui/multiview/MultiviewActivity.kt come off
// build/not-built.txt (they need LivePlaybackManager and their layouts); then it moves to
// src/test/kotlin/com/obrivio/tv/guide/.
// Tried with the core built (stand-ins for the other areas): guideOpensAndMovesADayAhead blocks for good in
// runBlocking { TvGuideEpgManager.fetchAll(...) } on the main thread.

import android.content.Intent
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.host.Host
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.multiview.MultiviewActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The guide (D1, D5) and multiview (C9) on the panel stand-in serving src/test/resources/live/panel.json. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class TvGuideActivityTest {
    private lateinit var panel: PanelServer
    private val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var client: XtreamClient

    @Before fun setUp() {
        panel = PanelServer("127.0.0.1", 0, File("src/test/resources/live")).apply { start(5_000, false) }
        val prefs = AppPreferences.get(app)
        prefs.baseUrl = "http://127.0.0.1:${panel.listeningPort}"
        prefs.username = "demo"
        prefs.password = "demo"
        client = XtreamClient(prefs.baseUrl, "demo", "demo")
        val cats = client.getLiveCategories().getOrThrow()
        val channels = client.getLiveStreams().getOrThrow()
        GuideCacheStore(app).put(cats, channels)
    }

    @After fun tearDown() = panel.stop()

    @Test fun refreshFillsTheGuideForTodayAndTomorrowFromShortEpgAndXmltv() = runBlocking {
        val channels = GuideCacheStore(app).get()!!.channels
        TvGuideEpgManager.fetchAll(app, client)
        val golf = channels.first { it.name == "US| Golf Live" }
        assertTrue(TvGuideEpgManager.get(golf).any { it.title == "Golf Live Today" })
        assertTrue(EpgOrchestrator.mergeXmltvIfConfigured(app, channels, forceRefresh = true))
        val tomorrow = System.currentTimeMillis() + 24 * 3_600_000L
        assertTrue(TvGuideEpgManager.get(golf).any { tomorrow in it.startMs until it.endMs })
    }

    @Test fun guideOpensAndMovesADayAhead() {
        runBlocking { TvGuideEpgManager.fetchAll(app, client) }
        val guide = host.start(TvGuideActivity::class.java.name, Intent()) as TvGuideActivity
        host.settle(500)
        val header = guide.findViewById<GuideTimeHeaderView>(R.id.guideTimeHeader)
        val start = header.startTimeMs
        repeat(48) { host.step("--key", "DPAD_RIGHT") }
        assertEquals(start + 24 * 3_600_000L, header.startTimeMs)
    }

    @Test fun multiviewPlaysTwoThenFourChannels() {
        val entry = GuideCacheStore(app).get()!!
        AppPreferences.get(app).setMultiviewSlotChannelId(1, entry.channels[1].id)
        val mv = host.start(MultiviewActivity::class.java.name, Intent().putExtra("extra_channel_index", 0)) as MultiviewActivity
        host.settle(1_000)
        // Tiles showing a channel; with simultaneous decode off (the default) only the audio tile decodes.
        fun live() = listOf(R.id.channelName0, R.id.channelName1, R.id.channelName2, R.id.channelName3)
            .count { mv.findViewById<android.widget.TextView>(it).text.isNotBlank() }
        assertEquals(2, live())
        for (slot in 2..3) {
            val list = mv.channelLists[slot]!!
            (list.adapter as MultiviewActivity.TileAdapter).selectCategory(entry.categories[1])
            host.settle(200)
            list.getChildAt(slot - 2).performClick()
            host.settle(500)
        }
        assertEquals(4, live())
        assertEquals(1, listOf(R.id.playerView0, R.id.playerView1, R.id.playerView2, R.id.playerView3)
            .count { mv.findViewById<androidx.media3.ui.PlayerView>(it).player != null })
    }
}
