package com.obrivio.tv.ui.multiview

// Left out: under Robolectric only the focused tile's picker list is shown (the others stay GONE until their tile is
// opened, and the probe sizes the grid from decoder instances), so getChildAt on slots 2-3 is null; needs the picker opened by keys.

import android.content.Intent
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.host.Host
import com.obrivio.tv.network.XtreamClient
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Multiview (C9) on the panel stand-in serving src/test/resources/live/panel.json. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class MultiviewActivityTest {
    private lateinit var panel: PanelServer
    private val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        panel = PanelServer("127.0.0.1", 0, File("src/test/resources/live")).apply { start(5_000, false) }
        val prefs = AppPreferences.get(app)
        prefs.baseUrl = "http://127.0.0.1:${panel.listeningPort}"
        prefs.username = "demo"
        prefs.password = "demo"
        val client = XtreamClient(prefs.baseUrl, "demo", "demo")
        GuideCacheStore(app).put(client.getLiveCategories().getOrThrow(), client.getLiveStreams().getOrThrow())
    }

    @After fun tearDown() = panel.stop()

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
