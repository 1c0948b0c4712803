package com.obrivio.tv.ui.multiview

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.host.Host
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.sports.SportsRig
import com.obrivio.tv.ui.manualepg.SportsGameDetailActivity
import java.io.File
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

/** Multiview on the panel stand-in serving src/test/resources/live/panel.json. */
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
        // The device: 4 GB of RAM and 8 decoder instances (the probe's cache; the app probed at its start), so the
        // capability probe allows four tiles.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4096L shl 20 })
        com.obrivio.tv.device.DeviceProfileRegistry.initialize(app)
        val probed = MultiviewCapability::class.java.getDeclaredField("cachedDecoderInstances").apply { isAccessible = true }
        var t = 0
        while (probed.getInt(MultiviewCapability) == -1 && t++ < 200) Thread.sleep(50) // the app's probe at its start, on IO, has stored its count
        probed.setInt(MultiviewCapability, 8)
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
        // The first key closes the first-use coach; then the remote moves to tiles 2 and 3 (RIGHT steps through the
        // grid), OK opens the tile's picker (its channel list shows only while it is open), a channel is picked.
        host.step("--key", "BACK")
        for (slot in 2..3) {
            repeat(if (slot == 2) 2 else 1) { host.step("--key", "DPAD_RIGHT") }
            host.step("--key", "ENTER")
            val list = mv.channelLists[slot]!!
            (list.adapter as MultiviewActivity.TileAdapter).selectCategory(entry.categories[1])
            host.settle(300)
            list.getChildAt(slot - 2).performClick()
            host.settle(500)
        }
        assertEquals(4, live())
        val tiles = listOf(R.id.playerView0, R.id.playerView1, R.id.playerView2, R.id.playerView3).map { mv.findViewById<androidx.media3.ui.PlayerView>(it) }
        assertEquals(1, tiles.count { it.player != null })
        // Pictures only: no tile shows ExoPlayer's own controller.
        assertEquals(0, tiles.count { it.useController })
    }

    /** A channel handed over with no index (Premium's Multiview tiles) plays in tile 0 instead of its picker. */
    @Test fun multiviewPlaysAHandedOverChannel() {
        val ch = GuideCacheStore(app).get()!!.channels[2]
        MultiviewActivity.pendingMosaicAutoplay = ch
        val mv = host.start(MultiviewActivity::class.java.name, Intent()) as MultiviewActivity
        host.settle(1_000)
        assertEquals(ch.name, mv.findViewById<android.widget.TextView>(R.id.channelName0).text.toString())
    }

    /** Multiview from a game's page while another game is on now: the game plays in tile 0, the other game is in tile 1. */
    @Test fun multiviewFromAGameOpensTheOtherGameOnNow() {
        val now = SportsRig.seed()
        GuideCacheStore(app).put(GuideCacheStore(app).get()!!.categories, listOf(SportsRig.sports1, SportsRig.sports2))
        host.start(SportsGameDetailActivity::class.java.name, Intent().putExtra("title", SportsRig.LIVE).putExtra("streamId", "201")
            .putExtra("startMs", now - 60 * SportsRig.MIN).putExtra("endMs", now + 90 * SportsRig.MIN))
        // Watch has the focus; two steps RIGHT reach Multiview.
        repeat(2) { host.step("--key", "DPAD_RIGHT") }
        host.step("--key", "ENTER")
        host.settle(1_000)
        val mv = host.current as MultiviewActivity
        assertEquals(listOf(SportsRig.sports1.name, SportsRig.sports2.name),
            listOf(R.id.channelName0, R.id.channelName1).map { mv.findViewById<android.widget.TextView>(it).text.toString() })
        // The game's tile, which has the sound, is the one that decodes.
        assertTrue(mv.findViewById<androidx.media3.ui.PlayerView>(R.id.playerView0).player != null)
    }

    /** DOWN past the end of tile 0's picker (a search that finds nothing) opens tile 2's picker and leaves tile 0's. */
    @Test fun multiviewPickerDownOpensTheTileBelow() {
        val mv = host.start(MultiviewActivity::class.java.name, Intent()) as MultiviewActivity
        host.settle(1_000)
        // The first key closes the coach; OK opens the first category, whose search field then takes the text.
        host.step("--key", "BACK")
        host.step("--key", "ENTER")
        host.step("--text", "zzz")
        repeat(2) { host.step("--key", "DPAD_DOWN"); host.settle(300) }
        assertEquals(View.GONE, mv.findViewById<View>(R.id.overlay0).visibility)
        assertTrue(mv.channelLists[2]!!.hasFocus())
    }
}
