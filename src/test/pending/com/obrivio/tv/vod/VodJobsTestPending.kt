package com.obrivio.tv.vod

// Waits here, out of the test build: after Refresh provider data the provider's Movies tab stays empty (E16).

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.obrivio.stubs.PanelServer
import com.obrivio.stubs.TmdbServer
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.Provider
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.DiscoverGenresActivity
import com.obrivio.tv.ui.NextEpisodesActivity
import com.obrivio.tv.ui.PlayerRig
import com.obrivio.tv.ui.ProviderContentActivity
import com.obrivio.tv.ui.PseudoTvActivity
import com.obrivio.tv.ui.SearchActivity
import com.obrivio.tv.ui.SeriesDetailsActivity
import com.obrivio.tv.ui.SeriesNewStore
import com.obrivio.tv.ui.TmdbMatchPickerActivity
import com.obrivio.tv.ui.TrailerModeActivity
import com.obrivio.tv.ui.VodDetailsActivity
import com.obrivio.tv.ui.VodLibraryActivity
import com.obrivio.tv.ui.tvbox.VodManagerActivity
import com.obrivio.tv.ui.tvbox.visibleCategories
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The jobs of issue 16 on the panel and TMDB stand-ins: search (G1), actor search and the actor
 * overlay (E13), series details with TMDB (E3), Up Next (E9), Trailer Mode (E11), genres (E14),
 * the VOD manager (E15) and PseudoTV (E17).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class VodJobsTestPending {
    private lateinit var panel: PanelServer
    private lateinit var tmdb: TmdbServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        panel = PlayerRig.startPanel()
        tmdb = TmdbServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, false) }
        System.setProperty("hudson.tmdb.base", "http://127.0.0.1:${tmdb.listeningPort}/3")
        System.setProperty("hudson.tmdb.image_base", "http://127.0.0.1:${tmdb.listeningPort}/t/p/")
        AppPreferences.get(app).tmdbReadToken = "stub-read-token"
    }

    @After
    fun tearDown() {
        panel.stop()
        tmdb.stop()
        System.clearProperty("hudson.tmdb.base")
        System.clearProperty("hudson.tmdb.image_base")
    }

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    private fun screen(host: Host): List<String> = texts(host.current!!.window.decorView)

    /** Browsing the movie library leaves the catalog in the cache that search and the actor lookups read. */
    private fun browseMovies(host: Host) {
        host.start(VodLibraryActivity::class.java.name, Intent().putExtra("vod_mode", "movies"))
        host.settle(3_000)
    }

    @Test
    fun providerContentListsTheProvidersMoviesAfterARefresh() {
        val host = Host()
        val p = host.start(ProviderContentActivity::class.java.name, Intent()
            .putExtra(ProviderContentActivity.EXTRA_PROVIDER_ID, Provider.PRIMARY_ID)
            .putExtra(ProviderContentActivity.EXTRA_PROVIDER_NAME, "Demo")) as ProviderContentActivity
        host.settle(1_000)
        findText(p.window.decorView) { it.contains("Refresh provider data") }!!.performClick()
        waitFor(host) { screen(host).none { it.startsWith("Refreshing") } }
        findText(p.window.decorView) { it == "Movies" }!!.performClick()
        waitFor(host) { screen(host).any { it.contains("The Long Road") } }
        assertTrue(screen(host).toString(), screen(host).any { it.contains("The Long Road") })
    }

    /** Runs the app until [check] holds (at most ~30 s of app time): the app paces its panel calls in real time. */
    private fun waitFor(host: Host, check: () -> Boolean) {
        var t = 0
        while (!check() && t < 300) { host.settle(100); t++ }
    }

    private fun findText(v: View, match: (String) -> Boolean): View? = when {
        v is TextView && match(v.text.toString()) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), match) }
        else -> null
    }

    private fun View.findEditText(): EditText? = when (this) {
        is EditText -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findEditText() }
        else -> null
    }

    private fun VodManagerActivity.visibleCategoriesForTest(): List<String> = visibleCategories().map { it.name }
}
