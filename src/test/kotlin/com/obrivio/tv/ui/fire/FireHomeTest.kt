/*
 * Exercises the Fire home style under Robolectric: its rows, tab rail, live tab, details page,
 * search and browse, the stored rows used when the panel is gone, and the live quick menu. setUp
 * resets the process-wide caches and the breaker entry for 127.0.0.1. It then starts a panel
 * server on a free port over stubs/data and points the preferences at it, so each test begins
 * signed in with no rows in memory. home() and waitFor() are the shared polling helpers. Because
 * loading happens off the main thread, tests loop over Host.settle until the state they need
 * appears or a bounded number of tries runs out, and only then assert.
 */
package com.obrivio.tv.ui.fire

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.FireHomeActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Fire home and its details page on the panel stand-in serving stubs/data (TMDB: the stand-ins at the fixed names). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class FireHomeTest {
    /**
     * Created in setUp and stopped in tearDown. The p3 test also stops it part way through, so
     * that the home has no panel to reach.
     */
    private lateinit var panel: PanelServer
    private val host = Host()
    /**
     * A getter, so every use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.get(app)

    @Before fun setUp() {
        com.obrivio.tv.network.HostBreaker.onSuccess("127.0.0.1")
        // As on a fresh start, no catalog or rows are in memory yet: both caches are process-wide and keep what an
        // earlier test's panel served (a catalog without its categories shows one "Movies" row instead of the genres).
        com.obrivio.tv.data.VodCacheStore.invalidateHotCache()
        FastRowCache.clearMemCache()
        // Port 0 asks for any free port, which listeningPort then reports for the base URL.
        panel = PanelServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, false) }
        prefs.baseUrl = "http://127.0.0.1:${panel.listeningPort}"
        prefs.username = "demo"
        prefs.password = "demo"
        // The demo account matches the panel data, and homeStyle fire selects the Fire home.
        prefs.homeStyle = "fire"
    }

    @After fun tearDown() = panel.stop()

    /**
     * Starts the Fire home and returns its fragment once the fragment has rows, polling up to 100
     * times with 100 ms of settling each time. On timeout it still returns the fragment, and the
     * caller's assertions then fail.
     */
    private fun home(intent: Intent = Intent()): FireHomeFragment {
        val a = host.start(FireHomeActivity::class.java.name, intent) as FireHomeActivity
        val f = a.supportFragmentManager.findFragmentById(R.id.fireHomeHostContainer) as FireHomeFragment
        var t = 0
        while (f.currentRows.isEmpty() && t < 100) { host.settle(100); t++ }
        return f
    }

    /**
     * Polls check up to 200 times. Each try sleeps 50 ms of real time, which gives background
     * loaders wall-clock time, then settles 100 ms so the main looper runs the results they
     * posted. It returns quietly on timeout and leaves the next assertion to fail.
     */
    private fun waitFor(check: () -> Boolean) {
        var t = 0
        while (!check() && t < 200) { Thread.sleep(50); host.settle(100); t++ }
    }

    @Test fun b4_showsTheMovieRowsWithAHeroAndOpensDetailsOfATile() {
        val f = home()
        val titles = f.currentRows.map { it.title }
        // containsAll accepts other rows besides the panel's two categories.
        assertTrue(titles.toString(), titles.containsAll(listOf("Drama", "Comedy")))
        val hero = f.requireView().findViewById<TextView>(R.id.fireHeroTitle).text.toString()
        // Either movie may be the hero, so both titles are accepted.
        assertTrue(hero, hero in listOf("The Long Road", "Laugh Track"))
        // The TV rail switches the rows to the series of the panel.
        host.step("--click", "fireNavTv")
        // The series load is asynchronous, so the test waits for a series title to appear in any
        // row before asserting.
        waitFor { f.currentRows.any { row -> row.items.any { it.title == "Harbour Lights" } } }
        assertTrue(f.currentRows.flatMap { it.items }.any { it.title == "Harbour Lights" })
        // OK on a tile opens its details: the Fire details page for a movie.
        host.step("--click", "fireNavMovies")
        // Switches back to movies and waits until movie items are in the rows. The extra settle
        // lets the RecyclerViews bind their holders.
        waitFor { f.currentRows.any { row -> row.items.any { it.type == FireContentType.MOVIE } } }
        host.settle(300)
        val rows = f.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.fireRowsRecycler)
        // Outer position 0 is the first row. Its nested fireRowRecycler holds the tiles, and the
        // first tile must open the details of currentRows[0].items[0].
        val tiles = rows.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.fireRowRecycler)
        tiles.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        host.settle(500)
        // The cast fails the test unless the click has made the details activity the current one.
        val details = host.current as FireDetailsActivity
        assertEquals(f.currentRows[0].items[0].title, details.findViewById<TextView>(R.id.fireDetailsTitle).text.toString())
    }

    @Test fun c2_aLiveIntentOpensTheLiveTabWithItsChannels() {
        // extra_return_to_live_guide makes the home open on its live tab.
        val f = home(Intent().putExtra("extra_return_to_live_guide", true))
        val v = f.requireView()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.fireLiveContainer).visibility)
        // The live tab is a child fragment of the home, found by the tag fire_live.
        val live = f.childFragmentManager.findFragmentByTag("fire_live") as FireLiveFragment
        val channels = live.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.fireLiveChannelList)
        waitFor { (channels.adapter?.itemCount ?: 0) > 0 }
        assertTrue((channels.adapter?.itemCount ?: 0) > 0)
        // Back returns from Live to the rows.
        assertTrue(f.handleBackToHomeFromLive())
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.fireHomeContent).visibility)
    }

    @Test fun e4_detailsShowTheTitleAndCastAndAddItToFavourites() {
        // A non-empty TMDB read token is set so the details page requests the cast.
        prefs.tmdbReadToken = "stub-read-token"
        // The item is built directly, so this test does not depend on the home's rows.
        val item = FireContentItem(id = "1001", title = "The Long Road", type = FireContentType.MOVIE, year = "2024", overview = "Two brothers cross the country.")
        val a = host.start(FireHomeActivity::class.java.name) as FireHomeActivity
        FirePlaybackController().openDetails(a, item)
        host.settle(500)
        val details = host.current as FireDetailsActivity
        assertEquals("The Long Road", details.findViewById<TextView>(R.id.fireDetailsTitle).text.toString())
        // The cast tab comes from TMDB (api.themoviedb.org, the stand-in's stubs/data/tmdb.json).
        waitFor { details.moreAdapter.items.isNotEmpty() }
        // The cast names must come from the TMDB data in exactly this order.
        assertEquals(listOf("Ann Stub", "Bob Stub"), details.moreAdapter.items.map { it.title })
        details.findViewById<View>(R.id.btnFireDetailsFavorite).performClick()
        host.settle(200)
        // The favourite is checked in the preferences rather than on screen.
        assertTrue(prefs.isMovieFavorite("1001"))
    }

    /**
     * The title and the overview must both reach the details page unchanged.
     */
    @Test fun e4_detailsKeepATitleStartingLikeATagAndAnOverviewWithIdeas() {
        val item = FireContentItem(id = "1003", title = "Paris Express", type = FireContentType.MOVIE, overview = "Ideas and identity collide.")
        val a = host.start(FireHomeActivity::class.java.name) as FireHomeActivity
        FirePlaybackController().openDetails(a, item)
        host.settle(500)
        val details = host.current as FireDetailsActivity
        assertEquals("Paris Express", details.findViewById<TextView>(R.id.fireDetailsTitle).text.toString())
        assertEquals("Ideas and identity collide.", details.findViewById<TextView>(R.id.fireDetailsOverview).text.toString())
    }

    @Test fun b4_moviesGetRowsWhenThePanelHasNoSeries() {
        val dir = java.nio.file.Files.createTempDirectory("panel").toFile()
        // Copies panel.json into a temp directory with an empty series array, so this second
        // server serves the same movies but no series.
        File(dir, "panel.json").writeText(org.json.JSONObject(File("stubs/data/panel.json").readText()).put("series", org.json.JSONArray()).toString())
        val noSeries = PanelServer("127.0.0.1", 0, dir).apply { start(5_000, false) }
        try {
            prefs.baseUrl = "http://127.0.0.1:${noSeries.listeningPort}"
            // Calls buildHomeState directly and blocks on it, without any UI.
            val state = kotlinx.coroutines.runBlocking { FireProviderRepository(app).buildHomeState(FireBrowseMode.MOVIES) }
            assertTrue(state.rows.toString(), state.rows.flatMap { it.items }.any { it.title == "The Long Road" })
        } finally {
            noSeries.stop()
        }
    }

    @Test fun p3_rowsRefreshedAtStartShowEvenWhenThePanelIsGone() {
        // Clears the memory cache so the load below must come from what refreshFastRows stored.
        FastRowCache.clearMemCache()
        kotlinx.coroutines.runBlocking { refreshFastRows(app) }
        assertTrue(FastRowCache.load(app, FireBrowseMode.MOVIES).orEmpty().any { it.title == "Drama" })
        // From here on every panel request fails, so the home can only get Drama from the stored
        // rows.
        panel.stop()
        val f = home()
        waitFor { f.currentRows.any { it.title == "Drama" } }
        assertTrue(f.currentRows.map { it.title }.toString(), f.currentRows.any { it.title == "Drama" })
    }

    @Test fun g3_searchFindsATitleThatExistsAndNothingForOneThatDoesNot() {
        val f = home()
        // A search catalog is built once per session: as a viewer would, search after the start's refresh has stored the catalog.
        waitFor { com.obrivio.tv.data.VodCacheStore(app).load("movies") != null }
        host.step("--click", "fireNavSearch")
        val v = f.requireView()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.fireSearchOverlay).visibility)
        // Typed into the focused view (the input); Robolectric's activity.currentFocus stays null here, so not host.step.
        (f.requireActivity().window.decorView.findFocus() as TextView).append("long road")
        val results = v.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.fireSearchResults)
        waitFor { results.adapter!!.itemCount > 0 }
        // Only The Long Road has both tokens, and the empty label stays hidden while there are
        // results.
        assertEquals(1, results.adapter!!.itemCount)
        assertEquals(View.GONE, v.findViewById<View>(R.id.fireSearchEmpty).visibility)
        // Replacing the text runs the search again. With no match the list empties and
        // fireSearchEmpty shows.
        v.findViewById<TextView>(R.id.fireSearchInput).text = "no such film"
        waitFor { v.findViewById<View>(R.id.fireSearchEmpty).visibility == View.VISIBLE }
        assertEquals(0, results.adapter!!.itemCount)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.fireSearchEmpty).visibility)
        // Browse lists a category's titles and searches within the mode.
        host.step("--click", "fireNavBrowse")
        val browse = v.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.fireBrowseResults)
        waitFor { (browse.adapter?.itemCount ?: 0) > 0 }
        // Browse starts with two titles, and the word laugh narrows them to one.
        assertEquals(2, browse.adapter!!.itemCount)
        v.findViewById<TextView>(R.id.fireBrowseSearchInput).text = "laugh"
        waitFor { browse.adapter!!.itemCount < 2 }
        assertEquals(1, browse.adapter!!.itemCount)
    }

    /** Opens the Fire live guide and holds OK on its channel list; returns the activity. */
    private fun holdOkOnTheChannelList(): androidx.fragment.app.FragmentActivity {
        val f = home(Intent().putExtra("extra_return_to_live_guide", true))
        val live = f.childFragmentManager.findFragmentByTag("fire_live") as FireLiveFragment
        val channels = live.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.fireLiveChannelList)
        waitFor { (channels.adapter?.itemCount ?: 0) > 0 }
        // The list itself holds focus (as it does before a row takes it) and OK is held down.
        channels.descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
        channels.isFocusable = true
        channels.requestFocus()
        // Only ACTION_DOWN is sent and no ACTION_UP, so OK stays held. The 700 ms settle lets the
        // hold last until the quick menu opens.
        channels.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER))
        host.settle(700)
        return f.requireActivity()
    }

    @Test fun c4_holdingOkOnTheChannelListOpensTheQuickMenuAndItsMultiview() {
        val activity = holdOkOnTheChannelList()
        // The quick menu is a fragment on the activity's own fragment manager, under the tag
        // live_quick_menu.
        val menu = activity.supportFragmentManager.findFragmentByTag("live_quick_menu")
        assertTrue(menu is com.obrivio.tv.ui.multiview.LiveQuickMenuFragment)
        menu!!.requireView().findViewById<View>(R.id.qmBtnMultiview).performClick()
        // Pressing Multiview must turn the preference on and start MultiviewActivity.
        assertTrue(prefs.multiviewEnabled)
        assertEquals("com.obrivio.tv.ui.multiview.MultiviewActivity", shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test fun c4_backOnAQuickMenuButtonClosesTheMenu() {
        val activity = holdOkOnTheChannelList()
        val menu = activity.supportFragmentManager.findFragmentByTag("live_quick_menu")!!
        // The Multiview button holds focus, so the BACK below arrives while a menu button is
        // focused.
        assertTrue(menu.requireView().findViewById<View>(R.id.qmBtnMultiview).isFocused)
        host.step("--key", "BACK")
        host.settle(500)
        // A null lookup means the fragment was removed.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("live_quick_menu"))
    }
}
