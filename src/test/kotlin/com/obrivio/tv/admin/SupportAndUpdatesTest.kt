/*
 * Runs support chat and the update check against a local object-store server whose objects are
 * plain files under a temporary directory. The bucket "hudson" maps to dir/hudson, so tests plant
 * and read objects on disk through obj() rather than over HTTP. Each test gets its own server and
 * directory. The admin settings point at that server through system properties set before each
 * test and cleared after it.
 */
package com.obrivio.tv.admin

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.obrivio.stubs.ObjectStoreServer
import com.obrivio.tv.R
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.SupportChatActivity
import com.obrivio.tv.ui.tvbox.AccountInfoActivity
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Support chat and the update check and prompt, over the object store stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class SupportAndUpdatesTest {
    private val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("r2").toFile()
    /**
     * Port 0 lets the server pick a free port, which is read back as listeningPort.
     */
    private val store = ObjectStoreServer("127.0.0.1", 0, dir).apply { start(5_000, true) }

    @Before
    fun pointAtTheStore() {
        // This is set in @Before because the port is known only after the server starts. The other
        // properties name the bucket that obj() reads under.
        System.setProperty("hudson.admin.r2_endpoint", "http://127.0.0.1:${store.listeningPort}")
        System.setProperty("hudson.admin.r2_bucket", "hudson")
        System.setProperty("hudson.admin.r2_access_key", "access")
        System.setProperty("hudson.admin.r2_secret_key", "secret")
        // The admin features are switched on here, so the tests do not depend on the build's
        // setting.
        AdminConfig.enabled = true
    }

    @After
    fun stop() {
        // Clearing the properties keeps later tests in the same JVM from reaching this stopped
        // server.
        listOf("endpoint", "bucket", "access_key", "secret_key").forEach { System.clearProperty("hudson.admin.r2_$it") }
        store.stop()
    }

    private fun obj(key: String) = File(dir, "hudson/$key")

    @Test fun m3_theOperatorsMessageIsReadAndAReplyIsSent() {
        // The messages object is keyed by this device's id, so the chat screen loads exactly this
        // thread.
        val key = AdminConfig.messagesKey(DeviceIdentity.getDeviceId(app))
        obj(key).apply { parentFile.mkdirs() }.writeText(
            """{"messages":[{"id":"a1","timestamp":"2026-12-16T10:00:00Z","sender":"ADMIN","text":"Hello from support","isRead":false}]}""")
        val a = host.start(SupportChatActivity::class.java.name)!!
        // The settle gives the screen time to fetch and render the thread before the list is
        // counted.
        host.settle(2_000)
        val list = a.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.chatList)
        assertEquals(1, list.adapter!!.itemCount)
        a.findViewById<EditText>(R.id.etMessage).setText("My guide is empty")
        a.findViewById<View>(R.id.btnSendMessage).performClick()
        host.settle(3_000)
        // Reading the stored object shows that sending rewrote the whole thread. It appended the
        // reply as a DEVICE message after the operator's message and flipped that message's isRead
        // to true.
        val msgs = JSONObject(obj(key).readText()).getJSONArray("messages")
        assertEquals(2, msgs.length())
        assertEquals("DEVICE", msgs.getJSONObject(1).getString("sender"))
        assertEquals("My guide is empty", msgs.getJSONObject(1).getString("text"))
        assertTrue(msgs.getJSONObject(0).getBoolean("isRead"))
        // The reply also appears in the on-screen list without reopening the screen.
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test fun m4_updatesEntryFindsANewerVersionInTheManifest() {
        // The manifest sits at the bucket root, and the entry is looked up under platforms,
        // ANDROID_TV, stable. The test relies on 11300 being newer than the running build.
        obj("manifest.json").apply { parentFile.mkdirs() }.writeText(
            """{"platforms":{"ANDROID_TV":{"stable":{"versionCode":11300,"version":"11.3.0","url":"http://127.0.0.1:1/app.apk","changelog":"Faster guide"}}}}""")
        val a = host.start(AccountInfoActivity::class.java.name)!!
        a.findViewById<View>(R.id.accountUpdatesBtn).performClick()
        host.settle(2_000)
        val d = ShadowDialog.getLatestDialog()
        // Walks the dialog's view tree level by level. Each step replaces a level with all
        // children of its view groups, ifEmpty(null) ends the sequence at the leaves, and flatten
        // yields every view.
        val texts = generateSequence(listOf(d.window!!.decorView)) { l ->
            l.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<TextView>().toList()
        // On failure, the message lists every text found, which shows what the dialog actually
        // rendered.
        assertTrue(texts.map { it.text.toString() }.toString(), texts.any { it.text.contains("Available: v11.3.0 (11300)") })
        assertTrue(texts.any { it.text == "Faster guide" })
        assertEquals(View.VISIBLE, texts.first { it.text == "Install" }.visibility)
        // Besides the dialog, the check stores the pending update and a pending message title that
        // names the version.
        assertEquals("11.3.0", UpdateManager.getPendingUpdate(app)?.version)
        assertTrue(app.getSharedPreferences("hudson_admin_flags", 0).getString("pending_msg_title", "")!!.contains("v11.3.0"))
    }

    @Test fun m4_aStagedRolloutHoldsThePromptAndAnUnforcedCheckWaitsAnHour() {
        val manifest = obj("manifest.json").apply { parentFile.mkdirs() }
        // Each call rewrites the same manifest object with a different rolloutPercent.
        fun publish(rollout: Int) = manifest.writeText(
            """{"platforms":{"ANDROID_TV":{"stable":{"versionCode":11300,"version":"11.3.0","url":"http://127.0.0.1:1/app.apk","rolloutPercent":$rollout}}}}""")
        publish(0)
        // At 0 % the check returns false and no pending update is stored, yet the latest version
        // code is still recorded.
        assertFalse(AdminUpdateChecker.checkNow(app))
        assertEquals(11300, AdminUpdateChecker.getLatestVersionCode(app))
        assertEquals(null, UpdateManager.getPendingUpdate(app))
        publish(100)
        // Even at 100 %, an unforced check right after the previous one returns false because less
        // than an hour has passed. force = true skips that wait and stores the pending update.
        assertFalse(AdminUpdateChecker.checkNow(app))
        assertTrue(AdminUpdateChecker.checkNow(app, force = true))
        assertEquals("11.3.0", UpdateManager.getPendingUpdate(app)?.version)
    }
}
