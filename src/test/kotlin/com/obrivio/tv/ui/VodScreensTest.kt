/*
 * Drives the movie library, movie details and series details screens under Robolectric against a
 * local panel server that is started before each test and stopped after it. Each test starts an
 * activity through Host with the extras that activity reads. It lets Host.settle run the loading
 * for up to three seconds, then checks the loaded lists or follows a click to the next activity
 * the shadow recorded. The favourites test instead polls the files that a local object store
 * receives.
 */
package com.obrivio.tv.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.obrivio.tv.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The library screens against the panel stand-in: browse the library, a movie's details, a series' seasons and episodes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class VodScreensTest {
    /**
     * Set in setUp before every test and stopped in tearDown, so no panel outlives its test.
     */
    private lateinit var panel: com.obrivio.stubs.PanelServer

    @Before
    fun setUp() {
        panel = PlayerRig.startPanel()
    }

    @After
    fun tearDown() {
        panel.stop()
    }

    /**
     * Collects the text of every TextView under a view, depth first in child order. A view that is
     * neither a group nor a TextView adds nothing, and an empty group gives an empty list.
     */
    private fun texts(v: View): List<String> =
        if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun movieLibraryListsCategoriesAndOpensDetails() {
        val host = Host()
        // vod_mode selects the movies side of the library.
        val activity = host.start(VodLibraryActivity::class.java.name, Intent().putExtra("vod_mode", "movies")) as VodLibraryActivity
        host.settle(3_000)
        assertEquals(listOf("Drama", "Comedy"), activity.categories.map { it.name })
        assertEquals(listOf("The Long Road"), activity.itemAdapter.currentList.map { it.name })
        // Clicking the first grid tile must start the details activity for that tile's id.
        // findViewHolderForAdapterPosition gives null if the grid has not laid out that position,
        // and the !! then fails the test.
        activity.binding.itemsGrid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(VodDetailsActivity::class.java.name, next.component?.className)
        assertEquals("1001", next.getStringExtra("vod_id"))
    }

    @Test
    fun movieDetailsShowsThePanelPlotAndPlays() {
        val host = Host()
        val intent = Intent().putExtra("vod_mode", "movies").putExtra("vod_id", "1001").putExtra("vod_name", "The Long Road")
        val activity = host.start(VodDetailsActivity::class.java.name, intent) as VodDetailsActivity
        host.settle(3_000)
        assertTrue(activity.binding.detailsBody.text.toString(), activity.binding.detailsBody.text.contains("Two brothers"))
        activity.binding.btnPlay.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("com.obrivio.tv.ui.PlayerActivity", next.component?.className)
        // Only the tail of the URL is checked, so the assertion does not depend on the panel's
        // address.
        assertTrue(next.getStringExtra("extra_stream_url")!!.endsWith("/movie/demo/demo/1001.mp4"))
    }

    /** A movie's ★ Favorite and ✓ Watch later reach the object store (the VOD favourites and the profile backup) within their push delays. */
    @Test
    fun movieFavoriteAndWatchLaterReachTheObjectStore() {
        PlayerRig.withObjectStore { store ->
            val host = Host()
            val intent = Intent().putExtra("vod_mode", "movies").putExtra("vod_id", "1001").putExtra("vod_name", "The Long Road")
            val activity = host.start(VodDetailsActivity::class.java.name, intent) as VodDetailsActivity
            activity.binding.btnFavorite.performClick()
            activity.binding.btnWatchLater.performClick()
            // Polls the object store's directory tree up to 150 times, 100 ms apart (about 15 s),
            // for a file with that name whose JSON passes the check. A file that is not valid JSON
            // makes JSONObject throw, which fails the test.
            fun pushed(name: String, has: (org.json.JSONObject) -> Boolean): Boolean {
                repeat(150) {
                    if (store.dir.walk().any { it.name == name && has(org.json.JSONObject(it.readText())) }) return true
                    Thread.sleep(100)
                }
                return false
            }
            // The favourites file must list 1001 first in its movies array.
            assertTrue(pushed("vod_favorites.json") { it.getJSONArray("movies").getJSONObject(0).getString("id") == "1001" })
            // Passes if any profile's movieWatchLater array is exactly ["1001"]. The check
            // compares the array's whole JSON text, so an extra id or a different order fails it.
            assertTrue(pushed("profile-backup.json") { p ->
                (0 until p.getJSONArray("profiles").length()).any { p.getJSONArray("profiles").getJSONObject(it).getJSONArray("movieWatchLater").toString() == "[\"1001\"]" } })
        }
    }

    @Test
    fun seriesDetailsListsSeasonsAndEpisodes() {
        val host = Host()
        val intent = Intent().putExtra("extra_series_id", "5001").putExtra("extra_series_name", "Harbour Lights")
        val activity = host.start(SeriesDetailsActivity::class.java.name, intent) as SeriesDetailsActivity
        host.settle(3_000)
        // The series is expected to have two seasons. Episode titles are looked for by text
        // anywhere under the list.
        assertEquals(2, activity.seasons.size)
        val episodes = texts(activity.binding.episodesList)
        assertTrue(episodes.toString(), episodes.any { it.contains("Arrival") })
    }
}
