/*
 * Drives settings screens through Host, which starts activities and replays keys and clicks, and
 * calls the provider clients directly where no screen is needed. The network cases start a
 * PanelServer on a free loopback port over src/test/resources/live and stop it in finally, so a
 * failing assertion still shuts the server down. Work the screens do off the main thread is
 * awaited by loops bounded by a count of tries, after which the assertion decides, so a stalled
 * screen fails instead of hanging. awaitTheAppsPluginStates is internal, so other test files in
 * the module can call it as well.
 */
package com.obrivio.tv.ui

import android.view.KeyEvent
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.host.Host
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.R
import com.obrivio.tv.data.PluginRegistry
import com.obrivio.tv.data.Provider
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.govee.GoveePrefs
import com.obrivio.tv.network.ProviderClient
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.govee.GoveeDevicePickerActivity
import com.obrivio.tv.ui.govee.GoveeSettingsActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Waits (up to 10 s) until the app's launch work on IO has stored each plugin's state, which it re-applies on every launch. */
internal fun awaitTheAppsPluginStates() {
    // The default shared preferences, where each plugin's state is kept under its id's prefsKey;
    // the plugin toggle test reads the same store.
    val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    var t = 0
    // Stops once every plugin in PluginRegistry.all has a stored key, or after 200 tries of 50 ms.
    // It returns quietly on timeout and leaves any failure to the caller's assertions. Plain
    // sleeping suffices because the awaited work runs on IO, not on the main looper.
    while (!PluginRegistry.all.all { prefs.contains(it.id.prefsKey) } && t++ < 200) Thread.sleep(50)
}

/** Screen fit, remote buttons, launch on boot, provider logins, plugins, the advanced placeholder and the Govee
 * key and light picker. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class SettingsScreensTest {
    private val host = Host()
    private val prefs get() = AppPreferences.get(RuntimeEnvironment.getApplication())

    /**
     * Two DPAD_LEFT presses from the stored starting percent, then DPAD_CENTER, which saves, must
     * leave 98 in screenFitPercent.
     */
    @Test fun n9_screenFitShrinksTheFrameAndSavesOnOk() {
        host.start(ScreenFitActivity::class.java.name)
        host.step("--key", "DPAD_LEFT")
        host.step("--key", "DPAD_LEFT")
        host.step("--key", "DPAD_CENTER")
        assertEquals(98, prefs.screenFitPercent)
    }

    @Test fun n13_keyLearnAssignsAnActionToThePressedButton() {
        host.start(RemoteButtonSettingsActivity::class.java.name)
        host.step("--click", "btnKeyLearn")
        assertTrue(host.current is KeyLearnActivity)
        // PROG_RED on KeyLearnActivity opens the action list; position 1, the second entry, must
        // be stored as "multiview" for that key code.
        host.step("--key", "PROG_RED")
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val list = dialog.listView
        list.performItemClick(list, 1, list.getItemIdAtPosition(1))
        assertEquals("multiview", prefs.getRemoteButtonAction(KeyEvent.KEYCODE_PROG_RED))
    }

    @Test fun n16_bootOpensTheAppOnlyWhenLaunchOnBootIsOn() {
        val app = RuntimeEnvironment.getApplication()
        val boot = android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED)
        // nextStartedActivity is null when nothing was started, so with launchOnBoot off the
        // receiver must not open the app.
        prefs.launchOnBoot = false
        LaunchOnBootReceiver().onReceive(app, boot)
        assertEquals(null, org.robolectric.Shadows.shadowOf(app).nextStartedActivity)
        prefs.launchOnBoot = true
        LaunchOnBootReceiver().onReceive(app, boot)
        val next = org.robolectric.Shadows.shadowOf(app).nextStartedActivity
        // Infix and binds tighter than !=, so this checks (flags and FLAG_ACTIVITY_NEW_TASK) != 0,
        // the flag a start from a receiver's context needs.
        assertTrue(next != null && next.flags and android.content.Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The boot broadcast reaches the app only when it asks for it; so do the other calls' permissions.
        val asked = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
            .requestedPermissions!!.toSet()
        val needed = listOf("RECEIVE_BOOT_COMPLETED", "ACCESS_NETWORK_STATE", "ACCESS_WIFI_STATE", "CHANGE_WIFI_MULTICAST_STATE",
            "FOREGROUND_SERVICE", "FOREGROUND_SERVICE_DATA_SYNC", "SCHEDULE_EXACT_ALARM", "POST_NOTIFICATIONS", "REQUEST_INSTALL_PACKAGES")
            .map { "android.permission.$it" } + "com.android.providers.tv.permission.WRITE_EPG_DATA"
        // List minus set leaves the permissions the manifest doesn't request; comparing with an
        // empty list makes a failure print exactly those names.
        assertEquals(emptyList<String>(), needed - asked)
    }

    @Test fun n4_wrongLoginIsRefusedTheRightOneIsSavedAndAnM3uProviderIsAdded() {
        // The login and the playlist are checked on IO, the button disabled meanwhile.
        fun settleWhile(busy: () -> Boolean) { var t = 0; while (busy() && t++ < 300) { Thread.sleep(50); host.settle(100) } }
        val panel = PanelServer("127.0.0.1", 0, File("src/test/resources/live")).apply { start(5_000, false) }
        try {
            val base = "http://127.0.0.1:${panel.listeningPort}"
            val a = host.start(CredentialsActivity::class.java.name)!!
            a.findViewById<EditText>(R.id.inputBaseUrl).setText(base)
            a.findViewById<EditText>(R.id.inputUsername).setText("demo")
            a.findViewById<EditText>(R.id.inputPassword).setText("wrong")
            a.findViewById<View>(R.id.btnSaveCredentials).performClick()
            // The save button stays disabled while the login is checked on IO. Waiting until it is
            // enabled again, up to 300 rounds of a 50 ms sleep plus a 100 ms settle, marks the
            // check as done.
            settleWhile { !a.findViewById<View>(R.id.btnSaveCredentials).isEnabled }
            assertTrue(a.findViewById<TextView>(R.id.credStatusText).text.startsWith("✗"))
            assertFalse(a.isFinishing)
            a.findViewById<EditText>(R.id.inputPassword).setText("demo")
            a.findViewById<View>(R.id.btnSaveCredentials).performClick()
            settleWhile { !a.findViewById<View>(R.id.btnSaveCredentials).isEnabled }
            assertTrue(a.isFinishing)
            assertEquals("demo", prefs.password)
            // startsWith instead of equality allows for anything the screen adds after the entered
            // base address.
            assertTrue(prefs.baseUrl.startsWith(base))

            val b = host.start(CredentialsActivity::class.java.name)!!
            // Add provider may first show a dialog without the mode buttons; the next lines
            // confirm it if so, after which the latest dialog is the provider form.
            b.findViewById<View>(R.id.btnAddProvider).performClick()
            (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.takeIf { it.findViewById<View>(R.id.dlgModeM3u) == null }
                ?.getButton(android.app.AlertDialog.BUTTON_POSITIVE)?.performClick()
            host.settle(200)
            val d = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            d.findViewById<View>(R.id.dlgModeM3u).performClick()
            d.findViewById<EditText>(R.id.dlgInputM3uUrl).setText("$base/get.php?username=demo&password=demo&type=m3u_plus")
            d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            settleWhile { !d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isEnabled }
            // singleOrNull is null for zero or several M3U providers; error then throws with the
            // dialog's status text, so a refused playlist reports why.
            val m3u = ProviderRepository.get(b).list().singleOrNull { it.type == Provider.Type.M3U }
                ?: error(d.findViewById<TextView>(R.id.dlgStatusText).text.toString())
            assertTrue(m3u.m3uUrl.endsWith("type=m3u_plus"))
            assertFalse(d.isShowing)
        } finally {
            panel.stop()
        }
    }

    /** A provider's address edited to https, whose TLS fails (the panel speaks plain HTTP), is refused, not logged in over HTTP. */
    @Test fun n4_anHttpsLoginWhoseTlsFailsIsNotSentOverHttp() {
        val panel = PanelServer("127.0.0.1", 0, File("src/test/resources/live")).apply { start(5_000, false) }
        val repo = ProviderRepository.get(RuntimeEnvironment.getApplication())
        val base = "127.0.0.1:${panel.listeningPort}"
        // A second Xtream provider on the same panel over plain http. It is deleted in finally, so
        // the process-wide repository doesn't carry it into later tests. The panel speaks no TLS,
        // so the https check could only succeed by reaching it over http; isFailure asserts it
        // didn't.
        val second = repo.addProvider(Provider(name = "Second", type = Provider.Type.XTREAM, baseUrl = "http://$base", username = "demo", password = "demo"))
        try {
            assertTrue(XtreamClient.validateWithFallback("https://$base", "demo", "demo").isFailure)
        } finally {
            repo.deleteProvider(second.id)
            panel.stop()
        }
    }

    @Test fun n4_anM3uProvidersChannelPlaysItsPlaylistAddress() {
        val panel = PanelServer("127.0.0.1", 0, File("src/test/resources/live")).apply { start(5_000, false) }
        try {
            val base = "http://127.0.0.1:${panel.listeningPort}"
            val client = ProviderClient.forProvider(Provider(name = "List", type = Provider.Type.M3U, m3uUrl = "$base/get.php?username=demo&password=demo&type=m3u_plus"))
            // The channel address built from the playlist must point at the panel's live path,
            // with the playlist's credentials as path segments.
            assertTrue(client.buildLiveUrl(client.fetchLiveChannels().first()).startsWith("$base/live/demo/demo/"))
        } finally {
            panel.stop()
        }
    }

    @Test fun n11_aPluginIsTurnedOffAndOnAgain() {
        awaitTheAppsPluginStates() // which would otherwise undo the click below
        val a = host.start(PluginsActivity::class.java.name)!!
        val rows = a.findViewById<android.widget.LinearLayout>(R.id.pluginsRowContainer)
        // The first registered plugin that is supportedOn this activity; first throws if none is
        // supported here.
        val def = PluginRegistry.all.indices.first { PluginRegistry.all[it].supportedOn(a) }.let { PluginRegistry.all[it] }
        // Row i is taken to be plugin i of PluginRegistry.all; the toggle is looked up anew on
        // each call, so every check reads its current text.
        fun toggle() = rows.getChildAt(PluginRegistry.all.indexOf(def)).findViewById<TextView>(R.id.pluginToggle)
        val was = toggle().text.startsWith("✓")
        toggle().performClick()
        // The stored value, read with the plugin's defaultEnabled as the fallback, must flip with
        // the click just as the label does.
        assertEquals(!was, androidx.preference.PreferenceManager.getDefaultSharedPreferences(a).getBoolean(def.id.prefsKey, def.defaultEnabled))
        assertEquals(!was, toggle().text.startsWith("✓"))
        toggle().performClick()
        assertEquals(was, toggle().text.startsWith("✓"))
        a.findViewById<View>(R.id.pluginsMasterToggle).performClick()
        assertTrue(PluginRegistry.isMasterDisabled(a))
    }

    @Test fun n18_advancedPlaceholderClosesOnBack() {
        val a = host.start(AdvancedSettingsActivity::class.java.name)!!
        a.findViewById<View>(R.id.advancedBackButton).performClick()
        assertTrue(a.isFinishing)
    }

    /** The Govee key and light picker at Govee's own address (developer-api.govee.com, the stand-in of stubs/data/govee.json). */
    @Test fun o1_goveeKeyIsSavedALightPickedAndATestCommandReachesIt() {
        val app = RuntimeEnvironment.getApplication()
        val a = host.start(GoveeSettingsActivity::class.java.name)!!
        a.findViewById<EditText>(R.id.apiKeyInput).setText("govee-run-key")
        a.findViewById<View>(R.id.saveKeyBtn).performClick()
        a.findViewById<View>(R.id.rowEnable).performClick()
        a.findViewById<View>(R.id.chooseDevicesBtn).performClick()
        host.settle(1_500)
        val picker = host.current as GoveeDevicePickerActivity
        val list = picker.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.devicesList)
        var t = 0
        // The device list loads after the picker opens, so this waits up to 40 rounds of 250 ms
        // before the count must be 2.
        while (list.adapter!!.itemCount == 0 && t++ < 40) host.settle(250)
        assertEquals(2, list.adapter!!.itemCount)
        // Clicking the second row stores it as the only selected device at once, before Done is
        // pressed.
        list.getChildAt(1).performClick()
        assertEquals(listOf("AA:BB:CC:DD:EE:02"), GoveePrefs(app).getSelectedDevices().map { it.deviceMac })
        picker.findViewById<View>(R.id.doneBtn).performClick()
        host.settle(300)
        a.findViewById<View>(R.id.testOnBtn).performClick()
        host.settle(1_500)
        // The light's state as the cloud keeps it.
        fun state() = (java.net.URL("https://developer-api.govee.com/v1/devices/state?device=AA:BB:CC:DD:EE:02&model=H6008")
            .openConnection() as java.net.HttpURLConnection).apply { setRequestProperty("Govee-API-Key", "govee-run-key") }
            .inputStream.bufferedReader().readText()
        t = 0
        // Polls the light's state from the same cloud API with the saved key until it reports on,
        // up to 20 rounds of 250 ms; the last body becomes the failure message.
        while (!state().contains("\"turn\":\"on\"") && t++ < 20) host.settle(250)
        assertTrue(state(), state().contains("\"turn\":\"on\""))
    }
}
