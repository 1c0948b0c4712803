/*
 * Robolectric tests that drive the TV app's VOD screens through Host against a PanelServer and a
 * TmdbServer started fresh for every test, plus an RtdbServer for the two Premium tests. setUp
 * starts both servers on free ports and points the app's TMDB base addresses at the TMDB server
 * through system properties; tearDown stops the servers and clears those properties. Each test
 * starts activities with Host.start and advances app time with Host.settle or waitFor. It then
 * reads results by walking view trees for text with texts, findText and findEditText. Several
 * tests browse the movie library first, so the catalog that search and the actor lookups read is
 * cached before they run.
 */
package com.obrivio.tv.vod

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.obrivio.stubs.PanelServer
import com.obrivio.stubs.RtdbServer
import com.obrivio.stubs.TmdbServer
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.admin.DeviceIdentity
import com.obrivio.tv.data.HouseholdIdentity
import com.obrivio.tv.data.Provider
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.data.VodProgressSyncManager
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
import com.obrivio.tv.ui.TvSearchEntry
import com.obrivio.tv.ui.TvSearchIndexStore
import com.obrivio.tv.ui.TvSearchKind
import com.obrivio.tv.ui.VodDetailsActivity
import com.obrivio.tv.ui.VodLibraryActivity
import com.obrivio.tv.ui.premium.HudsonPremiumActivity
import com.obrivio.tv.ui.premium.PremiumRoute
import com.obrivio.tv.ui.tvbox.VodManagerActivity
import com.obrivio.tv.ui.tvbox.visibleCategories
import java.io.File
import java.net.URL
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
 * The jobs on the panel and TMDB stand-ins: search, actor search and the actor overlay, series details
 * with TMDB, Up Next, Trailer Mode, genres, the VOD manager, PseudoTV, one provider's content, trending
 * searches and Continue Watching.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class VodJobsTest {
    /**
     * Started anew in setUp; its listening port builds the media addresses used by the Trailer
     * Mode and PseudoTV tests.
     */
    private lateinit var panel: PanelServer
    private lateinit var tmdb: TmdbServer
    /**
     * A getter rather than a stored value, so each access reads the application of the test now
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        panel = PlayerRig.startPanel()
        // Port 0 lets the server take any free port, and listeningPort read after start gives the
        // one it got; it serves its answers from the stubs/data directory.
        tmdb = TmdbServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, false) }
        // The properties are set before any activity starts, so every TMDB request in a test goes
        // to this run's port.
        System.setProperty("hudson.tmdb.base", "http://127.0.0.1:${tmdb.listeningPort}/3")
        System.setProperty("hudson.tmdb.image_base", "http://127.0.0.1:${tmdb.listeningPort}/t/p/")
        // A token is kept in preferences so TMDB lookups have one set.
        AppPreferences.get(app).tmdbReadToken = "stub-read-token"
    }

    @After
    fun tearDown() {
        panel.stop()
        tmdb.stop()
        // Clearing both properties keeps a later test from reaching a port that no longer listens.
        System.clearProperty("hudson.tmdb.base")
        System.clearProperty("hudson.tmdb.image_base")
    }

    /**
     * Collects, depth first in child order, the text of every TextView under v, EditTexts
     * included, with no check of visibility, so hidden views count too; a TextView with null text
     * adds nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Fails with a NullPointerException when the host has no current activity.
     */
    private fun screen(host: Host): List<String> = texts(host.current!!.window.decorView)

    /** Browsing the movie library leaves the catalog in the cache that search and the actor lookups read. */
    private fun browseMovies(host: Host) {
        host.start(VodLibraryActivity::class.java.name, Intent().putExtra("vod_mode", "movies"))
        // Three seconds of app time give the library time to load from the panel and fill the
        // cache.
        host.settle(3_000)
    }

    @Test
    fun searchFindsATitleAndNothingForNonsense() {
        val host = Host()
        browseMovies(host)
        // The query is in lower case, so finding "The Long Road" also shows that matching ignores
        // case.
        val s = host.start(SearchActivity::class.java.name,
            Intent().putExtra(SearchActivity.EXTRA_REMOTE_QUERY_TEXT, "long road")) as SearchActivity
        host.settle(3_000)
        val found = texts(s.findViewById(R.id.searchList))
        assertTrue(found.toString(), found.any { it.contains("The Long Road") })
        // Proves the list is filtered rather than the whole catalog.
        assertFalse(found.toString(), found.any { it.contains("Laugh Track") })

        val input = s.findViewById<EditText>(R.id.searchInput)
        input.setText("qqzzxx")
        // Firing the search editor action submits the nonsense text as the keyboard's search key
        // would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        host.settle(3_000)
        assertTrue(texts(s.findViewById(R.id.searchList)).none { it.contains("The Long Road") || it.contains("Laugh Track") })
        // With no hit at all, the empty-state view must show.
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.searchEmpty).visibility)
    }

    /** A word of one film's overview finds it although another title has a word starting the same way. */
    @Test
    fun searchFindsAnOverviewWordThatATitleWordAlsoStartsWith() {
        val store = TvSearchIndexStore(app)
        // Four movies get ids "0" to "3" from their position, and only "The Long Road" has an
        // overview.
        store.setIndex(listOf("Broken Arrow" to "", "The Long Road" to "Two brothers cross the country.", "Laugh Track" to "", "Harbour Lights" to "")
            .mapIndexed { i, (title, overview) -> TvSearchEntry(TvSearchKind.MOVIE, "$i", title, overview = overview) }, System.currentTimeMillis())
        // The titles of every section are flattened into one list; for "brothers", "Broken Arrow"
        // shares the "bro" start, so the single-item result shows a shared prefix alone does not
        // match.
        val found = store.searchSections("brothers", 10, 10, null).flatMap { section -> section.items.map { it.entry.title } }
        assertEquals(listOf("The Long Road"), found)
    }

    /** Search right after sign-in: a hit of the catalog sign-in loaded names its film "provider::id"; its details come filled from the panel. */
    @Test
    fun aHitOfTheCatalogSignInLoadedOpensFilledDetails() {
        val host = Host()
        // The id carries the provider prefix, and the year can only come from the panel, since
        // nothing was browsed first.
        val d = host.start(VodDetailsActivity::class.java.name, Intent().putExtra("vod_id", "primary-xtream::1001").putExtra("vod_name", "The Long Road"))!!
        host.settle(2_000)
        assertEquals("2024", d.findViewById<TextView>(R.id.yearText).text.toString())
    }

    /** A series hit of that catalog ("provider::id") opens its seasons and episodes from the panel. */
    @Test
    fun aSeriesHitOfTheCatalogSignInLoadedOpensFilledDetails() {
        val host = Host()
        val sd = host.start(SeriesDetailsActivity::class.java.name, Intent().putExtra("extra_series_id", "primary-xtream::5001").putExtra("extra_series_name", "Harbour Lights")) as SeriesDetailsActivity
        host.settle(2_000)
        // The counts come from the series' seasons and episodes as the panel lists them.
        assertEquals("2 seasons · 4 episodes", sd.binding.statsLine.text.toString())
    }

    @Test
    fun actorSearchListsTheCatalogMoviesWithTheActor() {
        val host = Host()
        browseMovies(host)
        // The actor extra runs an actor search instead of a text search, listing catalog movies
        // with that actor.
        val s = host.start(SearchActivity::class.java.name, Intent().putExtra(SearchActivity.EXTRA_ACTOR_NAME, "Bob Stub")) as SearchActivity
        host.settle(4_000)
        val found = texts(s.findViewById(R.id.searchList))
        assertTrue(found.toString(), found.any { it.contains("The Long Road") } && found.any { it.contains("Laugh Track") })
    }

    @Test
    fun movieDetailsCastOpensTheActorsTitles() {
        val host = Host()
        browseMovies(host)
        val d = host.start(VodDetailsActivity::class.java.name,
            Intent().putExtra("vod_id", "1001").putExtra("vod_name", "The Long Road")) as VodDetailsActivity
        host.settle(4_000)
        assertEquals("Cleo Stub", d.binding.directorText.text.toString())
        // findViewHolderForAdapterPosition returns null for positions not laid out, so the !!
        // needs every cast entry on screen; the first row whose text starts with the actor's name
        // is kept.
        val bob = (0 until d.binding.castList.adapter!!.itemCount).map { d.binding.castList.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { texts(it).any { t -> t.startsWith("Bob Stub") } }
        bob.performClick()
        host.settle(4_000)
        // screen reads the current activity's window, which is where the actor's titles must show
        // after the click.
        val shown = screen(host)
        assertTrue(shown.toString(), shown.any { it.startsWith("Laugh Track") } && shown.any { it.startsWith("The Long Road") })
    }

    @Test
    fun aFavouriteMovieIsRecommendedBySearch() {
        val host = Host()
        browseMovies(host)
        val d = host.start(VodDetailsActivity::class.java.name,
            Intent().putExtra("vod_id", "1001").putExtra("vod_name", "The Long Road")) as VodDetailsActivity
        // No settle follows, so both the stored favourite and the star on the button must change
        // at once on click.
        d.binding.btnFavorite.performClick()
        assertTrue(AppPreferences.get(app).isMovieFavorite("1001"))
        assertTrue(d.binding.btnFavorite.text.startsWith("★"))
        // Started with no query, search shows its recommendations, where a Favorites section must
        // list the film.
        val s = host.start(SearchActivity::class.java.name) as SearchActivity
        host.settle(3_000)
        val shown = texts(s.findViewById(R.id.searchList))
        assertTrue(shown.toString(), shown.any { it.contains("Favorites") } && shown.any { it.contains("The Long Road") })
    }

    @Test
    fun fixMatchPicksAnotherTmdbTitleForTheMovie() {
        val host = Host()
        val d = host.start(VodDetailsActivity::class.java.name,
            Intent().putExtra("vod_id", "1001").putExtra("vod_name", "The Long Road")) as VodDetailsActivity
        host.settle(3_000)
        d.binding.btnFixMatch.performClick()
        // Robolectric's shadow records the picker intent instead of launching it, so its class and
        // query extra can be checked.
        val picker = shadowOf(d).nextStartedActivity
        assertEquals(TmdbMatchPickerActivity::class.java.name, picker.component?.className)
        assertEquals("The Long Road", picker.getStringExtra(TmdbMatchPickerActivity.EXTRA_QUERY))
        // Delivers RESULT_OK with a TMDB id, as if the user had picked that title; the details
        // body must then show that title's overview.
        shadowOf(d).receiveResult(picker, android.app.Activity.RESULT_OK, Intent().putExtra(TmdbMatchPickerActivity.EXTRA_TMDB_ID, 900002))
        host.settle(3_000)
        assertTrue(d.binding.detailsBody.text.toString(), d.binding.detailsBody.text.contains("sitcom writer"))
    }

    @Test
    fun seriesDetailsAddsTheTmdbCast() {
        val host = Host()
        val sd = host.start(SeriesDetailsActivity::class.java.name,
            Intent().putExtra("extra_series_id", "5001").putExtra("extra_series_name", "Harbour Lights")) as SeriesDetailsActivity
        host.settle(4_000)
        // A non-blank id shows TMDB matched the series before its cast was added.
        assertTrue(sd.tmdbIdForSeries.isNotBlank())
        assertTrue((sd.binding.showCastList.adapter?.itemCount ?: 0) > 0)
    }

    @Test
    fun upNextListsFollowedSeriesWithNewEpisodesAndOpensOne() {
        // Recorded before the screen opens, so Up Next finds the series with a new episode, season
        // 2 episode 1.
        SeriesNewStore(app).markTmdbAiredEpisode("5001", "Harbour Lights", "20", 2, 1, "2024-01-01", true)
        val host = Host()
        val a = host.start(NextEpisodesActivity::class.java.name) as NextEpisodesActivity
        host.settle(2_000)
        // The !! fails the test with a NullPointerException if no row starts with the series name.
        val row = findText(a.window.decorView) { it.startsWith("Harbour Lights") }!!
        row.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, next.component?.className)
        // The opened details get the plain series id, with no provider prefix.
        assertEquals("5001", next.getStringExtra("extra_series_id"))
    }

    /** An aired episode with no known air date is announced without a date. */
    @Test
    fun anAiredEpisodeWithNoAirDateIsAnnouncedWithoutOne() {
        val store = SeriesNewStore(app)
        store.markTmdbAiredEpisode("5001", "Harbour Lights", "20", 2, 1, null, false)
        // single throws unless exactly one alert exists for the series.
        assertEquals("New episode aired - Not available yet", store.getAlerts().single { it.seriesId == "5001" }.message)
    }

    @Test
    fun trailerModePlaysTheCatalogOneAfterAnother() {
        PlayerRig.registerDecoders()
        val host = Host()
        val t = host.start(TrailerModeActivity::class.java.name) as TrailerModeActivity
        host.settle(3_000)
        // Three items: two movies and one series, matching the three ids cached below.
        assertEquals(3, t.queue.size)
        val title = t.findViewById<TextView>(R.id.trailerModeTitle)
        assertEquals(t.queue[t.idx].title, title.text.toString())
        // No trailer could be had yet (the trailer worker is not reached here): the title card shows, and the
        // empty text is only for an empty queue.
        assertEquals(View.GONE, t.findViewById<View>(R.id.trailerModeEmpty).visibility)
        val media = "http://127.0.0.1:${panel.listeningPort}/movie/demo/demo/1001.mp4"
        // Inside the lambda t is the kind string, shadowing the activity; each item gets the same
        // panel video as its cached address, so a skip lands on something playable.
        listOf("movie" to "1001", "movie" to "1002", "tv" to "5001").forEach { (t, id) -> TrailerModeActivity.urlCacheStore(app, t, id, media) }
        val before = t.idx
        t.findViewById<View>(R.id.trailerModeActionSkip).performClick()
        host.settle(1_000)
        // The index wraps: from 2 a skip goes to 0.
        assertEquals((before + 1) % 3, t.idx)
        assertEquals(t.queue[t.idx].title, title.text.toString())
    }

    /** With nothing cached, Trailer Mode finds the catalog's trailers itself (TMDB's videos, the trailer worker
     *  and the extractors at their own addresses) and plays them. */
    @Test
    fun trailerModeResolvesTheCatalogsTrailers() {
        PlayerRig.registerDecoders()
        val host = Host()
        val t = host.start(TrailerModeActivity::class.java.name) as TrailerModeActivity
        var n = 0
        // Settles 250 ms at a time until two items have an address, giving up after 80 rounds,
        // about 20 s of app time.
        while (t.queue.count { !it.resolvedUrl.isNullOrBlank() } < 2 && n++ < 80) host.settle(250)
        val resolved = t.queue.filter { !it.resolvedUrl.isNullOrBlank() }.map { it.title }.sorted()
        // Sorted so the check ignores resolution order; "Laugh Track" must stay unresolved.
        assertEquals(listOf("Harbour Lights", "The Long Road"), resolved)
        // The item on screen must be one that resolved.
        assertTrue(t.queue[t.idx].title in resolved)
    }

    @Test
    fun genrePicksAreKeptPerKind() {
        val host = Host()
        val a = host.start(DiscoverGenresActivity::class.java.name, Intent().putExtra("kind", "tv")) as DiscoverGenresActivity
        host.settle(500)
        findText(a.window.decorView) { it == "Drama" }!!.performClick()
        assertEquals(listOf("Drama"), AppPreferences.get(app).discoverGenres("tv"))
        // Picks are stored per kind, so a TV pick leaves the movie list empty.
        assertTrue(AppPreferences.get(app).discoverGenres("movie").isEmpty())
    }

    @Test
    fun vodManagerHidesACategoryAndSearchesEveryProvider() {
        val host = Host()
        val m = host.start(VodManagerActivity::class.java.name) as VodManagerActivity
        // Waits until the categories have loaded from the panel.
        waitFor(host) { m.visibleCategoriesForTest().isNotEmpty() }
        assertEquals(listOf("Comedy", "Drama"), m.visibleCategoriesForTest())
        // A long click hides the category, leaving only "Drama".
        findText(m.window.decorView) { it == "Comedy" }!!.performLongClick()
        assertEquals(listOf("Drama"), m.visibleCategoriesForTest())
        // Typing in the first EditText of the window searches every provider's catalog.
        m.window.decorView.findEditText()!!.setText("laugh")
        waitFor(host) { screen(host).any { it.startsWith("Laugh Track") } }
        // waitFor returns quietly on timeout, so this assertion is what fails the test.
        assertTrue(screen(host).any { it.startsWith("Laugh Track") })
    }

    @Test
    fun pseudoTvTunesInToWhatAChannelPlaysNow() {
        val prefs = AppPreferences.get(app)
        prefs.pseudoTvSource = "synology"
        val base = "http://127.0.0.1:${panel.listeningPort}/movie/demo/demo"
        // Two cached items, both on the panel, as the source's list of videos.
        prefs.pseudoTvSynologyCacheJson = """[{"url":"$base/1001.mp4","title":"The Long Road"},{"url":"$base/1002.mp4","title":"Laugh Track"}]"""
        val host = Host()
        val p = host.start(PseudoTvActivity::class.java.name) as PseudoTvActivity
        host.settle(1_000)
        // Tapping the channel built from that source tunes into whatever it plays now.
        findText(p.window.decorView) { it.startsWith("Synology Movies") }!!.performClick()
        val next = shadowOf(p).nextStartedActivity
        // Only the prefix is checked, since either cached item may be playing.
        assertTrue(next.getStringExtra("extra_stream_url")!!.startsWith(base))
    }

    @Test
    fun providerContentListsTheProvidersMoviesAfterARefresh() {
        val host = Host()
        val p = host.start(ProviderContentActivity::class.java.name, Intent()
            .putExtra(ProviderContentActivity.EXTRA_PROVIDER_ID, Provider.PRIMARY_ID)
            .putExtra(ProviderContentActivity.EXTRA_PROVIDER_NAME, "Demo")) as ProviderContentActivity
        host.settle(1_000)
        // the button, not the empty list's hint that names it
        findText(p.window.decorView) { it.trim() == "↻ Refresh provider data" }!!.performClick()
        // Waits until no "Refreshing" text is left; if none ever showed, it returns at once.
        waitFor(host) { screen(host).none { it.startsWith("Refreshing") } }
        // Switches to the Movies tab, where the refreshed titles must show.
        findText(p.window.decorView) { it == "Movies" }!!.performClick()
        waitFor(host) { screen(host).any { it.contains("The Long Road") } }
        assertTrue(screen(host).toString(), screen(host).any { it.contains("The Long Road") })
    }

    /** Each search typed on the Premium search panel bumps this week's count for it in the realtime database. */
    @Test
    fun searchesAreCountedAsTrending() = withRtdb { db ->
        val a = premium(PremiumRoute.SEARCH)
        // The first EditText inside the search panel is the query field.
        val field = a.findViewById(R.id.premContentHost).findEditText()!!
        field.setText("Long Road")
        a.host.settle(1_000)
        // Both entries count under one key: "Long Road" and "long road!" both become "long road",
        // so its count reaches 2.
        field.setText("long road!")
        // Re-reads the database on each call; the .json suffix is the realtime database's REST
        // form.
        val trends = { URL("$db/search_trends.json").readText() }
        waitFor(a.host) { trends().contains("\"long road\":2") }
        assertTrue(trends(), trends().contains("\"long road\":2"))
    }

    /** At launch, progress another TV of the household saved is pulled into Continue Watching, and this TV's goes up. */
    @Test
    fun continueWatchingTakesProgressFromTheHouseholdsOtherTv() = withRtdb { db ->
        val store = VodProgressStore(app)
        val hh = HouseholdIdentity.syncHouseholdId(app)
        // The other TV stopped at 1,800,000 of 6,000,000 ms, 30% in, so the film counts as
        // unfinished.
        val other = VodProgressStore.PlaybackProgress(profileId = store.activeProfileId, contentKey = "movie:1001",
            contentType = "movie", movieId = "1001", title = "The Long Road", positionMs = 1_800_000L,
            durationMs = 6_000_000L, lastUpdatedEpochMs = System.currentTimeMillis())
        // Written under the household before the pull, as another TV's node keyed "other-tv".
        put("$db/vod_progress_hh/$hh/other-tv.json", """{"updatedAt":${System.currentTimeMillis()},"items":[${other.toJson()}]}""")
        // This TV's own progress, 600,000 of 6,000,000 ms, or 10%, saved as a player checkpoint
        // would be.
        store.saveProgress("1002", 600_000L, 6_000_000L)   // as the player checkpoints
        VodProgressSyncManager.maybePullOnLaunch(app)
        // This TV's node is keyed by its device id under the same household.
        val mine = { URL("$db/vod_progress_hh/$hh/${DeviceIdentity.getDeviceId(app)}.json").readText() }
        val a = premium(null)
        // Waits until this TV's own progress has gone up to the database.
        waitFor(a.host) { mine().contains("1002") }
        assertTrue(mine(), mine().contains("1002"))
        a.openRoute(PremiumRoute.CONTINUE)
        a.host.settle(500)
        // "The Long Road" can only come from the other TV's pulled progress.
        assertTrue(screen(a.host).toString(), screen(a.host).any { it.contains("The Long Road") })
    }

    /**
     * Keeps the activity together with the host that started it, so tests can settle that same
     * host.
     */
    private class Premium(val activity: HudsonPremiumActivity, val host: Host) {
        fun findViewById(id: Int): View = activity.findViewById(id)
        fun openRoute(r: PremiumRoute) = activity.openRoute(r)
    }

    private fun premium(route: PremiumRoute?): Premium {
        val host = Host()
        val a = host.start(HudsonPremiumActivity::class.java.name, Intent()
            .putExtra(HudsonPremiumActivity.EXTRA_SKIP_WHO_WATCHING, true)
            .putExtra(HudsonPremiumActivity.EXTRA_PREVIEW_MODE, true)) as HudsonPremiumActivity
        // The route, when given, opens before the first settle.
        route?.let(a::openRoute)
        host.settle(300)
        return Premium(a, host)
    }

    /**
     * Writes body at url with an HTTP PUT; check throws IllegalStateException on any answer but
     * 200.
     */
    private fun put(url: String, body: String) = (URL(url).openConnection() as java.net.HttpURLConnection).run {
        requestMethod = "PUT"; doOutput = true
        outputStream.use { it.write(body.toByteArray()) }
        check(responseCode == 200)
    }

    /** Runs [block] with the realtime database stand-in as the app's database. */
    private fun withRtdb(block: (String) -> Unit) {
        val rtdb = RtdbServer("127.0.0.1", 0, null).apply { start(5_000, false) }
        val db = "http://127.0.0.1:${rtdb.listeningPort}"
        // The database address is set before block runs, and the finally stops the server and
        // clears it even when block throws.
        System.setProperty("hudson.wp.db_url", db)
        try { block(db) } finally { rtdb.stop(); System.clearProperty("hudson.wp.db_url") }
    }

    /** Runs the app until [check] holds (at most ~30 s of app time): the app paces its panel calls in real time. */
    private fun waitFor(host: Host, check: () -> Boolean) {
        var t = 0
        // Checks before each settle, so it returns at once when check already holds; at most 300
        // rounds of 100 ms, and it never fails on its own.
        while (!check() && t < 300) { host.settle(100); t++ }
    }

    /**
     * Returns the first TextView, depth first, whose text satisfies match, or null.
     */
    private fun findText(v: View, match: (String) -> Boolean): View? = when {
        v is TextView && match(v.text.toString()) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), match) }
        else -> null
    }

    /**
     * Returns the first EditText found depth first, or null.
     */
    private fun View.findEditText(): EditText? = when (this) {
        is EditText -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findEditText() }
        else -> null
    }

    /**
     * Gives the names of the categories still shown, in their order, for the assertions above.
     */
    private fun VodManagerActivity.visibleCategoriesForTest(): List<String> = visibleCategories().map { it.name }
}
