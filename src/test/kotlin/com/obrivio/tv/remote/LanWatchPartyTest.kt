package com.obrivio.tv.remote

import com.obrivio.stubs.PanelServer
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.remote.PlaybackLanSyncManager
import com.obrivio.tv.watchparty.WatchPartyHost
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The app's start-up (on IO) starts the LAN sync server on 8787 too: wait (up to 20 s) until it has, so it can't take the port after a test's stop(). */
internal fun awaitTheAppsLanSync() {
    var t = 0
    while (ShadowLog.getLogsForTag("PlaybackLanSync").none { it.msg == "Started LAN sync manager" } && t++ < 400) Thread.sleep(50)
}

/** LAN watch party: the host's proxy hands a guest the host's live stream, segments through the proxy. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class LanWatchPartyTest {
    private val panel = PanelServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, false) }

    @After
    fun stop() {
        WatchPartyHost.stop(RuntimeEnvironment.getApplication())
        panel.stop()
    }

    @Test
    fun guestPlaysTheHostsChannelThroughTheProxy() {
        val live = "http://127.0.0.1:${panel.listeningPort}/live/demo/demo/101.m3u8"
        // The LAN sync server, started at boot, binds the proxy's port 8787 too (open port clash): free it here.
        awaitTheAppsLanSync()
        PlaybackLanSyncManager.stop()
        val started = WatchPartyHost.start(RuntimeEnvironment.getApplication(), "Den", live, "Stub News One")
        assertTrue(WatchPartyHost.lastStartError.toString(), started)
        val playlist = URL("http://127.0.0.1:${WatchPartyHost.PROXY_PORT}/stream.m3u8").readText()
        val segment = playlist.lines().first { it.contains("/seg?u=") }
        val bytes = URL(if (segment.startsWith("http")) segment else "http://127.0.0.1:${WatchPartyHost.PROXY_PORT}$segment").readBytes()
        assertTrue(bytes.isNotEmpty())
    }

    /** The proxy fetches only what the host's playlists listed: another address of the panel is refused. */
    @Test
    fun guestAsksForAnAddressTheHostNeverListed() {
        awaitTheAppsLanSync()
        PlaybackLanSyncManager.stop()
        val started = WatchPartyHost.start(RuntimeEnvironment.getApplication(), "Den", "http://127.0.0.1:${panel.listeningPort}/live/demo/demo/101.m3u8", "Stub News One")
        assertTrue(WatchPartyHost.lastStartError.toString(), started)
        val other = java.util.Base64.getUrlEncoder().encodeToString("http://127.0.0.1:${panel.listeningPort}/movie/demo/demo/1001.mp4".toByteArray())
        assertEquals(400, (URL("http://127.0.0.1:${WatchPartyHost.PROXY_PORT}/seg?u=$other").openConnection() as HttpURLConnection).responseCode)
    }

    /** A guest seeking in the host's movie gets the asked-for bytes, marked as that range, through the proxy. */
    @Test
    fun guestSeeksInTheHostsMovieThroughTheProxy() {
        val movie = "http://127.0.0.1:${panel.listeningPort}/movie/demo/demo/1001.mp4"
        awaitTheAppsLanSync()
        PlaybackLanSyncManager.stop()
        val started = WatchPartyHost.start(RuntimeEnvironment.getApplication(), "Den", movie, "Stub Movie")
        assertTrue(WatchPartyHost.lastStartError.toString(), started)
        val c = URL("http://127.0.0.1:${WatchPartyHost.PROXY_PORT}/vod").openConnection() as HttpURLConnection
        c.setRequestProperty("Range", "bytes=100-199")
        assertEquals(206, c.responseCode)
        val range = c.getHeaderField("Content-Range").orEmpty()
        assertTrue(range, range.startsWith("bytes 100-199/"))
        assertEquals(100, c.inputStream.use { it.readBytes() }.size)
    }
}
