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

/** The settings hub (N1, N5) and the screens it opens (N6, N8, J5) on the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class SettingsHubTest {
    private val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.get(app)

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
            host.settle(2_000)
            assertEquals("Registered Since", a.findViewById<TextView>(R.id.accountSubStatusLabel).text.toString())
            assertTrue(a.findViewById<TextView>(R.id.accountSubExpiry).text.startsWith("Exp: "))
            assertEquals("0 / 2 active", a.findViewById<TextView>(R.id.accountSubConnections).text.toString())

            a.findViewById<View>(R.id.accountNavPlayback).performClick()
            host.settle(300)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.accountSectionPlayback).visibility)
            val zap = a.findViewById<TextView>(R.id.accountZapInvertBtn)
            val before = prefs.invertChannelZap
            zap.performClick()
            assertEquals(!before, prefs.invertChannelZap)
        } finally {
            panel.stop()
        }
    }

    @Test fun n6_manageChannelsHidesACategory() {
        GuideCacheStore(app).put(
            listOf(XtreamCategory("1", "US| News"), XtreamCategory("2", "US| Sports")),
            listOf(XtreamChannel(id = "101", name = "US| CNN", streamId = "101", categoryId = "1")),
        )
        val a = host.start(ManageChannelsActivity::class.java.name)!!
        host.settle(500)
        val news = rows(a).first { it.text.contains("US| News") }
        assertTrue(news.text.startsWith("☑") && news.text.endsWith("(1)"))
        news.performClick()
        assertTrue("1" in prefs.hiddenLiveCategoryIds)
        assertTrue(news.text.startsWith("☐"))
        news.performClick()
        assertFalse("1" in prefs.hiddenLiveCategoryIds)
    }

    @Test fun n8_appearancePicksAnAccent() {
        val a = host.start(AppearanceActivity::class.java.name)!!
        rows(a).first { it.text.endsWith("Sky") }.performClick()
        assertEquals(ThemeManager.Accent.SKY, ThemeManager.selectedPreset(a))
        assertEquals(ThemeManager.Accent.SKY.color, com.obrivio.tv.ui.HudsonBrand.GOLD)
    }

    @Test fun j5_redeemIsRefusedWhileTheLicenceServerCannotBeReached() {
        val a = host.start(RedeemCodeActivity::class.java.name)!!
        val input = generateSequence(listOf(a.window.decorView)) { l ->
            l.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<EditText>().first()
        input.setText("GIFT-1234")
        rows(a).first { it.text == "Redeem" }.performClick()
        host.settle(3_000)
        val shown = rows(a).map { it.text.toString() } + generateSequence(listOf(a.window.decorView)) { l ->
            l.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<TextView>().map { it.text.toString() }
        assertFalse(shown.any { it.startsWith("✓") })
        assertFalse(shown.contains("Checking…"))
    }
}
