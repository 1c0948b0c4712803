package com.obrivio.tv.ui

import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.LiveLanguageFilter
import com.obrivio.tv.host.Host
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Live TV on the panel stand-in serving src/test/resources/live/panel.json. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class LiveTvActivityTest {
    private lateinit var panel: PanelServer
    private val host = Host()
    private val prefs get() = AppPreferences.get(RuntimeEnvironment.getApplication())

    @Before fun setUp() {
        panel = PanelServer("127.0.0.1", 0, File("src/test/resources/live")).apply { start(5_000, false) }
        prefs.baseUrl = "http://127.0.0.1:${panel.listeningPort}"
        prefs.username = "demo"
        prefs.password = "demo"
    }

    /** The shared live player outlives the test; released while its playback thread still runs (the next
     *  test's Robolectric clock would never time its release out). */
    @After fun tearDown() {
        LivePlaybackManager.release()
        panel.stop()
    }

    private fun live(intent: Intent = Intent()): LiveTvActivity {
        val a = host.start(LiveTvActivity::class.java.name, intent) as LiveTvActivity
        var t = 0
        while (a.channels.isEmpty() && t < 400) { host.settle(100); t++ }
        return a
    }

    private fun categoryNames(a: LiveTvActivity): List<String> {
        val rv = a.binding.categoryList
        return (rv.adapter as CategoryAdapter).currentList.map { it.name }
    }

    @Test fun extrasOfTheStartersTuneTheChannel() {
        val a = live(Intent().putExtra("extra_channel_id", "203").putExtra("extra_category_id", "2"))
        assertEquals("203", a.selectedChannel?.id?.substringAfterLast("::"))
        val wp = live(Intent().putExtra("wp_join", true).putExtra("wp_join_channel_id", "102"))
        assertEquals("102", wp.selectedChannel?.id?.substringAfterLast("::"))
    }

    @Test fun searchFindsAChannelThatExistsAndNothingForOneThatDoesNot() {
        val a = live()
        a.openSearch()
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialog.findViewById<TextView>(com.obrivio.tv.R.id.liveSearchInput)
        val results = dialog.findViewById<RecyclerView>(com.obrivio.tv.R.id.liveSearchResults)
        input.setText("golf")
        host.settle(200)
        assertEquals(listOf("US| Golf Live"), (results.adapter as LiveTvActivity.LiveSearchResultAdapter).items.map { it.name })
        input.setText("no such channel")
        host.settle(200)
        assertEquals(0, results.adapter!!.itemCount)
    }

    @Test fun hiddenAdultAndForeignAreLeftOutUntilAllowed() {
        var a = live()
        assertFalse(a.channels.any { it.name.contains("XXX") })
        assertFalse(categoryNames(a).contains("FR| Cinéma"))
        prefs.setLiveCategoryHidden("2", true)
        LiveLanguageFilter.setEnabled(RuntimeEnvironment.getApplication(), "French", true)
        a.applyFilters()
        host.settle(300)
        assertEquals(listOf("Favorites", "US| News", "FR| Cinéma"), categoryNames(a))
    }

    @Test fun demoModeShowsGenericNamesAndStillHidesAdultAndForeign() {
        prefs.demoMode = true
        val a = live()
        assertFalse(categoryNames(a).any { it.startsWith("US|") })
        assertFalse(a.channels.any { it.name.startsWith("US|") })
        // The filters test the panel's own names: the foreign group and the adult channel stay out.
        assertEquals(3, categoryNames(a).size)
        assertFalse(a.channels.any { it.originalName.contains("XXX") })
    }

    @Test fun guideKeyOpensTheOverlayOrComingSoon() {
        val a = live(Intent().putExtra("extra_channel_id", "102"))
        host.settle(1_000)
        host.step("--key", "GUIDE")
        assertTrue(a.supportFragmentManager.fragments.any { it is GuideOverlayFragment })
        // The overlay names the playing channel and lists its programmes.
        assertEquals("US| News Two", a.findViewById<TextView>(com.obrivio.tv.R.id.guideTitleNow).text.toString())
        val programmes = a.findViewById<RecyclerView>(com.obrivio.tv.R.id.guideProgramsList)
        // The list adapter diffs off the main thread; on a loaded machine the rows come later.
        repeat(50) { if (programmes.findViewHolderForAdapterPosition(0) == null) host.settle(200) }
        val first = programmes.findViewHolderForAdapterPosition(0) as GuideProgramAdapter.VH
        assertTrue(first.title.text.matches(Regex("\\d\\d:\\d\\d  News Two (Today|Later)")))
        // What lies under the guide is hidden (the remote's focus can't wander there) and shows again once it closes.
        assertFalse(a.binding.channelList.isShown || a.binding.categoryChips.isShown)
        host.step("--key", "BACK")
        assertTrue(a.binding.channelList.isShown && a.binding.categoryChips.isShown)
        GuideStyleStore(a).set(GuideStyle.TIMELINE)
        a.onKeyDown(KeyEvent.KEYCODE_GUIDE, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE))
        assertTrue(a.supportFragmentManager.fragments.any { it is GuideComingSoonFragment })
    }

    @Test fun browsesCategoriesAndTunesByListAndByNumber() {
        val a = live()
        assertEquals(listOf("Favorites", "US| News", "US| Sports"), categoryNames(a))
        assertEquals("US| News One HD", a.channels.first().name)
        // by list: the second row of Sports
        a.selectCategory("2")
        host.settle(300)
        a.binding.channelList.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        host.settle(300)
        assertEquals("202", a.selectedChannel?.id?.substringAfterLast("::"))
        assertTrue(LivePlaybackManager.propCurrentUrl().orEmpty().endsWith("/live/demo/demo/202"))
        // by number: 1 then 0 on the remote tunes channel number 10
        host.step("--key", "1"); host.step("--key", "0"); host.settle(1_600)
        assertEquals("US| Racing", a.selectedChannel?.name)
    }

    /** After CH+ twice from the list, the list's focus, the preview and the status bar name the channel tuned. */
    @Test fun channelUpTwiceShowsTheTunedChannel() {
        val a = live()
        for (k in listOf("DPAD_DOWN", "DPAD_RIGHT", "CHANNEL_UP", "CHANNEL_UP")) host.step("--key", k)
        assertEquals("US| News Two", a.binding.previewLabel.text.toString())
        assertTrue(a.binding.statusChannel.text.endsWith("US| News Two"))
        assertTrue(a.binding.channelList.findViewHolderForAdapterPosition(1)!!.itemView.isFocused)
    }

    @Test fun favouriteAndPortalFolderListTheirChannels() {
        val app = RuntimeEnvironment.getApplication()
        PlayerRig.withObjectStore { store ->
            val a = live()
            a.binding.channelList.scrollToPosition(2)
            host.settle(300)
            a.binding.channelList.findViewHolderForAdapterPosition(2)!!.itemView.performLongClick()
            a.selectCategory(CategoryAdapter.ID_FAVORITES)
            host.settle(300)
            assertEquals(listOf("US| Weather Now"), a.channels.map { it.name })
            // The toggle reaches the cloud copy (pushed 3 s after the last change).
            val pushed = store.dir.walk().filter { it.name == "favorites.json" }
            var t = 0
            while (pushed.none() && t++ < 100) Thread.sleep(100)
            assertTrue(pushed.first().readText().contains("::103"))
            // The household portal names channels by the panel's ids: its favourite and its folder list them.
            com.obrivio.tv.data.HouseholdFavorites.apply(app, org.json.JSONArray("[\"101\"]"))
            com.obrivio.tv.data.HouseholdChannels.apply(app, org.json.JSONArray(
                """[{"id":"kids","name":"Kids","channels":[{"channelId":"102"}]}]"""))
            a.applyFilters()
            host.settle(300)
            a.selectCategory(CategoryAdapter.ID_FAVORITES)
            host.settle(300)
            assertEquals(listOf("US| News One HD"), a.channels.map { it.name })
            // Long-pressing it there takes the portal's favourite off.
            a.binding.channelList.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
            assertTrue(a.channels.isEmpty())
            assertTrue(categoryNames(a).contains("Kids"))
            a.selectCategory("folder:kids")
            assertEquals(listOf("US| News Two"), a.channels.map { it.name })
        }
    }

    /** With a ZIP set, the Local folder holds the lineup's stations of the ZIP's market (looked up at
     *  api.zippopotam.us, whose stand-in knows the ZIPs of stubs/data/geo.json). */
    @Test fun localStationsOfTheZipsMarket() {
        com.obrivio.tv.data.LocalStationsManager.setZip(RuntimeEnvironment.getApplication(), "10001")
        val a = live()
        var t = 0
        while ("Local" !in categoryNames(a) && t++ < 40) host.settle(250)
        a.selectCategory("__local__")
        assertEquals(listOf("US| NBC 4 New York WNBC"), a.channels.map { it.name })
        val ny = com.obrivio.tv.ui.manualepg.LocalStationFinder.Market("10001", "New York", "NY", "New York")
        val found = com.obrivio.tv.ui.manualepg.LocalStationFinder.findStations(ny, a.channels).map { it.ch.name }
        assertTrue(found.contains("US| NBC 4 New York WNBC"))
        assertFalse(found.contains("US| Weather Now"))
    }
}
