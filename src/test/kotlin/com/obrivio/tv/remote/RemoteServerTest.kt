/*
 * Exercises the phone-remote HTTP server the way a phone would. Before each test a free port is
 * stored with RemoteConfig and RemoteServerService is started; after it, RemoteServerManager is
 * stopped. call sends optional JSON and an optional bearer token, then parses the body, or the
 * error body, as a JSON object. Every endpoint tested must therefore answer in JSON, even when it
 * fails. pair runs the two-step /pair/begin and /pair/confirm exchange with the code read from
 * RemoteServerManager and returns the token that the other calls need. Where the server hands work
 * to the UI thread, the tests idle the main looper before checking.
 */
package com.obrivio.tv.remote

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.LauncherActivity
import com.obrivio.tv.ui.remote.ChatOverlayController
import com.obrivio.tv.ui.remote.RemoteConfig
import com.obrivio.tv.ui.remote.RemoteWarmupManager
import com.obrivio.stubs.PanelServer
import java.io.File
import com.obrivio.tv.ui.remote.RemoteServerManager
import com.obrivio.tv.ui.remote.RemoteServerService
import com.obrivio.tv.ui.remote.TrendingEngine
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast

/** The phone remote: the server RemoteServerService runs, called as the phone app calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class RemoteServerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private var port = 0

    @Before
    fun start() {
        // Opens and closes a socket on port 0 only to learn a free port number, which the service
        // then binds.
        port = ServerSocket(0).use { it.localPort }
        RemoteConfig.setPort(ctx, port)
        // create() and startCommand(0, 1) run the service's onCreate and onStartCommand with flags
        // 0 and start id 1.
        Robolectric.buildService(RemoteServerService::class.java).create().startCommand(0, 1)
    }

    @After
    fun stop() = RemoteServerManager.stop()

    /**
     * Returns the status code with the parsed reply; JSONObject throws if a reply body is not a
     * JSON object.
     */
    private fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = c.responseCode
        // Codes of 400 and above are read from errorStream, since HttpURLConnection throws when
        // inputStream is read for them.
        val text = (if (code < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
        return code to JSONObject(text)
    }

    private fun pair(): String {
        // The confirm step needs both the requestId from begin and the code the TV currently
        // holds.
        val requestId = call("POST", "/pair/begin").second.getLong("requestId")
        val code = RemoteServerManager.currentPairingCode()
        return call("POST", "/pair/confirm", JSONObject().put("requestId", requestId).put("code", code)).second.getString("token")
    }

    @Test
    fun pairsByCodeAndRefusesAWrongCode() {
        // /health answers without a token, while /categories is refused with 401 until the phone
        // is paired.
        assertTrue(call("GET", "/health").second.getBoolean("ok"))
        assertEquals(401, call("GET", "/categories").first)
        val requestId = call("POST", "/pair/begin").second.getLong("requestId")
        val code = RemoteServerManager.currentPairingCode()
        // Picks a code certain to be wrong: "4321" if the current code is "1234", otherwise
        // "1234".
        val wrong = if (code == "1234") "4321" else "1234"
        // A wrong code is refused with 403 yet leaves the request open, since the right code then
        // succeeds on the same requestId.
        assertEquals(403, call("POST", "/pair/confirm", JSONObject().put("requestId", requestId).put("code", wrong)).first)
        val (status, reply) = call("POST", "/pair/confirm", JSONObject().put("requestId", requestId).put("code", code))
        assertEquals(200, status)
        assertEquals(200, call("GET", "/categories", token = reply.getString("token")).first)
        // one code gives one token
        assertEquals(403, call("POST", "/pair/confirm", JSONObject().put("requestId", requestId).put("code", code)).first)
    }

    /** A second phone begins pairing right after the first confirms: the TV still shows one code dialog, not two. */
    @Test
    fun pairingRightAfterAnotherShowsOneCodeDialog() {
        // The launcher is in front so the begin call has a screen to show its code dialog on.
        ChatOverlayController.install(ctx as Application)
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val requestId = call("POST", "/pair/begin").second.getLong("requestId")
        shadowOf(Looper.getMainLooper()).idle()
        call("POST", "/pair/confirm", JSONObject().put("requestId", requestId).put("code", RemoteServerManager.currentPairingCode()))
        // Two more begins, each followed by idling, come right after a confirm; only one dialog
        // may then be showing.
        call("POST", "/pair/begin")
        shadowOf(Looper.getMainLooper()).idle()
        call("POST", "/pair/begin")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().count { it.isShowing })
    }

    @Test
    fun feedsThePanelsCatalogueToThePhone() {
        val panel = PanelServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, false) }
        try {
            // As the credentials screen saves a login (the live catalogue merges ProviderRepository's providers).
            com.obrivio.tv.data.ProviderRepository.get(ctx).updatePrimary("http://127.0.0.1:${panel.listeningPort}", "demo", "demo")
            RemoteWarmupManager.refreshNow(ctx) // as Settings' "refresh provider" does
            val token = pair()
            var titles = emptyList<String>()
            // The catalogue is filled in the background after refreshNow, so /categories is polled
            // up to 100 times, 100 ms apart, until "Sports" appears.
            for (i in 0 until 100) {
                val cats = call("GET", "/categories", token = token).second.getJSONArray("categories")
                titles = (0 until cats.length()).map { cats.getJSONObject(it).getString("title") }
                if ("Sports" in titles) break
                Thread.sleep(100)
            }
            assertTrue(titles.toString(), "Sports" in titles)
            // The channel list for category id 2 must not be empty.
            assertTrue(call("GET", "/channels?categoryId=2", token = token).second.getJSONArray("channels").length() > 0)
        } finally {
            panel.stop()
        }
    }

    /** The phone's trending list: a film played without poster or category has none, not the text "null", once another is played. */
    @Test
    fun trendingKeepsAMissingPosterMissing() {
        // The first film is recorded with null poster and category; the second, with category
        // "11", is played afterwards as the test's comment requires.
        TrendingEngine.recordVodPlayback(ctx, "movie", "1001", "The Long Road", null, null, null)
        TrendingEngine.recordVodPlayback(ctx, "movie", "1002", "Laugh Track", null, "11", null)
        val items = call("GET", "/trending", token = pair()).second.getJSONArray("items")
        val film = (0 until items.length()).map { items.getJSONObject(it) }.first { it.getString("id") == "1001" }
        // isNull holds for an absent key or a JSON null but not for the string "null", so the
        // server must not write null values as text.
        assertTrue(film.toString(), film.isNull("imageUrl") && film.isNull("categoryId") && film.isNull("categoryTitle"))
    }

    @Test
    fun volumeCommandReachesTheReceiver() {
        val token = pair()
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Setting the volume to 100 percent must put the music stream at its maximum, whatever
        // that maximum is on this device.
        assertEquals(200, call("POST", "/command", JSONObject().put("cmd", "volume:set").put("value", 100), token).first)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun aLambdaUnsubscribedFromTheBusGetsNoMorePhoneCommands() {
        val token = pair()
        val got = mutableListOf<RemoteCommand>()
        // The lambda is kept in one val, so the very instance subscribed is the one unsubscribed;
        // the command must then not reach it.
        val listener: (RemoteCommand) -> Unit = { got += it }
        RemoteCommandBus.subscribe(listener)
        RemoteCommandBus.unsubscribe(listener)
        assertEquals(200, call("POST", "/command", JSONObject().put("cmd", "playpause"), token).first)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<RemoteCommand>(), got)
    }

    /** Whether a "Volume" level label is shown anywhere under [v]. */
    private fun shown(v: android.view.View): Boolean = (v as? android.widget.TextView)?.text?.startsWith("Volume") == true ||
        (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).any { shown(g.getChildAt(it)) } } == true

    /** The phone's volume change shows the level over the screen, and nothing with "Volume Overlay" off. */
    @Test
    fun volumeOverlayShowsOnlyWhileOn() {
        com.obrivio.tv.ui.remote.VolumeOverlayController.install(ctx as Application)
        val a = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val token = pair()
        // Each volume change idles the main looper so the overlay's UI work runs before the check.
        fun volume(percent: Int) {
            call("POST", "/command", JSONObject().put("cmd", "volume:set").put("value", percent), token)
            shadowOf(Looper.getMainLooper()).idle()
        }
        volume(50)
        assertTrue(shown(a.window.decorView))
        // Moves the looper clock ahead 3 s so the first label's timed work has run before the
        // setting is turned off.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        com.obrivio.tv.data.AppPreferences.get(ctx).showVolumeOverlay = false
        volume(80)
        assertTrue(!shown(a.window.decorView))
    }

    /** A volume change on the next screen within two seconds leaves no level on the screen before it. */
    @Test
    fun volumeOverlayLeavesNoLabelOnThePreviousScreen() {
        com.obrivio.tv.ui.remote.VolumeOverlayController.install(ctx as Application)
        val first = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val token = pair()
        call("POST", "/command", JSONObject().put("cmd", "volume:set").put("value", 50), token)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(first.window.decorView))
        // The second screen opens 500 ms after the first label appeared, which is inside the
        // label's two-second window.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        call("POST", "/command", JSONObject().put("cmd", "volume:set").put("value", 80), token)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        // After 3 s of looper time the first screen must hold no label, even though its label was
        // still live when the next screen took over.
        assertTrue(!shown(first.window.decorView))
    }

    @Test
    fun chatLineFromThePhoneIsKeptAndShown() {
        ChatOverlayController.install(ctx as Application)
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val token = pair()
        // The line carries a sender id, a sender name and the text.
        val line = JSONObject().put("fromDeviceId", "phone-1").put("fromDeviceName", "Ana's phone").put("text", "dinner is ready")
        assertEquals(200, call("POST", "/chat", line, token).first)
        shadowOf(Looper.getMainLooper()).idle()
        // The TV shows the line as a toast reading "sender name: text".
        assertEquals("Ana's phone: dinner is ready", ShadowToast.getTextOfLatestToast())
        // The server keeps the line, and the chat history for peer phone-1 lists it first.
        val messages = call("GET", "/chat?peer=phone-1", token = token).second.getJSONArray("messages")
        assertEquals("dinner is ready", messages.getJSONObject(0).getString("text"))
        // A blank text is refused with 400.
        assertEquals(400, call("POST", "/chat", JSONObject().put("text", " "), token).first)
    }
}
