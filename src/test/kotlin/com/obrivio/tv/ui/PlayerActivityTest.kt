package com.obrivio.tv.ui

import android.content.Intent
import android.view.View
import androidx.media3.ui.AspectRatioFrameLayout
import com.obrivio.stubs.GoveeServer
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.R
import com.obrivio.tv.data.PlaylistRepository
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.govee.GoveePrefs
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.timeshift.TimeShiftBufferService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class PlayerActivityTest {
    private lateinit var panel: PanelServer
    private val host = Host()
    private val base get() = "http://127.0.0.1:${panel.listeningPort}"
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        PlayerRig.registerDecoders()
        panel = PlayerRig.startPanel()
    }

    /** The shared live player outlives the test; released while its playback thread still runs (the next
     *  test's Robolectric clock would never time its release out). */
    @After fun tearDown() {
        LivePlaybackManager.release()
        panel.stop()
    }

    private fun player(vararg extras: Pair<String, Any>): PlayerActivity {
        val intent = Intent()
        for ((k, v) in extras) when (v) {
            is String -> intent.putExtra(k, v)
            is Int -> intent.putExtra(k, v)
            is Long -> intent.putExtra(k, v)
            is Boolean -> intent.putExtra(k, v)
        }
        return host.start(PlayerActivity::class.java.name, intent) as PlayerActivity
    }

    private fun until(ms: Long = 15_000, what: String = "", cond: () -> Boolean) {
        var t = 0L
        // Real time too (the panel, the decoders and the player's own thread run on real threads).
        while (!cond() && t < ms) { host.settle(100); Thread.sleep(50); t += 100 }
        assertTrue("timed out: $what", cond())
    }

    private fun movie(id: String = "1001") = arrayOf(
        "extra_playback_mode" to "vod", "extra_stream_url" to "$base/movie/demo/demo/$id.mp4",
        "vod_mode" to "movies", "vod_id" to id, "vod_name" to "The Long Road",
    )

    private fun episode(id: String, episodeNumber: Int) = arrayOf(
        "extra_playback_mode" to "vod", "extra_stream_url" to "$base/series/demo/demo/$id.mp4",
        "vod_mode" to "series", "vod_id" to id, "series_id" to "5001", "episode_id" to id,
        "season_number" to 1, "episode_number" to episodeNumber, "vod_name" to "Harbour Lights",
    )

    /** A live channel plays, its name shows, and zapping up tunes the next channel. */
    @Test fun liveChannelPlaysAndZapsToTheNext() {
        val a = player("extra_playback_mode" to "live", "extra_stream_url" to "$base/live/demo/demo/101.ts", "extra_channel_id" to "101")
        until(what = "playing") { LivePlaybackManager.getPlayer()?.isPlaying == true }
        until(what = "zap bar") { a.binding.zapName.text.toString() == "Stub News One" }
        // The info bar's now and next come from the panel's programmes of the channel (two that take turns).
        fun line(id: Int) = a.findViewById<android.widget.TextView>(id)?.text?.toString().orEmpty()
        until(what = "now/next") { line(R.id.zapNowTitle).isNotBlank() }
        assertEquals(setOf("Morning Bulletin", "World Report"), setOf(line(R.id.zapNowTitle), line(R.id.zapNextTitle)))
        host.step("--key", "DPAD_UP")
        until(what = "zapped") { LivePlaybackManager.currentUrlValue == "$base/live/demo/demo/102.ts" && LivePlaybackManager.getPlayer()?.isPlaying == true }
        assertEquals("Stub News Two", a.binding.zapName.text.toString())
    }

    /** With "Channel Zap: Inverted", channel up tunes the previous channel. */
    @Test fun channelUpWithZapInvertedTunesThePreviousChannel() {
        com.obrivio.tv.data.AppPreferences.get(app).invertChannelZap = true
        val a = player("extra_playback_mode" to "live", "extra_stream_url" to "$base/live/demo/demo/102.ts", "extra_channel_id" to "102")
        until(what = "zap bar") { a.binding.zapName.text.toString() == "Stub News Two" }
        host.step("--key", "CHANNEL_UP")
        until(what = "zapped") { a.binding.zapName.text.toString() == "Stub News One" }
        assertEquals("$base/live/demo/demo/101.ts", LivePlaybackManager.currentUrlValue)
    }

    /** "Keep Awake" keeps the player's window on while the movie plays, and not with the setting off. */
    @Test fun keepAwakeKeepsTheScreenOnWhilePlaying() {
        fun screenKeptOn(a: PlayerActivity) = org.robolectric.util.ReflectionHelpers.getField<android.view.WindowManager.LayoutParams>(
            a.window.decorView.parent, "mWindowAttributes").flags and android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        val a = player(*movie())
        until(what = "kept on while playing") { a.vodPlayer?.isPlaying == true && screenKeptOn(a) }
        com.obrivio.tv.data.AppPreferences.get(app).preventStandbyDuringPlayback = false
        host.step("--key", "MEDIA_PLAY_PAUSE")
        host.step("--key", "MEDIA_PLAY_PAUSE")
        until(what = "playing again") { a.vodPlayer?.isPlaying == true }
        assertEquals(false, screenKeptOn(a))
        host.step("--key", "BACK") // the shared movie player stops with the screen, as the next test expects
    }

    /** A stopped movie's position reaches the object store's progress object within the push delay. */
    @Test fun stoppedMoviesPositionReachesTheObjectStore() {
        PlayerRig.withObjectStore { store ->
            val a = player(*movie())
            until(what = "playing") { (a.vodPlayer?.currentPosition ?: 0L) > 1_000L }
            host.step("--key", "BACK")
            val progress = store.dir.walk().filter { it.name == "vod_progress.json" }
            until(20_000, "pushed") { progress.any { it.readText().contains("movie:1001") } }
        }
    }

    /** A live stream that answers 404 ends, after the watchdog's retries, in the error the screen shows; OK retries it. */
    @Test fun deadLiveStreamEndsInTheWatchdogError() {
        val a = player("extra_playback_mode" to "live", "extra_stream_url" to "$base/live/demo/demo/999.ts")
        until(30_000, "watchdog error") { a.binding.hudsonBufferingStatus.text.contains("couldn't restore") }
        // The watchdog's later ticks leave the message on the screen.
        host.settle(2_000)
        assertEquals(View.VISIBLE, a.binding.hudsonBufferingLoader.visibility)
        // The breaker stopped the player rather than retrying on.
        assertEquals(androidx.media3.common.Player.STATE_IDLE, LivePlaybackManager.getPlayer()?.playbackState)
        // OK, as the message says, tries the stream again.
        host.step("--key", "ENTER")
        until(what = "retried") { a.binding.hudsonBufferingStatus.text.toString() == "Buffering" }
    }

    /** Pausing live TV starts the timeshift buffer and shows the buffer bar, with the time the buffer holds. */
    @Test fun pausingLiveStartsTheTimeshiftBuffer() {
        val a = player("extra_playback_mode" to "live", "extra_stream_url" to "$base/live/demo/demo/101.ts", "extra_channel_id" to "101")
        until(what = "playing") { LivePlaybackManager.getPlayer()?.isPlaying == true }
        host.step("--key", "MEDIA_PLAY_PAUSE")
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        val service = started.firstOrNull { it.component?.className == TimeShiftBufferService::class.java.name }
        assertTrue(started.toString(), service != null)
        assertEquals(false, LivePlaybackManager.getPlayer()?.playWhenReady)
        until(what = "buffer bar") { a.binding.liveBufferOverlay.visibility == View.VISIBLE }
        // The buffer service runs and reports what it holds: past the live edge the bar's right label is that length.
        Robolectric.buildService(TimeShiftBufferService::class.java, service).create().startCommand(0, 1)
        until(30_000, "buffered time") { a.binding.liveBufferRight.text.toString().let { it != "LIVE" && it != "0:00" } }
    }

    /** A movie resumes where it was left and shows its title while playing. */
    @Test fun movieResumesFromItsSavedPoint() {
        // A point well before the end of a long movie (within two minutes of the end counts as watched).
        VodProgressStore(app).saveProgress("movie:1001", 1_200L, 5_400_000L)
        val a = player(*movie())
        until(what = "playing") { a.vodPlayer?.isPlaying == true }
        assertTrue(a.vodPlayer!!.currentPosition >= 1_200L)
        assertEquals("The Long Road", a.binding.vodTitle.text.toString())
    }

    /** An episode offers the next one and plays it when it ends. */
    @Test fun episodeGoesOnToTheNextEpisode() {
        val a = player(*episode("50011", 1))
        until(what = "next episode") { a.binding.nextEpisodeText.text.toString() == "Harbour Lights - S01E02 - The Storm" }
        until(what = "autoplay") { a.streamUrl.endsWith("/50012.mp4") && a.vodPlayer?.isPlaying == true }
    }

    /** After three episodes in a row without a key pressed, the player asks whether anyone is still watching. */
    @Test fun stillWatchingAfterThreeEpisodes() {
        val a = player(*episode("50011", 1))
        until(60_000, "still watching") { StillWatchingPrompt.isShowing(a) }
    }

    /** A stream that answers 404 shows the playback error dialog. */
    @Test fun missingStreamShowsTheErrorDialog() {
        player(*movie("9999"))
        until(what = "dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    /** The track picker lists the movie's audio and the aspect picker applies and keeps a zoom. */
    @Test fun trackAndAspectPickers() {
        val a = player(*movie())
        until(what = "playing") { a.vodPlayer?.isPlaying == true }
        host.step("--key", "MENU")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.trackPickerPanel).visibility)
        a.binding.vodAspectBtn.performClick()
        a.binding.aspectRatioPickerStub.aspectBtnZoom.performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, a.binding.playerView.resizeMode)
        assertEquals(VodAspectRatioStore.AspectMode.ZOOM, VodAspectRatioStore.load(app, "1001"))
    }

    /** A queued playlist item plays in the player in playlist mode. */
    @Test fun playlistItemPlays() {
        PlaylistRepository(app).add(PlaylistRepository.PlaylistItem("1001", "The Long Road", "$base/movie/demo/demo/1001.mp4", null, "movies", "movie"))
        host.start(PlaylistsActivity::class.java.name)
        val list = host.current!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.playlistList)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        host.settle(500)
        val a = host.current as PlayerActivity
        until(what = "playing") { a.vodPlayer?.isPlaying == true }
        assertTrue(a.playlistMode)
    }

    /** The lights dim when the movie plays and brighten when it is paused. */
    @Test fun lightsFollowPlayback() {
        val govee = GoveeServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, false) }
        try {
            GoveePrefs(app).apply {
                enabled = true
                apiKey = "govee-run-key"
                apiBase = "http://127.0.0.1:${govee.listeningPort}"
                setSelectedDevices(listOf(GoveePrefs.SelectedDevice("AA:BB:CC:DD:EE:01", "H6159", "Living room strip")))
            }
            val a = player(*movie())
            until(what = "dimmed") { govee.commands.contains("AA:BB:CC:DD:EE:01 brightness 15") }
            host.settle(2_500)
            host.step("--key", "MEDIA_PLAY_PAUSE")
            until(what = "brightened") { govee.commands.contains("AA:BB:CC:DD:EE:01 brightness 80") }
            assertEquals(false, a.vodPlayer?.isPlaying)
        } finally {
            govee.stop()
        }
    }

    /** The fingerprint worker plays the panel's series episodes silently and dumps their audio fingerprints;
     *  a season of two episodes is too few for intro detection, so the series is not marked done. */
    @Test fun fingerprintWorkerFingerprintsTheSeriesEpisodes() {
        app.getSharedPreferences(com.obrivio.tv.data.AppPreferences.PREFS_NAME, 0).edit()
            .putBoolean("fingerprint_worker_enabled", true).putString("fingerprint_worker_targets", "5001").commit()
        com.obrivio.tv.fingerprint.FingerprintWorker.maybeStart(app)
        until(60_000, "worker done") { !com.obrivio.tv.fingerprint.FingerprintWorker.running }
        val dump = org.json.JSONObject(File(app.filesDir, "introskip_fp_5001.json").readText())
        val eps = dump.getJSONObject("episodes")
        assertEquals(setOf("1", "2"), eps.keys().asSequence().toSet())
        assertTrue(eps.getJSONArray("1").length() > 0)
        assertTrue(com.obrivio.tv.data.AppPreferences.get(app).fingerprintWorkerDone.isEmpty())
    }

    /** Following a show finds its trailer through the trailer worker and plays it in the popup. */
    @Test fun followShowPlaysTheShowsTrailerInThePopup() {
        val trailers = com.obrivio.stubs.TrailerServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, false) }
        val worker = "http://127.0.0.1:${trailers.listeningPort}"
        System.setProperty("hudson.trailers.base", worker)
        try {
            val a = host.start(com.obrivio.tv.ui.manualepg.FollowShowActivity::class.java.name,
                Intent().putExtra(com.obrivio.tv.ui.manualepg.FollowShowActivity.EXTRA_SHOW_TITLE, "Harbour Lights"))!!
            val view = a.findViewById<androidx.media3.ui.PlayerView>(R.id.trailerPlayerView)
            var played: String? = null
            until(what = "trailer playing") {
                view.player?.takeIf { it.isPlaying }?.let { played = it.currentMediaItem?.localConfiguration?.uri.toString() }
                played != null
            }
            assertEquals("$worker/blob/tv/900101.mp4", played)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.trailerPopupRoot).visibility)
        } finally {
            System.clearProperty("hudson.trailers.base")
            trailers.stop()
        }
    }
}
