/*
 * Runs the Premium movie, series, taste, collection and share screens under Robolectric against
 * local panel, realtime-database and TMDB servers, then checks what the screens show and which
 * intents they start. Each test first seeds state: the VOD database, preferences, files in
 * filesDir, or a rewritten copy of panel.json served by a restarted PanelServer. It then starts a
 * screen through Host and polls, sleeping briefly and settling the host or idling the main looper,
 * until a view appears or a start is recorded. The database server is shared by the whole class,
 * while each test gets its own panel from setUp and stops it in tearDown.
 */
package com.obrivio.tv.ui.premium

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.Provider
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.data.TmdbEnrichmentCache
import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.databinding.ActivityPremiumMovieDetailsBinding
import com.obrivio.tv.databinding.ActivityPremiumSeriesDetailsBinding
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.PlayerActivity
import com.obrivio.tv.ui.PlayerRig
import com.obrivio.tv.ui.premium.vod.CollectionDetailActivity
import com.obrivio.tv.ui.premium.vod.RailsManifestStore
import com.obrivio.tv.ui.premium.vod.TasteActivity
import com.obrivio.tv.ui.premium.vod.TasteStore
import com.obrivio.tv.ui.share.ShareSheetActivity
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** The Premium details, taste, collection and share screens on the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class PremiumDetailsTest {
    /**
     * Tests that restart the panel with altered data reassign this field, so tearDown stops
     * whichever server is current.
     */
    private lateinit var panel: PanelServer
    private val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs once for the class, before and after every test in it.
     */
    companion object {
        // One realtime-database stand-in for the class: ShareCodeService keeps the first address it reads.
        private val db = com.obrivio.stubs.RtdbServer("127.0.0.1", 0, null)
        @JvmStatic @org.junit.BeforeClass fun startDb() {
            // Port 0 lets the system pick a free port. listeningPort is read only after start, so
            // the property below holds the real one.
            db.start(5_000, true)
            System.setProperty("hudson.wp.db_url", "http://127.0.0.1:${db.listeningPort}")
        }
        @JvmStatic @org.junit.AfterClass fun stopDb() = db.stop()
    }

    @Before fun setUp() { com.obrivio.tv.network.HostBreaker.onSuccess("127.0.0.1"); panel = PlayerRig.startPanel() }
    @After fun tearDown() { panel.stop() }

    /**
     * Upserts categories and items for one provider id and mode ("movies" or "series"), stamped
     * with the current time.
     */
    private fun seed(pid: String, mode: String, cats: List<XtreamCategory>, vararg items: VodItem) =
        VodDatabase.get(app).upsert(pid, mode, cats, items.toList(), System.currentTimeMillis())

    /**
     * Seeds three films: 1001 in Drama, 1002 in Comedy, and 1003 as a "VF - " copy of 1001 in the
     * VF Films category. With frenchCopy false, takeIf yields null and listOfNotNull drops 1003,
     * leaving only 1001 and 1002.
     */
    private fun seedMovies(frenchCopy: Boolean = true) = seed("primary-xtream", "movies", listOf(XtreamCategory("10", "Drama"), XtreamCategory("11", "Comedy"), XtreamCategory("12", "VF Films")),
        *listOfNotNull(VodItem("1001", "The Long Road", "10", containerExtension = "mp4", genres = listOf("Drama")),
            VodItem("1003", "VF - The Long Road", "12", containerExtension = "mp4", genres = listOf("Drama")).takeIf { frenchCopy },
            VodItem("1002", "Laugh Track", "11", containerExtension = "mp4", genres = listOf("Comedy"))).toTypedArray())

    /**
     * The first child of the content frame is the inflated layout root, which the generated
     * binding classes bind to.
     */
    private fun root(a: Activity): View = (a.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)

    /**
     * Depth-first search in child order that returns the first TextView whose text starts with the
     * given prefix, or null. For example, "Title" matches "Title 0" before "Title 1".
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString().startsWith(text) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** The next activity [a] starts, waiting for background work (without the host following it). */
    private fun nextStarted(a: Activity): Intent {
        // Up to 60 tries. Each sleeps 20 ms of real time so background threads can post their
        // work, then runs 100 ms of main-looper time, for roughly 1.2 s of real time in all.
        repeat(60) {
            shadowOf(a).nextStartedActivity?.let { return it }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Throws IllegalStateException, so the test fails here when no start was recorded.
        error("nothing was started")
    }

    /**
     * Opens the movie screen in category "10". It then waits 500 ms of real time plus a 2 s settle
     * so the loaded details are bound before the caller inspects them.
     */
    private fun movie(id: String, name: String): Activity = host.start(PremiumMovieDetailsActivity::class.java.name,
        Intent().putExtra("pmd_movie_id", id).putExtra("pmd_movie_name", name).putExtra("pmd_category_id", "10"))!!.also { Thread.sleep(500); host.settle(2_000) }

    /**
     * Expects two variant chips for 1001 because seedMovies added its VF copy 1003. Picking
     * "Français" must make the play action stream 1003, not 1001.
     */
    @Test fun movieDetailsOfferBothLanguagesAndPlayTheChosenOne() {
        seedMovies()
        val a = movie("1001", "The Long Road")
        val b = ActivityPremiumMovieDetailsBinding.bind(root(a))
        // The seeded item has no synopsis, so this text must appear after the screen loads. The
        // message argument shows the actual text on failure.
        assertTrue(b.premMdSyn.text.toString(), b.premMdSyn.text.contains("Two brothers"))
        assertEquals(2, b.premMdVariants.childCount)
        find(b.premMdVariants, "Français")!!.performClick()
        // The first child of the actions row is clicked as play; nextStarted then picks up the
        // PlayerActivity intent it records.
        b.premMdActions.getChildAt(0).performClick()
        val play = nextStarted(a)
        assertEquals("com.obrivio.tv.ui.PlayerActivity", play.component?.className)
        // The stream URL has the form base/movie/user/pass/id.ext, with the panel's demo
        // credentials and the chosen id, 1003.
        assertTrue(play.getStringExtra("extra_stream_url")!!, play.getStringExtra("extra_stream_url")!!.endsWith("/movie/demo/demo/1003.mp4"))
    }

    /**
     * 1002 has no copy, so the variants scroll is hidden. The second action is clicked and, after
     * a 1 s settle, the status line must report that no other TV is online.
     */
    @Test fun aMovieWithoutVariantsShowsNoneAndSendToTvSaysNoTvIsOnline() {
        seedMovies()
        val a = movie("1002", "Laugh Track")
        val b = ActivityPremiumMovieDetailsBinding.bind(root(a))
        assertEquals(View.GONE, b.premMdVariantsScroll.visibility)
        b.premMdActions.getChildAt(1).performClick()
        host.settle(1_000)
        assertEquals("No other TV is online.", b.premMdStatus.text.toString())
    }

    /** Each episode row shows the panel's length and synopsis for it. */
    @Test fun episodesShowTheirLengthAndSynopsis() {
        // Nothing is seeded, so the series and its episodes come only from the panel.
        val a = host.start(PremiumSeriesDetailsActivity::class.java.name,
            Intent().putExtra("psd_series_id", "5001").putExtra("psd_series_name", "Harbour Lights").putExtra("psd_category_id", "20"))!!
        val b = ActivityPremiumSeriesDetailsBinding.bind(root(a))
        // Up to 60 rounds of 100 ms sleep plus 100 ms settle until the first episode row is bound.
        repeat(60) { if (b.premSdEpisodes.childCount == 0) { Thread.sleep(100); host.settle(100) } }
        val row = com.obrivio.tv.databinding.ItemPremiumEpisodeBinding.bind(b.premSdEpisodes.getChildAt(0))
        assertEquals("45 min", row.premEpRuntime.text.toString())
        assertEquals("A newcomer arrives in town.", row.premEpSyn.text.toString())
    }

    /** With TMDB, an episode the panel leaves bare gets TMDB's synopsis in the season shown first (the series has no cover). */
    @Test fun aBareEpisodeOfTheFirstSeasonShowsTheTmdbSynopsis() {
        // Copies panel.json into a temp dir, with the plot removed from the first episode of
        // season "1" of the first series. Because the expected text is the same one the unaltered
        // panel gives, the assertion passes only if the synopsis is filled in from TMDB.
        val dir = Files.createTempDirectory("panel-bare").toFile()
        val data = JSONObject(File("stubs/data/panel.json").readText())
        data.getJSONArray("series").getJSONObject(0).getJSONObject("episodes").getJSONArray("1").getJSONObject(0).getJSONObject("info").remove("plot")
        File(dir, "panel.json").writeText(data.toString())
        // The panel from setUp is stopped first. Reassigning the field makes tearDown stop the new
        // one.
        panel.stop(); panel = PlayerRig.startPanel(dir)
        val tmdb = com.obrivio.stubs.TmdbServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, false) }
        try {
            // The base property and read token point TMDB lookups at the local server; finally
            // clears the property so later tests do not inherit it.
            System.setProperty("hudson.tmdb.base", "http://127.0.0.1:${tmdb.listeningPort}/3")
            com.obrivio.tv.data.AppPreferences.get(app).tmdbReadToken = "stub-read-token"
            val a = host.start(PremiumSeriesDetailsActivity::class.java.name,
                Intent().putExtra("psd_series_id", "5001").putExtra("psd_series_name", "Harbour Lights").putExtra("psd_category_id", "20"))!!
            val b = ActivityPremiumSeriesDetailsBinding.bind(root(a))
            // Returns an empty string while no row exists yet, so the polling loop below keeps
            // waiting instead of throwing.
            fun syn() = b.premSdEpisodes.getChildAt(0)?.let { com.obrivio.tv.databinding.ItemPremiumEpisodeBinding.bind(it).premEpSyn.text.toString() }.orEmpty()
            repeat(60) { if (syn().isEmpty()) { Thread.sleep(100); host.settle(100) } }
            assertEquals("A newcomer arrives in town.", syn())
        } finally { tmdb.stop(); System.clearProperty("hudson.tmdb.base") }
    }

    /** Binge on a catalog entry ("provider::id") gives the player the panel's series id, so its next-episode card names E2. */
    @Test fun bingeFromACatalogEntryShowsTheNextEpisodeInThePlayer() {
        // The series id carries a provider prefix, "primary-xtream::5001". The player must still
        // end up with the panel's own series id to name episode two.
        val a = host.start(PremiumSeriesDetailsActivity::class.java.name,
            Intent().putExtra("psd_series_id", "primary-xtream::5001").putExtra("psd_series_name", "Harbour Lights").putExtra("psd_category_id", "20"))!!
        val b = ActivityPremiumSeriesDetailsBinding.bind(root(a))
        repeat(60) { if (b.premSdEpisodes.childCount == 0) { Thread.sleep(100); host.settle(100) } }
        find(b.premSdActions, "⏭  Binge")!!.performClick()
        // The shadow only records the player intent, so the test launches PlayerActivity itself
        // with that recorded intent.
        val p = host.start(PlayerActivity::class.java.name, nextStarted(a)) as PlayerActivity
        repeat(60) { if (p.binding.nextEpisodeText.text.isEmpty()) { Thread.sleep(100); host.settle(100) } }
        assertEquals("Harbour Lights - S01E02 - The Storm", p.binding.nextEpisodeText.text.toString())
    }

    @Test fun seriesDetailsMergeTheSeasonASecondProviderAddsAndPlayItFromThere() {
        val dir = Files.createTempDirectory("panel2").toFile()
        val data = JSONObject(File("stubs/data/panel.json").readText())
        // Replaces the series list with a single copy of the first series, parsed back from its
        // string form. The copy is renumbered 7001 and given only season 3, with one episode,
        // 70031.
        data.put("series", JSONArray().put(JSONObject(data.getJSONArray("series").getJSONObject(0).toString())
            .put("series_id", 7001).put("episodes", JSONObject().put("3", JSONArray().put(JSONObject()
                .put("id", "70031").put("episode_num", 1).put("title", "Harbour Lights - S03E01 - Winter").put("container_extension", "mp4"))))))
        File(dir, "panel.json").writeText(data.toString())
        // A second panel on its own port, stopped in finally; the setUp panel keeps serving the
        // primary provider.
        val second = PanelServer("127.0.0.1", 0, dir).apply { start(5_000, false) }
        try {
            val base2 = "http://127.0.0.1:${second.listeningPort}"
            ProviderRepository.get(app).addProvider(Provider("p2", "Second", Provider.Type.XTREAM, base2, "demo", "demo"))
            // Seeds p2's series catalog with 7001 under the same name and category as 5001, so the
            // details screen can merge the two.
            seed("p2", "series", listOf(XtreamCategory("20", "Drama Series")), VodItem("7001", "Harbour Lights", "20"))
            val a = host.start(PremiumSeriesDetailsActivity::class.java.name,
                Intent().putExtra("psd_series_id", "5001").putExtra("psd_series_name", "Harbour Lights").putExtra("psd_category_id", "20"))!!
            val b = ActivityPremiumSeriesDetailsBinding.bind(root(a))
            // Waits for three season chips. The third (index 2) is the season p2 adds, which the
            // stream URL check below confirms by landing on base2.
            repeat(60) { if (b.premSdSeasonRow.childCount < 3) { Thread.sleep(100); host.settle(100) } }
            assertEquals(3, b.premSdSeasonRow.childCount)
            b.premSdSeasonRow.getChildAt(2).performClick()
            b.premSdEpisodes.getChildAt(0).performClick()
            // The episode from the second provider streams as base2/series/user/pass/70031.mp4.
            assertEquals("$base2/series/demo/demo/70031.mp4", nextStarted(a).getStringExtra("extra_stream_url"))
        } finally { second.stop() }
    }

    @Test fun tasteCalibrationLearnsThePickedGenres() {
        com.obrivio.tv.data.AppPreferences.get(app).vodDbMode = true // "VOD SQL Engine (dev)": the titles come from the database
        val cats = listOf(XtreamCategory("10", "Drama"), XtreamCategory("11", "Comedy"))
        // 24 films alternating by index: even ones are Drama in category 10, odd ones are Comedy
        // in category 11. For example, i = 3 gives id "2003", "Title 3", Comedy.
        seed("primary-xtream", "movies", cats, *Array(24) { i ->
            VodItem("${2000 + i}", "Title $i", if (i % 2 == 0) "10" else "11", genres = listOf(if (i % 2 == 0) "Drama" else "Comedy"))
        })
        val a = host.start(TasteActivity::class.java.name, Intent())!!
        repeat(30) { if (find(root(a), "Title") == null) { Thread.sleep(100); host.settle(100) } }
        // Four rounds. Each picks the first card whose title starts with "Title" (clicking its
        // parent), then presses Next, or Done once Next is gone.
        repeat(4) {
            (find(root(a), "Title")!!.parent as View).performClick()
            (find(root(a), "Next") ?: find(root(a), "Done"))!!.performClick()
            host.settle(500)
        }
        // A view starting with "You're" is taken as the finished screen.
        assertTrue(find(root(a), "You're") != null)
        // The taste is read for the active profile and the "movies" mode; picking cards must have
        // left some genre weights.
        val taste = TasteStore(app).read(VodProgressStore(app).activeProfileId, "movies")
        assertTrue(taste.prefGenreWeights.toString(), taste.prefGenreWeights.isNotEmpty())
    }

    /** With the engine off (the default), each round offers the panel's films On Demand loads, with the TMDB cache's genres. */
    @Test fun tasteCalibrationOffersThePanelFilmsWithTheDefaultSettings() {
        // Robolectric's disk reports no free space, and the app's launch-time housekeeping (on IO) then evicts the TMDB cache.
        org.robolectric.shadows.ShadowStatFs.registerStats(app.filesDir, 1_000_000, 1_000_000, 1_000_000)
        // Builds seven films, ids 3001 to 3007, each a copy of the stub's first film renamed "Film
        // <genre>". Each gets an enrichment entry keyed by normalizeMovieKey of that name, with
        // TMDB id 900101 + i and one genre. For example, i = 2 gives stream 3002, "Film Thriller",
        // id 900103, genre Thriller.
        val dir = Files.createTempDirectory("panel7").toFile()
        val data = JSONObject(File("stubs/data/panel.json").readText())
        val genres = listOf("Drama", "Comedy", "Thriller", "Horror", "Romance", "Western", "Animation")
        val films = JSONArray(); val enrichment = JSONObject()
        genres.forEachIndexed { i, g ->
            films.put(JSONObject(data.getJSONArray("vod_streams").getJSONObject(0).toString()).put("stream_id", 3001 + i).put("name", "Film $g"))
            enrichment.put(MergedVodCatalog.normalizeMovieKey("Film $g"), JSONObject().put("id", "${900101 + i}").put("title", "Film $g").put("genres", JSONArray().put(g)))
        }
        // put replaces vod_streams on data and returns data, so the file gets the seven films.
        File(dir, "panel.json").writeText(data.put("vod_streams", films).toString())
        panel.stop(); panel = PlayerRig.startPanel(dir)
        // The enrichment file is written before init so the cache can load it.
        File(app.filesDir, "enrichment_vod.json").writeText(JSONObject().put("movies", enrichment).toString())
        TmdbEnrichmentCache.init(app, kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO))
        // Waits up to 50 × 50 ms for the cache to answer for "Film Drama" before the screen is
        // opened.
        repeat(50) { if (TmdbEnrichmentCache.movieByKey(MergedVodCatalog.normalizeMovieKey("Film Drama")) == null) Thread.sleep(50) }
        // Drops any earlier preloaded catalog so the taste screen loads the films of the restarted
        // panel.
        com.obrivio.tv.ui.premium.vod.PremiumVodPreloadCache.invalidate()
        val a = host.start(TasteActivity::class.java.name, Intent())!!
        repeat(50) { if (find(root(a), "Film") == null) { Thread.sleep(100); host.settle(100) } }
        val picked = HashSet<String>()
        repeat(4) { // every round, the last one too, offers films to pick
            val card = find(root(a), "Film") as TextView
            // Records each picked card's genre by stripping the "Film " prefix.
            picked += card.text.removePrefix("Film ").toString(); (card.parent as View).performClick()
            (find(root(a), "Next") ?: find(root(a), "Done"))!!.performClick()
            host.settle(500)
        }
        assertTrue(find(root(a), "You're") != null)
        // Takes the first line after "Top genres: " and splits it on ", ". Every top genre listed
        // must be one that was picked, e.g. top [Drama] against picked {Drama, Comedy, …}.
        val top = (find(root(a), "Top genres: ") as TextView).text.lines().first().removePrefix("Top genres: ").split(", ")
        assertTrue("$top of $picked", picked.containsAll(top))
    }

    /** The collection "c1" of the rails manifest, of films (tmdbId, title, year), opened once its titles are looked up. */
    private fun collection(vararg films: Triple<String, String, String>): Activity {
        // The manifest holds one collection, "c1", whose items are the given (tmdbId, title, year)
        // triples.
        File(app.filesDir, "rails_manifest_cache.json").writeText(JSONObject().put("version", 1).put("collections", JSONArray().put(JSONObject()
            .put("id", "c1").put("title", "The Road Collection").put("items", JSONArray(films.map { (id, t, y) ->
                JSONObject().put("tmdbId", id).put("title", t).put("year", y) })))).toString())
        // Clears the private memo on the RailsManifestStore object through reflection, so the next
        // read uses the file just written.
        RailsManifestStore::class.java.getDeclaredField("memo").apply { isAccessible = true }.set(RailsManifestStore, null)
        val a = host.start(CollectionDetailActivity::class.java.name, Intent().putExtra(CollectionDetailActivity.EXTRA_COLLECTION_ID, "c1"))!!
        // Up to 300 rounds of 50 ms sleep plus 200 ms settle while "Finding titles" is still
        // shown. The activity is returned even if it never goes away.
        repeat(300) { if (find(root(a), "Finding titles") != null) { Thread.sleep(50); host.settle(200) } }
        return a
    }

    @Test fun collectionBingePlaysTheCarriedTitleAndMarksTheMissingOne() {
        com.obrivio.tv.data.AppPreferences.get(app).vodDbMode = true // "VOD SQL Engine (dev)": the titles are looked up in the database
        // Only 1001 and 1002 are seeded, so the collection's second title, The Road Back, has no
        // match.
        seedMovies(frenchCopy = false)
        val a = collection(Triple("900001", "The Long Road", "2024"), Triple("900009", "The Road Back", "2026"))
        // The row for the missing title must end with "not in your catalog", and the Binge label
        // counts only the one carried title.
        assertTrue(find(root(a), "2. The Road Back (2026)")!!.let { (it as TextView).text.endsWith("not in your catalog") })
        find(root(a), "▶  Binge 1 titles")!!.performClick()
        assertTrue(nextStarted(a).getStringExtra("extra_stream_url")!!.endsWith("/movie/demo/demo/1001.mp4"))
    }

    /** With the engine off (the default), the titles are found in the catalog On Demand shows, loaded from the panel. */
    @Test fun collectionOfTwoPanelFilmsPlaysTheFirstWithTheDefaultSettings() {
        // Drops any earlier preloaded catalog so the collection's titles are matched against the
        // panel's current films.
        com.obrivio.tv.ui.premium.vod.PremiumVodPreloadCache.invalidate()
        val a = collection(Triple("900001", "The Long Road", "2024"), Triple("900002", "Laugh Track", "2025"))
        // Both rows must be matched, so neither ends with the missing marker.
        for (t in listOf("1. The Long Road (2024)", "2. Laugh Track (2025)")) assertTrue(t, !(find(root(a), t) as TextView).text.endsWith("not in your catalog"))
        find(root(a), "▶  Binge 2 titles")!!.performClick()
        assertTrue(nextStarted(a).getStringExtra("extra_stream_url")!!.endsWith("/movie/demo/demo/1001.mp4"))
    }

    /** Binge plays the second film when the first ends, and the collection is back after it. */
    @Test fun collectionBingePlaysEachFilmWhenTheOneBeforeEnds() {
        // Registers decoders so the player can actually play the films.
        PlayerRig.registerDecoders()
        com.obrivio.tv.ui.premium.vod.PremiumVodPreloadCache.invalidate()
        val a = collection(Triple("900001", "The Long Road", "2024"), Triple("900002", "Laugh Track", "2025"))
        find(root(a), "▶  Binge 2 titles")!!.performClick()
        // Polls up to 300 rounds of 50 ms sleep plus 100 ms settle, then fails with the given
        // description.
        fun until(what: String, cond: () -> Boolean) { repeat(300) { if (cond()) return; Thread.sleep(50); host.settle(100) }; error("timed out: $what") }
        // Succeeds only when the current activity is a PlayerActivity streaming 1002 and its
        // player reports playing.
        until("the second film plays") { (host.current as? PlayerActivity)?.let { it.streamUrl.endsWith("/1002.mp4") && it.vodPlayer?.isPlaying == true } == true }
        (host.current as PlayerActivity).vodPlayer!!.let { it.seekTo(it.duration - 1_000) }
        // Seeking to 1 s before the end lets the second film finish. The wait then needs the
        // host's current activity to be the very collection instance opened above.
        until("the collection is back") { host.current === a }
    }

    @Test fun shareSheetSendsTheTitleToAHeldCodeAndNothingToAnUnknownOne() {
        // Uses the same database address that startDb put in the system property.
        val rtdb = com.obrivio.tv.watchparty.transport.FirebaseRtdbTransport(System.getProperty("hudson.wp.db_url")!!)
        // Registers the code gran42 under the profile "Gran".
        kotlinx.coroutines.runBlocking { rtdb.put("codes/gran42", JSONObject().put("profile", "Gran")) }
        // Depth-first search for the EditText carrying the code field's hint.
        fun hinted(v: View): android.widget.EditText? = if (v is android.widget.EditText && v.hint?.toString() == "e.g. 0985kat") v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { hinted(g.getChildAt(it)) } }
        // Opens the share sheet for movie 1001, checks the dialog's title, types the code and
        // presses Send. It then waits a fixed 30 rounds of 50 ms sleep plus 100 ms settle for the
        // lookup and write.
        fun send(code: String): Activity {
            val a = host.start(ShareSheetActivity::class.java.name, Intent().putExtra("share_item_id", "1001")
                .putExtra("share_type", "movie").putExtra("share_title", "The Long Road"))!!
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(find(dialog.window!!.decorView, "Share “The Long Road”") != null)
            hinted(dialog.window!!.decorView)!!.setText(code)
            find(dialog.window!!.decorView, "Send")!!.performClick()
            repeat(30) { Thread.sleep(50); host.settle(100) }
            return a
        }
        // A code nobody holds: nothing is sent, and the sheet's screen closes with it.
        val a = send("nobody1")
        assertEquals("Code not found: nobody1", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // Focus is handed back directly, after which the screen must already be finishing.
        a.onWindowFocusChanged(true)
        assertTrue(a.isFinishing)
        // A held code gets the suggestion in its inbox.
        send("GRAN42")
        assertEquals("Sent to Gran", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        val inbox = kotlinx.coroutines.runBlocking { rtdb.get("inbox/gran42") }!!
        // Only one invite was sent, so the first key of the inbox is taken as that invite.
        val invite = inbox.getJSONObject(inbox.keys().next())
        assertEquals(listOf("suggestion", "1001", "The Long Road"), listOf(invite.getString("kind"), invite.getString("contentId"), invite.getString("title")))
    }

    /** Next pressed twice before the round is saved moves on one round, not two. */
    @Test fun tasteCalibrationNextPressedTwiceMovesOnOneRound() {
        com.obrivio.tv.data.AppPreferences.get(app).vodDbMode = true // "VOD SQL Engine (dev)": the titles come from the database
        // Twelve Drama films in one category, enough to fill the first round.
        seed("primary-xtream", "movies", listOf(XtreamCategory("10", "Drama")), *Array(12) { i -> VodItem("${2000 + i}", "Title $i", "10", genres = listOf("Drama")) })
        val a = host.start(TasteActivity::class.java.name, Intent())!!
        repeat(30) { if (find(root(a), "Title") == null) { Thread.sleep(100); host.settle(100) } }
        (find(root(a), "Title")!!.parent as View).performClick()
        // Next is clicked twice with no settle in between, so the second click lands before the
        // round is saved.
        find(root(a), "Next")!!.performClick(); find(root(a), "Next")!!.performClick()
        host.settle(500)
        assertTrue(find(root(a), "Round 2 of 3") != null)
    }

    /** The last round offers first the films of the genre picked in the rounds (stored as "Comedy", matched by any case). */
    @Test fun tasteCalibrationOffersThePickedGenreFirstInTheLastRound() {
        com.obrivio.tv.data.AppPreferences.get(app).vodDbMode = true // "VOD SQL Engine (dev)": the titles come from the database
        // 40 films: indices 0 to 19 are Drama in category 10, and 20 to 39 are Comedy in category
        // 11. For example, i = 25 gives id "2025", "Comedy 25", category 11.
        seed("primary-xtream", "movies", listOf(XtreamCategory("10", "Drama"), XtreamCategory("11", "Comedy")), *Array(40) { i ->
            (if (i < 20) "Drama" else "Comedy").let { g -> VodItem("${2000 + i}", "$g $i", if (i < 20) "10" else "11", genres = listOf(g)) }
        })
        val a = host.start(TasteActivity::class.java.name, Intent())!!
        repeat(30) { if (find(root(a), "Drama") == null) { Thread.sleep(100); host.settle(100) } }
        // Three rounds, each picking a Comedy card and pressing Next, which leads into the last
        // round.
        repeat(3) {
            (find(root(a), "Comedy")!!.parent as View).performClick()
            find(root(a), "Next")!!.performClick()
            host.settle(500)
        }
        assertTrue(find(root(a), "Pick what you'd love to watch") != null)
        // The first child of the root's third child must hold a Comedy card, meaning the picked
        // genre is offered first.
        assertTrue(find(((root(a) as ViewGroup).getChildAt(2) as ViewGroup).getChildAt(0), "Comedy") != null)
    }
}
