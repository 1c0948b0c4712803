/*
 * Exercises the settings hub and the redeem-code screen under Robolectric. The covered paths are
 * the subscription details from a local panel server that serves src/test/resources/live, toggles
 * that write through to AppPreferences, the parental PIN dialogs, developer mode, the
 * who's-watching choice, What's New and dropping the guide cache. Views are found by id or by
 * walking the window's view tree, and dialogs are reached through ShadowDialog's latest dialog.
 * Only the first test starts a panel server; the others act on local state, and the redeem test
 * runs with no server started.
 */
package com.obrivio.tv.ui.tvbox

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.ThemeManager
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.host.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The settings hub on the panel stand-in, and redeeming a code. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class SettingsHubTest {
    private val host = Host()
    /**
     * Both getters look the application up on every read, so each use sees the instance of the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.get(app)

    /**
     * Walks the view tree depth-first from the decor view and collects every focusable TextView in
     * tree order, so first { } later picks the earliest such row on screen.
     */
    private fun rows(a: android.app.Activity): List<TextView> {
        val out = mutableListOf<TextView>()
        fun walk(v: View) {
            if (v is TextView && v.isFocusable) out += v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return out
    }

    @Test fun n1_n5_hubShowsTheSubscriptionFromThePanelAndTogglesASetting() {
        val panel = PanelServer("127.0.0.1", 0, File("src/test/resources/live")).apply { start(5_000, false) }
        try {
            prefs.baseUrl = "http://127.0.0.1:${panel.listeningPort}"
            prefs.username = "demo"
            prefs.password = "demo"
            val a = host.start(AccountInfoActivity::class.java.name)!!
            // A fixed 2 s settle gives the panel request time to answer before the subscription
            // rows are read.
            host.settle(2_000)
            assertEquals("Registered Since", a.findViewById<TextView>(R.id.accountSubStatusLabel).text.toString())
            assertTrue(a.findViewById<TextView>(R.id.accountSubExpiry).text.startsWith("Exp: "))
            assertEquals("0 / 2 active", a.findViewById<TextView>(R.id.accountSubConnections).text.toString())

            a.findViewById<View>(R.id.accountNavPlayback).performClick()
            host.settle(300)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.accountSectionPlayback).visibility)
            val zap = a.findViewById<TextView>(R.id.accountZapInvertBtn)
            // The value is read first, so the toggle is checked as a flip whatever was stored
            // before.
            val before = prefs.invertChannelZap
            zap.performClick()
            assertEquals(!before, prefs.invertChannelZap)
        } finally {
            panel.stop()
        }
    }

    @Test fun j5_redeemIsRefusedWhileTheLicenceServerCannotBeReached() {
        val a = host.start(RedeemCodeActivity::class.java.name)!!
        // Builds the tree level by level: each step maps the previous level's views to their
        // children, and ifEmpty { null } ends the sequence at the first level with no children.
        // flatten then yields views breadth-first, so first() is the shallowest EditText.
        val input = generateSequence(listOf(a.window.decorView)) { l ->
            l.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<EditText>().first()
        input.setText("GIFT-1234")
        // first throws if no focusable row reads exactly "Redeem".
        rows(a).first { it.text == "Redeem" }.performClick()
        host.settle(3_000)
        // Adds every TextView in the window to the focusable rows; the list may repeat entries,
        // which is harmless because it is only used with any and contains.
        val shown = rows(a).map { it.text.toString() } + generateSequence(listOf(a.window.decorView)) { l ->
            l.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<TextView>().map { it.text.toString() }
        assertFalse(shown.any { it.startsWith("✓") })
        // No "Checking…" text may remain either, so the redeem attempt must have finished, not
        // merely failed to show a result yet.
        assertFalse(shown.contains("Checking…"))
    }

    /**
     * Types the digits into the first EditText of the newest dialog and presses its positive
     * button. The cast fails if that dialog is not an androidx AlertDialog.
     */
    private fun pin(digits: String) {
        val d = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        generateSequence(listOf(d.window!!.decorView)) { l ->
            l.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<EditText>().first().setText(digits)
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        host.settle(200)
    }

    @Test fun n7_parentalPinIsSetThenAWrongPinChangesNothing() {
        val a = host.start(AccountInfoActivity::class.java.name)!!
        val pinBtn = a.findViewById<TextView>(R.id.accountParentalPinBtn)
        // Two matching entries are needed before the asserts below expect the PIN to be stored and
        // the lock turned on.
        pinBtn.performClick(); pin("1234"); pin("1234")
        assertEquals("1234", prefs.parentalPin)
        assertTrue(prefs.parentalLockEnabled)
        assertEquals("Change Parental PIN", pinBtn.text.toString())
        // One wrong entry in the change flow is expected to close the dialog without storing
        // anything; the PIN checks below prove that 1234 still holds.
        pinBtn.performClick(); pin("0000")
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
        assertTrue(prefs.verifyParentalPin("1234"))
        assertFalse(prefs.verifyParentalPin("0000"))
    }

    @Test fun n10_n18_developerModeRevealsTheLayoutTuner() {
        // A TV started before: the first start's one-time reset of developer mode (on IO) is behind it.
        app.getSharedPreferences("hudson_tv_prefs", 0).edit().putBoolean("pref_dev_mode_reset_v10_2_7", true).commit()
        val a = host.start(AccountInfoActivity::class.java.name)!!
        val tuner = a.findViewById<TextView>(R.id.accountLayoutTunerBtn)
        assertEquals(View.GONE, tuner.visibility)
        a.findViewById<View>(R.id.accountDeveloperModeBtn).performClick()
        assertTrue(prefs.developerMode)
        assertEquals(View.VISIBLE, tuner.visibility)
        tuner.performClick()
        assertTrue(prefs.layoutTunerEnabled)
        assertEquals("Layout Tuner (dev): On", tuner.text.toString())
    }

    @Test fun n14_whosWatchingSettingsTurnThePickerOffAtLaunch() {
        val a = host.start(AccountInfoActivity::class.java.name)!!
        assertTrue(prefs.showWhosWatchingOnLaunch)
        a.findViewById<View>(R.id.accountWhosWatchingBtn).performClick()
        val d = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Position 1 is the second item of the dialog's list, and choosing it is expected to turn
        // the picker off at launch.
        d.listView.performItemClick(d.listView, 1, 1)
        assertFalse(prefs.showWhosWatchingOnLaunch)
    }

    /** What's New shows this version's highlights. */
    @Test fun b11_whatsNewShowsThisVersionsHighlights() {
        val a = host.start(AccountInfoActivity::class.java.name)!!
        a.findViewById<View>(R.id.accountNavWhatsNew).performClick()
        host.settle(500)
        val d = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertTrue(d != null && d.isShowing)
        // host.tree renders the dialog's views as text, and the version string must appear
        // somewhere in it.
        assertTrue(host.tree(d.window!!.decorView, "").contains("v11.1.8"))
    }

    @Test fun n17_refreshEpgDropsTheGuideCache() {
        // Seeds the cache with one category and one channel, so get() would return data unless the
        // refresh drops it.
        GuideCacheStore(app).put(listOf(XtreamCategory("1", "News")), listOf(XtreamChannel(id = "1", name = "One", streamId = "1", categoryId = "1")))
        val a = host.start(AccountInfoActivity::class.java.name)!!
        a.findViewById<View>(R.id.accountRefreshEpgBtn).performClick()
        host.settle(300)
        assertEquals(null, GuideCacheStore(app).get())
    }
}
