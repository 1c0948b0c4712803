/*
 * Starts three screens that settings opens: manage channels, appearance and the token settings
 * screen. Each one runs on local state only, and the tests check what it writes to AppPreferences,
 * ThemeManager and a shared-preferences cache. Manage channels reads its categories from a
 * GuideCacheStore seeded before the start, and its rows are found by walking the window for
 * focusable TextViews. The token dialog's input is found by a breadth-first walk of the dialog's
 * decor view. The token test ends with real requests and polls toasts until the expected text
 * shows.
 */
package com.obrivio.tv.ui.tvbox

import android.view.View
import android.widget.TextView
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.ThemeManager
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Screens the settings hub opens: manage channels, appearance and the TMDB token. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class SettingsScreensTvBoxTest {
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

    @Test fun n6_manageChannelsHidesACategory() {
        // Two categories are seeded with one channel, and only in category 1, so the News row is
        // expected to show a count of (1).
        GuideCacheStore(app).put(
            listOf(XtreamCategory("1", "US| News"), XtreamCategory("2", "US| Sports")),
            listOf(XtreamChannel(id = "101", name = "US| CNN", streamId = "101", categoryId = "1")),
        )
        val a = host.start(ManageChannelsActivity::class.java.name)!!
        host.settle(500)
        val news = rows(a).first { it.text.contains("US| News") }
        // ☑ marks a shown category, and the trailing "(1)" is its channel count.
        assertTrue(news.text.startsWith("☑") && news.text.endsWith("(1)"))
        // Each click flips the category: the first adds its id to the hidden set and changes the
        // mark to ☐, and the second removes the id again.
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
        // After the pick, HudsonBrand.GOLD is expected to equal the Sky accent's color, so it
        // follows the chosen accent.
        assertEquals(ThemeManager.Accent.SKY.color, com.obrivio.tv.ui.HudsonBrand.GOLD)
    }

    @Test fun n12_tmdbTokenIsSavedClearsTheCacheAndIsTested() {
        // A key is put into the cache beforehand so the test can prove that saving a token empties
        // it.
        app.getSharedPreferences("hudson_tmdb_cache", android.content.Context.MODE_PRIVATE).edit().putString("k", "v").commit()
        val a = host.start(TmdbSettingsActivity::class.java.name)!!
        assertEquals("Not configured", a.findViewById<TextView>(com.obrivio.tv.R.id.tmdbTokenStatus).text.toString())
        a.findViewById<View>(com.obrivio.tv.R.id.tmdbEditTokenBtn).performClick()
        val d = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
        val input = generateSequence(listOf(d.window!!.decorView)) { l ->
            l.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<android.widget.EditText>().first()
        // The surrounding spaces are expected to be trimmed before the token is stored.
        input.setText("  stub-read-token-0123456789  ")
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        host.settle(200)
        assertEquals("stub-read-token-0123456789", prefs.tmdbReadToken)
        assertEquals("Token configured", a.findViewById<TextView>(com.obrivio.tv.R.id.tmdbTokenStatus).text.toString())
        // The preview keeps the first 8 and the last 8 characters of the 26-character token,
        // "stub-rea" and "23456789", joined by an ellipsis.
        assertEquals("stub-rea…23456789", a.findViewById<TextView>(com.obrivio.tv.R.id.tmdbTokenPreview).text.toString())
        assertFalse(app.getSharedPreferences("hudson_tmdb_cache", android.content.Context.MODE_PRIVATE).contains("k"))
        // The test request goes to TMDB's own address (TmdbSettingsActivity.kt:128), where the stand-in knows only stub-read-token.
        a.findViewById<View>(com.obrivio.tv.R.id.tmdbTestTokenBtn).performClick()
        host.settle(2_000)
        assertEquals("Token test failed — check the token and try again", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // The token is changed straight in AppPreferences, with no dialog, before the second test
        // request.
        prefs.tmdbReadToken = "stub-read-token"
        a.findViewById<View>(com.obrivio.tv.R.id.tmdbTestTokenBtn).performClick()
        var t = 0
        // Polls up to 40 times with 500 ms settles, about 20 s, for the success toast.
        while (org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != "Token is valid ✓" && t++ < 40) host.settle(500)
        assertEquals("Token is valid ✓", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }
}
