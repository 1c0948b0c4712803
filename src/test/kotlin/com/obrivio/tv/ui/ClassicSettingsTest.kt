/*
 * Robolectric tests that open a nested settings screen and write the home style, and that run the
 * DoH probe and render its failure row.
 */
package com.obrivio.tv.ui

import android.view.KeyEvent
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ConnectivityDiagnostic
import com.obrivio.tv.host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Classic settings and the network diagnostic's DoH probe. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class ClassicSettingsTest {
    private val host = Host()
    private val prefs get() = AppPreferences.get(RuntimeEnvironment.getApplication())

    /**
     * Looked up afresh on each call, since opening a nested screen puts a new fragment in the
     * content frame.
     */
    private fun fragment(a: SettingsActivity) = a.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment

    @Test fun n2_settingsOpenANestedScreenAndWriteTheAppsPreference() {
        val a = host.start(SettingsActivity::class.java.name) as SettingsActivity
        val root = fragment(a)
        val home = root.findPreference<androidx.preference.PreferenceScreen>("settings_screen_home")!!
        a.onPreferenceStartScreen(root, home)
        host.settle(300)
        val nested = fragment(a)
        val style = nested.findPreference<androidx.preference.ListPreference>("pref_home_style")!!
        assertEquals("tvbox", style.value)
        // Setting value alone does not run the change listener, so it is called first, as a user's
        // pick would.
        style.callChangeListener("premium")
        style.value = "premium"
        assertTrue(prefs.isPremiumHome)
    }

    @Test fun m6_dohProbeFailsWhenTheResolverDoesNotAnswer() {
        val a = host.start(SettingsActivity::class.java.name) as SettingsActivity
        val step = runBlocking { fragment(a).probeDoH() }
        assertEquals(ConnectivityDiagnostic.Status.FAIL, step.status)
        // A failed step renders as a TextView starting with a cross and two spaces before its
        // label.
        assertTrue(fragment(a).buildDiagRow(a, 1f, "DoH", step).let { (it as android.widget.TextView).text.startsWith("✗  DoH") })
    }
}
