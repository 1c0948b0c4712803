/*
 * Drives three household features through real activities and local servers under Robolectric: LAN
 * pairing with an approval dialog, the portal screen's claim code, and the now-watching board
 * written to an object store. Work done off the main thread is awaited by polling loops. Each
 * round idles the main looper, checks for the expected result and then sleeps 50 ms, for at most
 * 100 rounds. Tests that set system properties or start servers undo both in a finally block, so a
 * failed assertion does not leak them into the next test. visibleTexts gathers what the screen
 * checks compare against.
 */
package com.obrivio.tv.remote

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.HouseholdLanService
import com.obrivio.tv.data.HouseholdPairClient
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.HouseholdActivity
import com.obrivio.tv.ui.HouseholdManager
import com.obrivio.tv.ui.HouseholdPortalActivity
import com.obrivio.stubs.ObjectStoreServer
import com.obrivio.stubs.PortalServer
import com.obrivio.tv.ui.LivePlaybackManager
import com.obrivio.tv.ui.PlayerActivity
import com.obrivio.tv.ui.remote.RemoteCatalogStore
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The household: pairing a TV on the LAN (loopback here), the portal screen and the now-watching board. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class HouseholdTest {

    /** The other TV asks to join; this TV's HouseholdActivity is in front and the user allows it. */
    @Test
    fun anApprovedTvJoinsTheHousehold() {
        val ctx = RuntimeEnvironment.getApplication()
        // Sets this TV's user name; the peer below is built with the same "demo" value.
        AppPreferences.get(ctx).username = "demo"
        val activity = Robolectric.buildActivity(HouseholdActivity::class.java).setup().get()
        HouseholdManager.onActivityResumed(activity) // as HudsonTvApp's lifecycle callbacks do
        // The peer's address is loopback on HouseholdLanService.PAIR_PORT, so the join reaches
        // this same TV's pairing listener.
        val peer = HouseholdLanService.Peer("tv-den", "Den TV", "demo", "", "127.0.0.1", HouseholdLanService.PAIR_PORT)
        // join blocks until the prompt is answered, and answering needs the main looper driven
        // from the test thread, so join runs on its own thread and its result comes back through a
        // Future.
        val join = Executors.newSingleThreadExecutor().submit<HouseholdPairClient.Result> { HouseholdPairClient.join(ctx, peer) }
        var dialog: AlertDialog? = null
        // Up to 100 rounds of idling and a 50 ms sleep, ending as soon as the newest dialog is an
        // AlertDialog.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            dialog = ShadowDialog.getLatestDialog() as? AlertDialog
            if (dialog != null) break
            Thread.sleep(50)
        }
        val prompt = requireNotNull(dialog) { "no approval prompt" }
        assertTrue(prompt.findViewById<TextView>(android.R.id.message)!!.text.contains("join your household"))
        // Pressing the positive button is the user allowing the join; the idle after it runs the
        // click's work.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Waits at most 20 s for the join; result.error becomes the failure message if success is
        // false.
        val result = join.get(20, TimeUnit.SECONDS)
        assertTrue(result.error, result.success)
    }

    /** The portal screen shows a claim code minted for this household, and the household's name. */
    @Test
    fun portalScreenShowsAClaimCode() {
        // Serves the stub data from a free port; portal.codes holds the claim codes the server has
        // handed out, whose keys the screen check matches.
        val portal = PortalServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, true) }
        System.setProperty("hudson.portal.base_url", "http://127.0.0.1:${portal.listeningPort}")
        try {
            val activity = Robolectric.buildActivity(HouseholdPortalActivity::class.java).setup().get()
            var texts = emptyList<String>()
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                texts = visibleTexts(activity.window.decorView)
                // The loop stops only once both a minted code and the household line are on
                // screen, since they may arrive at different times.
                if (texts.any { it in portal.codes.keys } && "Household: The Stub House" in texts) break
                Thread.sleep(50)
            }
            assertTrue(texts.toString(), texts.any { it in portal.codes.keys })
            assertTrue(texts.toString(), "Household: The Stub House" in texts)
        } finally {
            System.clearProperty("hudson.portal.base_url")
            portal.stop()
        }
    }

    /** A channel playing here is on the household's now-watching board and in the phone remote's /state. */
    @Test
    fun playingAChannelTellsTheHouseholdBoardAndThePhone() {
        // The store keeps its objects under this temporary directory, which is where the board
        // file is later searched for.
        val dir = java.nio.file.Files.createTempDirectory("r2").toFile()
        val store = ObjectStoreServer("127.0.0.1", 0, dir).apply { start(5_000, true) }
        val r2 = mapOf("hudson.admin.r2_endpoint" to "http://127.0.0.1:${store.listeningPort}", "hudson.admin.r2_bucket" to "bucket",
            "hudson.admin.r2_access_key" to "access", "hudson.admin.r2_secret_key" to "secret")
        r2.forEach { (k, v) -> System.setProperty(k, v) }
        com.obrivio.tv.admin.AdminConfig.enabled = true // as HudsonTvApp starts with these settings
        try {
            // Starts the player in live mode for channel 101 titled Stub News One; setup() runs
            // the activity up to resume.
            Robolectric.buildActivity(PlayerActivity::class.java, Intent().putExtra("extra_playback_mode", "live")
                .putExtra("extra_stream_url", "http://127.0.0.1:9/live/demo/demo/101.ts")
                .putExtra("extra_channel_id", "101").putExtra("extra_title", "Stub News One")).setup()
            // These two checks run without polling, so the phone remote's state is expected to be
            // set by the time setup() returns.
            assertEquals("Stub News One", RemoteCatalogStore.state?.title)
            assertEquals("101", RemoteCatalogStore.state?.channelId)
            var board: File? = null
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                // The board can land in any subfolder of the store's directory, so the whole tree
                // is walked for watching.json.
                board = dir.walk().firstOrNull { it.name == "watching.json" }
                if (board != null) break
                Thread.sleep(50)
            }
            // Reads the first entry of the board's devices array; a missing file fails with "no
            // watching.json".
            val entry = org.json.JSONObject(requireNotNull(board) { "no watching.json" }.readText()).getJSONArray("devices").getJSONObject(0)
            assertEquals(listOf("Stub News One", "live"), listOf(entry.getString("title"), entry.getString("kind")))
        } finally {
            // Releases the live player and undoes every setting the test made, even when an
            // assertion failed.
            LivePlaybackManager.release()
            r2.keys.forEach(System::clearProperty)
            com.obrivio.tv.admin.AdminConfig.enabled = false
            store.stop()
        }
    }

    /**
     * A view that is not VISIBLE contributes nothing, and neither do its children; a ViewGroup
     * contributes its children's texts in child order, a TextView its own text, and any other view
     * nothing.
     */
    private fun visibleTexts(v: android.view.View): List<String> = when {
        v.visibility != android.view.View.VISIBLE -> emptyList()
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { visibleTexts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    @Test
    fun portalScreenSaysWhenNoPortalIsSetUp() {
        // With no portal base URL set, the screen is expected to show its not-set-up message at
        // once, without polling.
        System.clearProperty("hudson.portal.base_url")
        val activity = Robolectric.buildActivity(HouseholdPortalActivity::class.java).setup().get()
        val texts = visibleTexts(activity.window.decorView)
        assertTrue(texts.toString(), texts.contains("The household portal is not set up on this TV."))
        // The "New code" label must be absent when there is no portal.
        assertEquals(false, texts.contains("New code"))
    }
}
