/*
 * Drives the Premium home under Robolectric in preview mode, where no account is signed in and the
 * channels are the free entries of the manifest. home() starts the activity tuned to a given free
 * channel and waits for the channel list. Tests then open routes, send keys or click rows found by
 * their visible text, and check the resulting preferences, toasts, dialogs or views. Tests that
 * need a catalog start a panel server themselves and stop it in finally, and several first reset
 * process-wide caches so one test's data does not appear in the next. All waits are bounded
 * polling loops of real sleeps and Host.settle.
 */
package com.obrivio.tv.ui.premium

import android.content.Intent
import android.view.KeyEvent
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.guide.TvGuideEpgManager
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.PlayerRig
import com.obrivio.tv.ui.premium.vod.MoodStore
import com.obrivio.tv.ui.premium.vod.PremiumVodView
import com.obrivio.tv.ui.premium.vod.PremiumVodPreloadCache
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The Premium home and its On Demand panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class HudsonPremiumActivityTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own Host.
     */
    private val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()

    @org.junit.Before fun healBreaker() = com.obrivio.tv.network.HostBreaker.onSuccess("127.0.0.1")

    /** In preview (no account) the channels are the free ones of the manifest (manifest-proxy.example's stand-in). */
    private fun home(): HudsonPremiumActivity {
        // Skips the who-is-watching step, stays in preview and tunes free:stub-preview-movies at
        // start.
        val intent = Intent().putExtra(HudsonPremiumActivity.EXTRA_SKIP_WHO_WATCHING, true)
            .putExtra(HudsonPremiumActivity.EXTRA_PREVIEW_MODE, true)
            .putExtra(HudsonPremiumActivity.EXTRA_TUNE_STREAM_ID, "free:stub-preview-movies")
        val a = host.start(HudsonPremiumActivity::class.java.name, intent) as HudsonPremiumActivity
        var t = 0
        // Waits up to 40 rounds of 250 ms for at least two channels, which the zap test needs. The
        // extra settle then lets the tune finish.
        while (a.channels.size < 2 && t++ < 40) host.settle(250)
        host.settle(500)
        return a
    }

    @Test fun tunesTheAskedChannelAndZapsWithTheStrip() {
        val a = home()
        assertEquals("Free Preview Movies", a.channels[a.channelIndex].name)
        // DPAD_UP steps the strip to Free Preview News and must store that channel's id as the
        // last channel.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals("Free Preview News", a.channels[a.channelIndex].name)
        assertEquals("free:stub-preview-news", AppPreferences.get(app).lastChannelId)
    }

    @Test fun eachPanelRouteShowsItsPanelAndLiveClosesIt() {
        val a = home()
        // Each route must become activeRoute and put a view of the expected class first in
        // premContentHost. For SPORTS that is the placeholder view.
        for ((route, type) in listOf(
            PremiumRoute.CONTINUE to PremiumContinueView::class.java,
            PremiumRoute.MY_STUFF to PremiumMyStuffView::class.java,
            PremiumRoute.SEARCH to PremiumSearchView::class.java,
            PremiumRoute.MULTIVIEW to PremiumMultiviewView::class.java,
            PremiumRoute.SPORTS to PremiumPlaceholderView::class.java,
        )) {
            a.openRoute(route)
            host.settle(100)
            assertEquals(route, a.activeRoute)
            assertTrue(type.isInstance(a.findViewById<android.widget.FrameLayout>(com.obrivio.tv.R.id.premContentHost).getChildAt(0)))
        }
        // One BACK from the last panel returns the home to LIVE.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(PremiumRoute.LIVE, a.activeRoute)
    }

    @Test fun liveOptionsFavouritesTheChannelAndOpensTheGuideWhichBackCloses() {
        val a = home()
        // OK on the live picture opens the mini menu. Its rows are clicked through the parent of
        // the label, because find returns the TextView itself.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        val menu = a.findViewById<FrameLayout>(com.obrivio.tv.R.id.premMiniMenuHost)
        (find(menu, "Favorite")!!.parent as View).performClick()
        (find(menu, "☆  Add “Free Preview Movies”")!!.parent as View).performClick()
        assertTrue(AppPreferences.get(app).isChannelFavorite("free:stub-preview-movies"))
        (find(menu, "‹  Live Options")!!.parent as View).performClick()
        (find(menu, "Guide")!!.parent as View).performClick()
        val guideHost = a.findViewById<android.widget.FrameLayout>(com.obrivio.tv.R.id.premGuideHost)
        // The guide is added asynchronously, so this waits up to 50 rounds of a 100 ms sleep plus
        // settling.
        repeat(50) { if (guideHost.childCount == 0) { Thread.sleep(100); host.settle(100) } }
        assertTrue(guideHost.getChildAt(0) is com.obrivio.tv.ui.premium.guide.PremiumGuideView)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // BACK must remove the guide view entirely.
        assertEquals(0, guideHost.childCount)
    }

    /** The guide's preview gives as next the programme that starts as the one on now ends (the panel's two run back to back). */
    @Test fun guidePreviewNextIsTheProgrammeThatStartsAsTheOneOnNowEnds() {
        val panel = PlayerRig.startPanel()
        try {
            val a = home()
            val ch = com.obrivio.tv.data.XtreamChannel(id = "101", name = "Stub News One", streamId = "101", epgChannelId = "news.one")
            val client = com.obrivio.tv.network.XtreamClient("http://127.0.0.1:${panel.listeningPort}", "demo", "demo")
            // The fetch blocks its own thread while this thread keeps settling the main looper
            // until the fetch thread ends.
            val t = kotlin.concurrent.thread { kotlinx.coroutines.runBlocking { TvGuideEpgManager.fetchSubset(app, client, listOf(ch)) } }
            while (t.isAlive) host.settle(50)
            TvGuideEpgManager.warmChannels(app, listOf("101"))
            // Warming the channel and setting the snapshot leave the guide exactly one known
            // channel, 101, with the panel's programmes.
            com.obrivio.tv.data.LiveChannelSnapshot.set(listOf(ch))
            a.openGuide()
            val guideHost = a.findViewById<FrameLayout>(com.obrivio.tv.R.id.premGuideHost)
            fun text(id: Int) = guideHost.findViewById<TextView>(id)?.text?.toString().orEmpty()
            repeat(50) { if (text(com.obrivio.tv.R.id.premGpvNext).isEmpty()) { Thread.sleep(100); host.settle(100) } }
            val onNow = text(com.obrivio.tv.R.id.premGpvTitle)
            // Whichever of the two programmes is on now, Next must be the other one. The set
            // difference leaves one title, and single() throws if onNow is neither title.
            assertEquals("Next: " + (setOf("Morning Bulletin", "World Report") - onNow).single(), text(com.obrivio.tv.R.id.premGpvNext))
        } finally { panel.stop() }
    }

    /** Closing a title's quick menu while the saved rows are still being looked up shows each row once. */
    @Test fun myStuffShowsEachSavedRowOnceAfterAQuickMenuCloses() {
        // Two watch-later ids plus a cached tile for 1001 let My Stuff draw a row before its
        // lookup has finished.
        AppPreferences.get(app).apply { toggleMovieWatchLater("1001"); toggleMovieWatchLater("1002") }
        app.getSharedPreferences("hudson_prem_mystuff", 0).edit()
            .putString("tiles_v1", """[{"id":"1001","t":"The Long Road","p":"","s":false}]""").commit()
        val a = home()
        a.openRoute(PremiumRoute.MY_STUFF)
        val v = a.findViewById<FrameLayout>(com.obrivio.tv.R.id.premContentHost).getChildAt(0) as PremiumMyStuffView
        // Lay the rows out now, before the looper runs the lookup that opening My Stuff started.
        val d = a.window.decorView
        // Measuring and laying out by hand gives the rows children to long-click before the looper
        // runs the pending lookup.
        d.measure(View.MeasureSpec.makeMeasureSpec(d.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(d.height, View.MeasureSpec.EXACTLY))
        d.layout(d.left, d.top, d.right, d.bottom)
        var tile = find(v, "The Long Road")!!
        // Climbs from the label up to the item view directly under a RecyclerView, which is the
        // view that takes the long click.
        while (tile.parent !is androidx.recyclerview.widget.RecyclerView) tile = tile.parent as View
        tile.performLongClick()
        // A BACK key-up sent to the view closes the quick menu while the lookup is still pending.
        v.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        host.settle(1_000)
        // Counts the TextViews under g whose text is exactly the given text. A duplicated row
        // would give two Watch Later headings and fail the test.
        fun count(g: View, text: String): Int = if (g is TextView) (if (g.text.toString() == text) 1 else 0)
            else (g as? ViewGroup)?.let { p -> (0 until p.childCount).sumOf { count(p.getChildAt(it), text) } } ?: 0
        assertEquals(1, count(v, "Watch Later"))
    }

    @Test fun switchMenuStoresTheChosenHomeStyle() {
        // Starts from tvbox, so a premium value can only come from the menu click.
        AppPreferences.get(app).homeStyle = "tvbox"
        val a = home()
        a.openRoute(PremiumRoute.SWITCH_MENU)
        host.settle(200)
        val menu = a.findViewById<FrameLayout>(com.obrivio.tv.R.id.premContentHost).getChildAt(0) as PremiumSwitchMenuView
        (find(menu, "BIG 11")!!.parent as View).performClick()
        // The BIG 11 entry must store the premium home style.
        assertEquals("premium", AppPreferences.get(app).homeStyle)
    }

    /** Right after sign-in (no catalog saved yet), with "VOD SQL Engine (dev)" off, search looks through the catalog On Demand shows. */
    @Test fun searchFindsATitleThatExistsAndSaysSoForOneThatDoesNot() {
        val panel = PlayerRig.startPanel()
        // Clears preloaded VOD data so the search has to use this panel's catalog.
        PremiumVodPreloadCache.invalidate()
        try { searchFinds() } finally { // the next tests' home is signed out: the provider list must not keep this panel
            panel.stop()
            // Clears ProviderRepository's static instance field by reflection so later tests build
            // a new one with no provider.
            com.obrivio.tv.data.ProviderRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    private fun searchFinds() {
        val a = home()
        a.openRoute(PremiumRoute.SEARCH)
        val v = a.findViewById<FrameLayout>(com.obrivio.tv.R.id.premContentHost).getChildAt(0) as PremiumSearchView
        // Depth-first search for the first view of the given class, checking the view itself
        // before its children.
        fun <T : View> first(g: View, type: Class<T>): T? = if (type.isInstance(g)) type.cast(g)
            else (g as? ViewGroup)?.let { p -> (0 until p.childCount).firstNotNullOfOrNull { first(p.getChildAt(it), type) } }
        val grid = first(v, androidx.recyclerview.widget.RecyclerView::class.java)!!
        for ((word, title) in listOf("road" to "The Long Road", "harbour" to "Harbour Lights")) {
            first(v, android.widget.EditText::class.java)!!.setText(word)
            // Waits up to 300 rounds for both the results heading for this word and the title.
            // Each word must then give exactly one hit.
            repeat(300) { if (find(v, "RESULTS FOR “$word”") == null || find(v, title) == null) { Thread.sleep(50); host.settle(100) } }
            assertEquals(1, grid.adapter!!.itemCount)
            assertTrue(find(v, title) != null)
        }
        first(v, android.widget.EditText::class.java)!!.setText("no such film")
        // The empty case waits at most 30 rounds for its heading.
        repeat(30) { if (find(v, "NO RESULTS FOR “no such film”") == null) { Thread.sleep(50); host.settle(100) } }
        assertEquals(0, grid.adapter!!.itemCount)
        assertTrue(find(v, "NO RESULTS FOR “no such film”") != null)
    }

    @Test fun weatherRouteOpensTheWeatherScreenWithNoServiceSet() {
        val a = home()
        a.openRoute(PremiumRoute.WEATHER)
        // With no weather service set, the route must start PremiumWeatherActivity.
        val next = org.robolectric.Shadows.shadowOf(a).nextStartedActivity
        assertEquals(PremiumWeatherActivity::class.java.name, next.component!!.className)
    }

    /**
     * Clears both VOD caches, opens the route and waits up to 100 rounds for a category shelf with
     * items. If none appears it returns the view anyway, and the caller's assertions fail.
     */
    private fun vodPanel(a: HudsonPremiumActivity, route: PremiumRoute): PremiumVodView {
        PremiumVodPreloadCache.invalidate()
        PremiumVodView.invalidateShelfCache()
        a.openRoute(route)
        val v = a.findViewById<FrameLayout>(com.obrivio.tv.R.id.premContentHost).getChildAt(0) as PremiumVodView
        repeat(100) { if (v.shelves.any { it.categoryId != null && it.items.isNotEmpty() }) return v; Thread.sleep(100); host.settle(100) }
        return v
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given text. Partial
     * matches do not count.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    @Test fun onDemandShowsDiscoverThenAShelfPerPanelCategory() {
        val panel = PlayerRig.startPanel()
        try {
            val v = vodPanel(home(), PremiumRoute.ON_DEMAND)
            // Discover must come first, followed by one shelf for each panel category.
            assertEquals("Discover", v.shelves.first().title)
            assertEquals(listOf("The Long Road"), v.shelves.first { it.title == "Drama" }.items.map { it.name })
            assertEquals(listOf("Laugh Track"), v.shelves.first { it.title == "Comedy" }.items.map { it.name })
        } finally { panel.stop() }
    }

    /** A film stopped part way shows under Continue Watching in My Lists. */
    @Test fun aFilmStoppedPartWayShowsUnderMyListsContinueWatching() {
        PlayerRig.registerDecoders()
        // The film's address is all the player needs: the app stays signed out, as the other tests' home expects.
        val panel = com.obrivio.stubs.PanelServer("127.0.0.1", 0, java.io.File("stubs/data")).apply { start(5_000, false) }
        try {
            // The player gets the film's URL directly from the panel, so no sign-in is needed.
            val p = host.start(com.obrivio.tv.ui.PlayerActivity::class.java.name, Intent().putExtra("extra_playback_mode", "vod")
                .putExtra("extra_stream_url", "http://127.0.0.1:${panel.listeningPort}/movie/demo/demo/1002.mp4")
                .putExtra("vod_mode", "movies").putExtra("vod_id", "1002").putExtra("vod_name", "Laugh Track")) as com.obrivio.tv.ui.PlayerActivity
            // Plays until the position passes 5 s, for up to 200 rounds, so that BACK leaves a
            // part-way position for My Stuff to show.
            repeat(200) { if ((p.vodPlayer?.currentPosition ?: 0L) < 5_000L) { Thread.sleep(50); host.settle(100) } }
            host.step("--key", "BACK")
            val a = home()
            a.openRoute(PremiumRoute.MY_STUFF)
            host.settle(200)
            assertTrue(find(a.findViewById<FrameLayout>(com.obrivio.tv.R.id.premContentHost), "Laugh Track") != null)
        } finally { panel.stop() }
    }

    @Test fun aFirstHomeShowsTheTourUntilGotItIsPressed() {
        // With onboarding marked complete, the first home must show its tour dialog.
        AppPreferences.get(app).onboardingComplete = true
        home()
        // Waits up to 50 rounds for any dialog to be shown.
        repeat(50) { if (org.robolectric.shadows.ShadowDialog.getLatestDialog() == null) { Thread.sleep(100); host.settle(100) } }
        val tour = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The positive button is the one that must set homeTourShown.
        tour.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        host.settle(100)
        assertTrue(AppPreferences.get(app).homeTourShown)
    }

    @Test fun aMoodIsRememberedAndSurpriseMeOpensAPickAfterTheCountdown() {
        val panel = PlayerRig.startPanel()
        try {
            val v = vodPanel(home(), PremiumRoute.ON_DEMAND)
            // Scrolls to the __moods__ shelf so that its mood selector is bound.
            v.findViewById<androidx.recyclerview.widget.RecyclerView>(com.obrivio.tv.R.id.premVodRows).scrollToPosition(v.shelves.indexOfFirst { it.title == "__moods__" })
            host.settle(200)
            val chips = v.moodSelectorView as ViewGroup
            // The first chip must store feelgood for the active profile.
            chips.getChildAt(0).performClick()
            assertEquals("feelgood", MoodStore.read(app, com.obrivio.tv.data.VodProgressStore(app).activeProfileId))
            // The last chip starts Surprise Me, whose countdown shows 3. Settling 3.5 s must then
            // open a movie's details.
            chips.getChildAt(chips.childCount - 1).performClick()
            assertEquals("3", v.surpriseNum!!.text.toString())
            host.settle(3_500)
            assertTrue(host.current is PremiumMovieDetailsActivity)
        } finally { panel.stop() }
    }

    @Test fun aTitleCanBeRatedFromItsQuickMenu() {
        val panel = PlayerRig.startPanel()
        try {
            val v = vodPanel(home(), PremiumRoute.ON_DEMAND)
            host.settle(200)
            val rows = v.findViewById<androidx.recyclerview.widget.RecyclerView>(com.obrivio.tv.R.id.premVodRows)
            val at = v.shelves.indexOfFirst { it.title == "Drama" }
            rows.scrollToPosition(at)
            host.settle(200)
            val row = rows.findViewHolderForAdapterPosition(at) as PremiumVodView.RowVH
            // Long-clicks the first title of the Drama row to open its quick menu.
            row.b.premVodRowList.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
            find(v, "👍  Rate this")!!.performClick()
            (find(v, "Not for me")!!.parent as View).performClick()
            // The toast text must match exactly, including the typographic apostrophe.
            assertEquals("Got it — we\u2019ll show you less like this", ShadowToast.getTextOfLatestToast())
        } finally { panel.stop() }
    }

    /** The quick menu keeps the D-pad on its own pills (not the rails under it), so Favorite is reached from Play; BACK gives the focus back to More Info. */
    @Test fun theQuickMenusFavoriteIsReachedFromPlayAndTheFocusStaysInTheMenu() {
        val panel = PlayerRig.startPanel()
        try {
            val v = vodPanel(home(), PremiumRoute.ON_DEMAND)
            v.findViewById<View>(com.obrivio.tv.R.id.premVodBtnInfo).apply { requestFocus() }.performClick()
            host.settle(200)
            // The home's first-run dialogs are put away; the keys go to the top window.
            org.robolectric.shadows.ShadowDialog.getShownDialogs().forEach { it.dismiss() }
            // This key walk lands on Favorite only if the D-pad stays on the menu's pills. ENTER
            // then adds the title.
            for (k in listOf("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_UP", "ENTER")) host.step("--key", k)
            assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast())
            host.step("--key", "BACK")
            // BACK closes the menu and must put focus back on More Info.
            assertTrue(v.findViewById<View>(com.obrivio.tv.R.id.premVodBtnInfo).isFocused)
            // My Lists shows the favourite (this device reports no RAM, so it takes the low-memory path).
            val title = (v.rootView.findViewById<TextView>(com.obrivio.tv.R.id.premVodHeroTitle)).text.toString()
            val a = v.context as HudsonPremiumActivity
            a.openRoute(PremiumRoute.MY_STUFF)
            // Waits up to 40 rounds for the hero's title to appear in My Stuff.
            repeat(40) { if (find(a.findViewById(com.obrivio.tv.R.id.premContentHost), title) == null) { Thread.sleep(100); host.settle(100) } }
            assertTrue(find(a.findViewById(com.obrivio.tv.R.id.premContentHost), title) != null)
        } finally { panel.stop() }
    }
}
