/*
 * Shows one premium on-demand route as a hero area above a vertical list of horizontal card rows.
 * Construction launches load on a main-thread scope. It shows a quick row list at once, taken from
 * the process-wide memory cache, the saved JSON layout or skeleton rows. It then loads the merged
 * catalog off the main thread, rebuilds the rows, stores them in memory and preferences, and
 * splices in network rails last. The route flags and mode drive keepCategoryName and keepItem,
 * which decide which categories and titles appear. The mutable shelves list is the shared state
 * RowAdapter reads, and every change to it is followed by notifyDataSetChanged. Focusing a card
 * updates the hero, clicking opens details, and MENU or a long press adds the quick menu overlay,
 * which hides the main content until it is removed.
 */
package com.obrivio.tv.ui.premium.vod

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.ParentalGate
import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.databinding.ItemPremiumVodCardBinding
import com.obrivio.tv.databinding.ItemPremiumVodPosterCardBinding
import com.obrivio.tv.databinding.ItemPremiumVodRowBinding
import com.obrivio.tv.databinding.ViewPremiumVodBinding
import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.ui.NavigationRouter
import com.obrivio.tv.ui.premium.PremiumPalette
import com.obrivio.tv.ui.premium.PremiumRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * The Premium On Demand panel (routes ON_DEMAND, TV_SHOWS, ASIAN, PODCAST, ADULT): a hero for the
 * focused title over shelves of cards. Shelves show at once from the last layout (or skeleton
 * shelves from the local database), then the merged catalog builds them fresh: the Discover row
 * with the mood selector under it, the mood rail, Top 10 and the TMDB curated rails, the admin's
 * custom rails and collections, then one shelf per category. OK opens the Premium details screen,
 * MENU the quick menu; the Discover row's action card opens the taste calibration.
 */
class PremiumVodView(context: Context, val route: PremiumRoute) : FrameLayout(context) {

    /** A row of cards; [items] is filled lazily for category shelves. */
    class Shelf(
        val title: String,
        var items: List<VodItem>,
        val ranked: Boolean = false,
        val categoryId: String? = null,
        val collectionId: String? = null,
    )

    /** A TMDB list rail; [fetch] gets its titles (tv: the series side). */
    class CuratedRail(val title: String, val fetch: (TmdbClient, Boolean) -> List<TmdbClient.ListedMovie>)

    companion object {
        /**
         * SharedPreferences file holding one JSON array of shelves per layoutStorageKey;
         * clearPersistedLayout wipes every key at once.
         */
        private const val LAYOUT_PREFS = "prem_vod_layout"
        /** Built shelves per route+profile, shared by every panel instance of the process. */
        private val shelfCache = HashMap<String, List<Shelf>>()

        /**
         * Each lambda gets the client and whether the series side is wanted; only the trending
         * rail returns anything for series, by taking 40 trending art entries, keeping mediaType
         * "tv" and wrapping each as a ListedMovie with an empty third field and a 0.0 score.
         */
        private val CURATED = listOf(
            CuratedRail("Trending This Week") { c, tv -> if (tv) c.getTrendingArt(40).filter { it.mediaType == "tv" }
                .map { TmdbClient.ListedMovie(it.tmdbId, it.title, "", it.posterUrl, it.backdropUrl, 0.0) } else c.getTrendingMovies() },
            CuratedRail("Popular Right Now") { c, tv -> if (tv) emptyList() else c.getPopularMovies() },
            CuratedRail("Critically Acclaimed") { c, tv -> if (tv) emptyList() else c.getTopRatedMovies() },
        )

        /**
         * Empties every route and profile entry under the same lock that load uses, so the next
         * load falls back to the disk layout or skeleton rows.
         */
        fun invalidateShelfCache() = synchronized(shelfCache) { shelfCache.clear() }

        fun clearPersistedLayout(context: Context) {
            context.getSharedPreferences(LAYOUT_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        }

        /** The shelves last shown under [key] (titles, ids, covers), or empty. */
        fun readLayoutCache(context: Context, key: String): List<Shelf> = runCatching {
            // A missing key returns empty directly, and any malformed JSON throws inside
            // runCatching, which also yields an empty list.
            val raw = context.getSharedPreferences(LAYOUT_PREFS, Context.MODE_PRIVATE).getString(key, null) ?: return emptyList()
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A shelf saved without an items array is restored with no cards instead of
                // failing the whole read.
                val its = o.optJSONArray("items") ?: JSONArray()
                Shelf(o.optString("title"), (0 until its.length()).map { j ->
                    val v = its.getJSONObject(j)
                    // Blank cover and extension strings become null again, mirroring the "" that
                    // writeLayoutCache stores for null; a missing pid defaults to
                    // "primary-xtream".
                    VodItem(v.optString("id"), v.optString("name"), v.optString("cat"), coverUrl = v.optString("cover").ifBlank { null },
                        containerExtension = v.optString("ext").ifBlank { null }, sourceProviderId = v.optString("pid", "primary-xtream"),
                        tmdbId = v.optString("tmdb"))
                }, o.optBoolean("ranked"), o.optString("cat").ifBlank { null })
            }
        }.getOrDefault(emptyList())

        /**
         * Best effort: any JSON or preference failure is swallowed by runCatching and the previous
         * saved layout stays.
         */
        private fun writeLayoutCache(context: Context, key: String, shelves: List<Shelf>) = runCatching {
            val arr = JSONArray()
            // Placeholder shelves whose titles start with "__" (the mood selector and mood rail)
            // and collection shelves are not saved; for example [Discover, __moods__,
            // __mood_rail__, Collection: X, Action] is stored as [Discover, Action].
            shelves.filter { !it.title.startsWith("__") && it.collectionId == null }.forEach { s ->
                val its = JSONArray()
                // At most 20 cards per shelf are saved, so a 60-card category comes back with 20
                // until the catalog rebuild replaces it.
                s.items.take(20).forEach { v ->
                    its.put(JSONObject().put("id", v.id).put("name", v.name).put("cat", v.categoryId).put("cover", v.coverUrl ?: "")
                        .put("ext", v.containerExtension ?: "").put("pid", v.sourceProviderId).put("tmdb", v.tmdbId))
                }
                // A null categoryId is saved as "", which readLayoutCache turns back into null, so
                // only category shelves come back with an id.
                arr.put(JSONObject().put("title", s.title).put("ranked", s.ranked).put("cat", s.categoryId ?: "").put("items", its))
            }
            // apply() commits asynchronously, so load does not wait on disk here.
            context.getSharedPreferences(LAYOUT_PREFS, Context.MODE_PRIVATE).edit().putString(key, arr.toString()).apply()
        }
    }

    /**
     * Attached to this FrameLayout, so binding.root is the first child and overlays added later
     * stack above it.
     */
    private val binding = ViewPremiumVodBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Main dispatcher, so view updates in load run on the UI thread while heavy steps hop to IO;
     * cancelled when the view detaches.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private val prefs = AppPreferences.get(context)
    /**
     * If the progress store cannot be read the profile is "", giving keys such as "ON_DEMAND:".
     */
    private val profileId: String = runCatching { VodProgressStore(context).activeProfileId }.getOrDefault("")

    /**
     * Only TV_SHOWS reads the series side; ASIAN, PODCAST, ADULT and ON_DEMAND all use the movie
     * side.
     */
    val mode: MergedVodCatalog.Mode = if (route == PremiumRoute.TV_SHOWS) MergedVodCatalog.Mode.SERIES else MergedVodCatalog.Mode.MOVIES
    val asian = route == PremiumRoute.ASIAN
    val adult = route == PremiumRoute.ADULT
    private val podcast = route == PremiumRoute.PODCAST
    private val modeKey get() = if (mode == MergedVodCatalog.Mode.SERIES) "series" else "movies"

    /** The primary provider's store once it is synced, else the merged one (as the search does). */
    val vodStorePid: String
        get() = runCatching {
            val db = VodDatabase.get(context)
            // Picks the merged store only when the primary store has never been synced for this
            // mode and the merged one has; for example primary 0 and merged non-zero gives
            // "__merged__", while both at 0 gives "primary-xtream".
            if (db.updatedAt("primary-xtream", modeKey) > 0L || db.updatedAt("__merged__", modeKey) <= 0L) "primary-xtream" else "__merged__"
        }.getOrDefault("primary-xtream")
    val lowRam: Boolean = runCatching { (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice }.getOrDefault(false)
    /**
     * True on low-RAM devices or when the heap limit is under 256 MiB; this turns off the hero
     * poster crossfade, while lowRam alone also caps backdrop requests at 960x540.
     */
    val heapConstrained: Boolean = lowRam || Runtime.getRuntime().maxMemory() < 256L * 1024 * 1024
    /**
     * Keys the memory cache and the saved layout, so the same route under two profiles keeps
     * separate layouts.
     */
    val layoutStorageKey: String get() = "${route.name}:$profileId"

    val heroArt: ImageView get() = binding.premVodHeroArt
    /**
     * Once set, later showShelves calls leave the hero alone; only card focus and the surprise
     * pick change it afterwards.
     */
    var heroSeeded = false
    var shelves: MutableList<Shelf> = ArrayList()
    var moodSelectorView: View? = null
    /**
     * True only when the "__moods__" shelf sits right after "Discover"; a "Shared with You" shelf
     * built between them makes it false.
     */
    val moodPinnedUnderDiscover: Boolean get() = shelves.indexOfFirst { it.title == "__moods__" }.let { it > 0 && shelves[it - 1].title == "Discover" }
    var surpriseNum: TextView? = null
    /**
     * Main-looper handler for the countdown ticks; cleared on detach and at the start of every
     * countdown.
     */
    val surpriseHandler = Handler(Looper.getMainLooper())

    /**
     * Null until a catalog load succeeds, so routeItems, the Discover shuffle and the banner
     * lookup are empty before then.
     */
    private var catalog: MergedVodCatalog.MergedVod? = null
    private var categoryNames: Map<String, String> = emptyMap()
    /**
     * Keyed by cleaned, lowercased title; when two items clean to the same key, associateBy keeps
     * the last one.
     */
    private var titleIndex: Map<String, VodItem> = emptyMap()
    /**
     * Read lazily by currentTaste and replaced by ingestTaste.
     */
    private var taste: TasteStore.Taste? = null
    private val rowAdapter = RowAdapter()

    init {
        setBackgroundColor(PremiumPalette.navy)
        binding.premVodRows.layoutManager = LinearLayoutManager(context)
        binding.premVodRows.adapter = rowAdapter
        binding.premVodHeroKicker.text = route.label.uppercase()
        // Play and info do nothing until a hero item has been set.
        binding.premVodBtnPlay.setOnClickListener { heroItem?.let(::open) }
        binding.premVodBtnInfo.setOnClickListener { heroItem?.let(::showQuickMenu) }
        // Loading starts during construction, before the view is attached.
        scope.launch { load() }
    }

    override fun onDetachedFromWindow() {
        // Pending countdown ticks are removed and the scope is cancelled, so an in-flight load
        // stops before touching detached views.
        surpriseHandler.removeCallbacksAndMessages(null)
        scope.cancel()
        super.onDetachedFromWindow()
    }

    // ── loading ─────────────────────────────────────────────────────────────────

    suspend fun load() {
        val quick = withContext(Dispatchers.IO) {
            // Order is memory cache, then the saved layout, then skeleton rows; the cache is read
            // under its lock because every panel instance shares it.
            synchronized(shelfCache) { shelfCache[layoutStorageKey] } ?: readDiskShelves(this@PremiumVodView).ifEmpty { skeletonShelves(this@PremiumVodView) }
        }
        if (quick.isNotEmpty()) showShelves(quick)
        else setStatus(if (withContext(Dispatchers.IO) { catalogReady(this@PremiumVodView) }) "" else "Loading ${route.label}…")
        binding.premVodSpinner.visibility = View.VISIBLE
        // A failed preload becomes null rather than throwing, and the spinner is hidden on both
        // paths.
        val merged = runCatching { withContext(Dispatchers.IO) { PremiumVodPreloadCache.getOrLoad(context, mode) } }.getOrNull()
        binding.premVodSpinner.visibility = View.GONE
        if (merged == null) {
            // The error text only replaces the status when nothing quick is on screen; the status
            // view still becomes a retry target either way.
            if (quick.isEmpty()) setStatus("Couldn't load ${route.label}. Press OK to retry.")
            binding.premVodStatus.setOnClickListener { scope.launch { loadRetry(this@PremiumVodView) } }
            return
        }
        catalog = merged
        // These maps feed hero metadata, keepItem's adult-category check and findCarriedByTitle.
        categoryNames = merged.categories.associate { it.id to it.name }
        titleIndex = merged.items.associateBy { cleanDisplayTitle(it.name).lowercase() }
        // A taste ingestion failure is ignored so the shelves are still built.
        withContext(Dispatchers.IO) { runCatching { runIngestTaste(this@PremiumVodView) } }
        val built = withContext(Dispatchers.IO) { buildShelves(this@PremiumVodView, merged) }
        // Cached in memory before the disk write, so another panel for the same key can reuse it
        // at once.
        synchronized(shelfCache) { shelfCache[layoutStorageKey] = built }
        withContext(Dispatchers.IO) { writeLayoutCache(context, layoutStorageKey, built) }
        showShelves(built)
        // Set after showShelves because showShelves clears the status.
        if (built.isEmpty()) setStatus("Nothing here yet.")
        // TMDB rails come after; they need the network.
        val curated = withContext(Dispatchers.IO) { freshShelves(this@PremiumVodView, merged) }
        if (curated.isNotEmpty()) {
            // Curated rails go right after the mood rail, else before the first category shelf,
            // else at the top (-1 coerced to 0); for [Discover, __moods__, __mood_rail__, Action]
            // the index is 3.
            val at = shelves.indexOfFirst { it.title == "__mood_rail__" }.let { if (it >= 0) it + 1 else shelves.indexOfFirst { s -> s.categoryId != null }.coerceAtLeast(0) }
            // Added only to the live list after both caches were written, so a later quick load
            // shows the layout without these rails.
            shelves.addAll(at.coerceAtMost(shelves.size), curated)
            rowAdapter.notifyDataSetChanged()
        }
    }

    private fun setStatus(text: String) {
        binding.premVodStatus.text = text
        // A blank text hides the status line instead of leaving an empty gap.
        binding.premVodStatus.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    private fun showShelves(list: List<Shelf>) {
        // Copied into a new mutable list, so later inserts and removals do not touch the caller's
        // or the cache's list.
        shelves = list.toMutableList()
        binding.premVodSkeleton.visibility = View.GONE
        setStatus("")
        rowAdapter.notifyDataSetChanged()
        val first = list.firstOrNull { it.items.isNotEmpty() }?.items?.firstOrNull()
        // The hero is seeded from the first card of the first non-empty shelf, and only once per
        // view.
        if (first != null && !heroSeeded) { heroSeeded = true; updateHero(first) }
        val banner = buildFeaturedBanner()
        binding.premVodBannerDots.removeAllViews()
        // One 6dp dot with a 4dp gap per featured banner entry, at most five, rebuilt on every
        // showShelves.
        banner.take(5).forEach { _ -> binding.premVodBannerDots.addView(View(context).apply { setBackgroundColor(PremiumPalette.ink3) }, LinearLayout.LayoutParams(dp(6), dp(6)).apply { marginEnd = dp(4) }) }
    }

    /** Discover, the mood selector and rail, Top 10 from the catalog, custom rails, collections, then the categories. */
    suspend fun buildShelves(merged: MergedVodCatalog.MergedVod): List<Shelf> {
        // Shelf order is Discover, Shared with You, the mood selector and mood rail, custom rails,
        // collections, then one shelf per category (or adult buckets).
        val out = ArrayList<Shelf>()
        out += discoverShelf()
        // Titles other households shared, newest first.
        val byId = merged.items.associateBy { it.id }
        val type = if (isSeries()) "series" else "movie"
        // A failing share inbox yields no shelf; suggestions are matched by contentId to carried
        // titles, so uncarried ones drop out, and the shelf appears only when non-empty, capped at
        // 20.
        runCatching { com.obrivio.tv.share.ShareInbox.suggestionsBySender().values.flatten() }.getOrDefault(emptyList())
            .filter { it.type == type }.sortedWith(compareByShareRecency()).mapNotNull { byId[it.contentId] }.distinct()
            .takeIf { it.isNotEmpty() }?.let { out += Shelf("Shared with You", it.take(20)) }
        // The adult route gets neither the mood selector nor a mood rail.
        if (!adult) {
            out += Shelf("__moods__", emptyList())
            // The mood rail is added only when a mood is stored and its items are non-empty.
            currentMoodKey()?.let { key -> loadMoodRailItems().takeIf { it.isNotEmpty() }?.let { out += Shelf("__mood_rail__", it) } }
        }
        val manifest = runCatching { RailsManifestStore.current(context) }.getOrNull()
        // The asian route uses the manifest's asian section and the others pick by series flag; a
        // missing manifest means no custom rails.
        val mm = if (asian) manifest?.asian else manifest?.forMode(isSeries())
        mm?.custom?.forEach { rail -> rebuildCustomRail(rail, merged)?.let { out += it } }
        // Collections appear only on the movie side outside the adult route; their cards carry
        // collectionId, so open sends them to the collection screen.
        if (!isSeries() && !adult) manifest?.collections?.forEach { c ->
            out += Shelf("Collection: ${c.title}", c.items.map { VodItem("tmdb-${it.tmdbId}", it.title, "", coverUrl = RailsManifestStore.tmdbPoster(it.posterPath), tmdbId = it.tmdbId) }, collectionId = c.id)
        }
        val cats = merged.categories.filter { keepCategoryName(it.name) }
        val byCat = merged.items.groupBy { it.categoryId }
        // On the adult route, the items of every kept category are pooled and bucketed by first
        // word instead of one shelf per category.
        if (adult) out += bucketAdultItems(cats.flatMap { byCat[it.id].orEmpty() })
        else cats.take(200).forEach { c ->
            var items = consolidateForDisplay(byCat[c.id].orEmpty()).let { if (currentTaste().genreWeights.isNotEmpty()) rankByTaste(it) else it }.take(60)
            // Asian dramas and anime: newest first.
            if (asian) items = items.sortedWith(KdramaShelvesYearDescending<VodItem>(HashMap(items.associate { it.id to (yearOf(it.name) ?: 0) })))
            // Empty categories are skipped, and a blank category name becomes "Shows" or "Movies".
            if (items.isNotEmpty()) out += Shelf(c.name.ifBlank { if (isSeries()) "Shows" else "Movies" }, items, categoryId = c.id)
        }
        return out
    }

    /** What the catalog holds for this route, newest first (the catalog order), one per title. */
    private fun routeItems(): List<VodItem> {
        // Returns nothing before the catalog is loaded.
        val c = catalog ?: return emptyList()
        val keep = c.categories.filter { keepCategoryName(it.name) }.map { it.id }.toHashSet()
        // Keeps catalog order while applying both the category rules and the per-title rules.
        return c.items.filter { it.categoryId in keep && keepItem(it) }
    }

    fun discoverShelf(): Shelf {
        // The seed is the day of year plus the profile hash, so the order stays fixed for a
        // profile all day and changes the next day; day 45 with hash 1000 seeds 1045.
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        return Shelf("Discover", routeItems().shuffled(java.util.Random(day.toLong() + profileId.hashCode())).take(30))
    }

    suspend fun fastCuratedShelves(): List<Shelf> =
        synchronized(shelfCache) { shelfCache[layoutStorageKey] }?.filter { it.categoryId == null } ?: listOf(discoverShelf())

    /** Trending titles this catalog carries, ranked; null without TMDB or with fewer than five. */
    fun fastTrendingTop10Shelf(): Shelf? {
        // A blank token returns null before any client is created.
        val token = tmdbToken().ifBlank { return null }
        val client = TmdbClient(token)
        val listed = if (isSeries()) client.getTrendingArt(40).filter { it.mediaType == "tv" }.map { it.title } else client.getTrendingMovies().map { it.title }
        // Trending titles are matched to carried ones through titleIndex by cleaned title; for
        // example 7 matches give a ranked shelf of 7, while 4 give null.
        val items = listed.mapNotNull { findCarriedByTitle(it) }.filter(::keepItem).distinctBy { it.id }.take(10)
        return if (items.size >= 5) Shelf("Top 10 ${if (isSeries()) "Shows" else "Movies"} Today", items, ranked = true) else null
    }

    suspend fun curatedShelves(vod: MergedVodCatalog.MergedVod): List<Shelf> {
        // The adult and podcast routes, or a missing token, get no curated shelves.
        if (adult || podcast || tmdbToken().isBlank()) return emptyList()
        val out = ArrayList<Shelf>()
        fetchFastTrendingTop10()?.let { out += it }
        // The three CURATED rails are passed with the token, a count of 20 and the series flag.
        out += buildCuratedRails(tmdbToken(), CURATED, 20, isSeries())
        return out
    }

    fun buildCustomRailShelf(rail: RailsManifestStore.Custom, catalog: MergedVodCatalog.MergedVod): Shelf? {
        // Titles without a TMDB id cannot match, and for duplicate ids the last item wins.
        val byTmdb = catalog.items.filter { it.tmdbId.isNotBlank() }.associateBy { it.tmdbId }
        val items = rail.items.mapNotNull { byTmdb[it.tmdbId] }.filter(::keepItem)
        // When the rail lists titles but none is carried, coming-soon cards stand in; a rail that
        // lists no titles gives null.
        val cards = if (items.isEmpty() && rail.items.isNotEmpty()) comingSoonCards(this, rail.items) else items
        return if (cards.isEmpty()) null else Shelf(rail.title, cards)
    }

    /** The admin's banner titles that are carried, else the first titles of Discover with art. */
    fun featuredBanner(): List<VodItem> {
        // A manifest failure gives an empty banner, which triggers the fallback below.
        val banner = runCatching { RailsManifestStore.current(context).forMode(isSeries()).banner }.getOrDefault(emptyList())
        val byTmdb = catalog?.items?.filter { it.tmdbId.isNotBlank() }?.associateBy { it.tmdbId }.orEmpty()
        // The manifest banner is not capped; the fallback takes at most five cards with a cover
        // from the first shelf.
        return banner.mapNotNull { byTmdb[it.tmdbId] }.ifEmpty { shelves.firstOrNull()?.items.orEmpty().filter { !it.coverUrl.isNullOrBlank() }.take(5) }
    }

    /**
     * comingSoon makes open show the quick menu, puts "SOON" on the badge and skips the delayed
     * art tasks.
     */
    fun comingSoonCard(d: TmdbClient.MovieDetails): VodItem =
        VodItem("tmdb-${d.tmdbId}", d.title, "", coverUrl = d.posterUrl, synopsis = d.overview, tmdbId = d.tmdbId, comingSoon = true, genres = d.genres)

    // ── rules ───────────────────────────────────────────────────────────────────

    fun isSeries() = mode == MergedVodCatalog.Mode.SERIES
    /**
     * Trimmed, and "" when the preference cannot be read, which callers treat as no TMDB.
     */
    fun tmdbToken(): String = runCatching { prefs.tmdbReadToken.trim() }.getOrDefault("")

    private val asianWords = listOf("asian", "korea", "k-drama", "kdrama", "japan", "anime", "chinese", "china", "thai", "hindi", "bollywood", "turk")

    fun keepCategoryName(name: String): Boolean {
        val n = name.lowercase()
        val isAdult = ParentalGate.isAdultCategoryName(name)
        val isPodcast = "podcast" in n
        // Checked in order: the adult route keeps only adult-named categories, podcast keeps only
        // podcast ones, asian needs a keyword and no adult flag, and the rest drop adult and
        // podcast; "Korean Drama" is kept on both ASIAN and ON_DEMAND.
        return when {
            adult -> isAdult
            podcast -> isPodcast
            asian -> !isAdult && asianWords.any { it in n }
            else -> !isAdult && !isPodcast
        }
    }

    /**
     * Blank names are always dropped; outside the adult route, a title or category flagged adult
     * is dropped, and before load categoryNames is empty, so the category check gets null.
     */
    fun keepItem(v: VodItem): Boolean =
        v.name.isNotBlank() && (adult || (!ParentalGate.isAdultTitle(v.name) && !ParentalGate.isAdultCategoryName(categoryNames[v.categoryId])))

    fun visibleItems(items: List<VodItem>): List<VodItem> = items.filter(::keepItem)

    /**
     * Top 10 and collection shelves use poster cards, and on the podcast route every shelf does.
     */
    fun isPosterShelf(title: String): Boolean = title.startsWith("Top 10") || title.startsWith("Collection:") || podcast

    /**
     * An upper-case code of 1 to 6 characters, optionally hyphen-joined, then a -, | or :
     * separator; "EN - Heat" loses "EN - ".
     */
    private val providerPrefix = Regex("""^\s*[A-Z0-9+]{1,6}(?:-[A-Z0-9+]{1,6})*\s+[-|:]\s+""")
    /**
     * A 19xx or 20xx year at the very end, optionally in brackets; " (1995) " matches with group
     * 1995.
     */
    private val yearTail = Regex("""[\s(\[]*((?:19|20)\d{2})[)\]]?\s*$""")

    /** The name without its provider code, year and quality tags. */
    fun cleanDisplayTitle(name: String): String =
        name.replace(providerPrefix, "").replace(Regex("""\b(4K|UHD|FHD|HD|SD|HEVC|H265|MULTI)\b""", RegexOption.IGNORE_CASE), "")
            .replace(yearTail, "").trim().trimEnd('-', '|', ':').trim()

    /**
     * Runs on the raw name, so a tag after the year hides it: "Heat (1995) 4K" gives null, while
     * "Heat (1995)" gives 1995.
     */
    fun yearOf(name: String): Int? = yearTail.find(name)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Uses the same cleaned, lowercased key that built titleIndex.
     */
    fun findCarriedByTitle(title: String): VodItem? = titleIndex[cleanDisplayTitle(title).lowercase()]

    /** One card per displayed title (the first, English-first copy wins). */
    fun consolidateForDisplay(list: List<VodItem>): List<VodItem> =
        list.filter(::keepItem).groupBy { cleanDisplayTitle(it.name).lowercase() }.values
            .map { copies -> copies.sortedWith(compareBy(ConsolidateByEnglish<String>()) { it.audioTag.ifBlank { "en" } }).first() }

    /**
     * Read once and cached until ingestTaste replaces it.
     */
    fun currentTaste(): TasteStore.Taste = taste ?: TasteStore(context).read(profileId, modeKey).also { taste = it }

    fun rankByTaste(list: List<VodItem>): List<VodItem> {
        val t = currentTaste()
        // Each title is paired with its blended genre score and ordered by TasteShelfComparator.
        return list.map { it to t.blendedGenreScore(it.genres) }.sortedWith(TasteShelfComparator()).map { it.first }
    }

    /** Folds this profile's favourites and watch history into the taste model. */
    suspend fun ingestTaste() {
        // Only the 60 most recent progress entries are read, limited to the side matching this
        // view's mode.
        val recent = VodProgressStore(context).listRecent(profileId, 60).filter { (it.contentType == "series") == isSeries() }
        val byId = catalog?.items?.associateBy { it.id }.orEmpty()
        val watches = recent.mapNotNull { p ->
            val id = (if (isSeries()) p.seriesId else p.movieId) ?: return@mapNotNull null
            val v = byId[id]
            // Progress is position over duration, 30 of 120 minutes giving 0.25, and 0 when
            // duration is 0; uncarried ids get empty category and genres.
            TasteStore.WatchSig(id, v?.categoryId.orEmpty(), if (p.durationMs > 0) (p.positionMs.toFloat() / p.durationMs) else 0f,
                p.title ?: v?.name.orEmpty(), v?.genres.orEmpty(), emptyList(), p.lastUpdatedEpochMs)
        }
        // The result replaces the cached taste, so the category ranking in buildShelves sees it.
        taste = TasteStore(context).ingest(profileId, modeKey, emptyList(), watches)
    }

    fun currentMoodKey(): String? = MoodStore.read(context, profileId)

    /** Titles whose genres match the mood, best taste match first. */
    fun moodRailItems(key: String?): List<VodItem> {
        // Unknown keys and the surprise mood give no rail.
        val mood = MoodCatalog.byKey(key)?.takeIf { !it.surprise } ?: return emptyList()
        val t = currentTaste()
        // A title qualifies when a lowercased genre contains any mood genre; matches are ordered
        // by MoodRailComparator and capped at 40.
        return routeItems().filter { v -> v.genres.any { g -> mood.genres.any { g.lowercase().contains(it) } } }
            .map { it to t.blendedGenreScore(it.genres) }.sortedWith(MoodRailComparator()).map { it.first }.take(40)
    }

    /** Adult titles grouped by their first word (studio/series), biggest groups first. */
    fun bucketAdultItems(items: List<VodItem>): List<Shelf> =
        items.sortedWith(BucketAdultItemsByName<VodItem>()).groupBy { it.name.trim().substringBefore(' ').lowercase() }.entries
            .sortedWith(BucketAdultItemsDescending<Any>()).take(60)
            .map { e -> Shelf(e.value.first().name.trim().substringBefore(' ').ifBlank { "Adult" }, e.value.take(60)) }

    // ── hero ────────────────────────────────────────────────────────────────────

    private var heroItem: VodItem? = null

    fun updateHero(v: VodItem) {
        heroItem = v
        binding.premVodHeroTitle.text = cleanDisplayTitle(v.name)
        // Text fields update at once; the enrichment callback below may then replace the synopsis.
        binding.premVodHeroSyn.text = v.synopsis.orEmpty()
        binding.premVodHeroMeta.text = listOfNotNull(yearOf(v.name)?.toString(), categoryNames[v.categoryId]).joinToString("   ·   ")
        val poster = v.coverUrl?.takeIf { it.isNotBlank() }
        poster?.let { url ->
            val req = ImageRequest.Builder(context).data(url).target(binding.premVodHeroPoster)
            // The crossfade is skipped on heap-constrained devices.
            if (!heapConstrained) req.crossfade(220)
            Coil.imageLoader(context).enqueue(req.build())
        }
        PremiumVodEnrichment.warm(context, v.id, cleanDisplayTitle(v.name), yearOf(v.name), isSeries()) { art ->
            if (heroItem?.id != v.id) return@warm
            art.synopsis?.takeIf { it.isNotBlank() }?.let { binding.premVodHeroSyn.text = it }
            art.director?.takeIf { it.isNotBlank() }?.let { binding.premVodHeroDirector.text = "Director: $it" }
            // Set even for an empty cast, which clears the previous title's credits.
            binding.premVodHeroCredits.text = art.cast.take(4).joinToString(", ") { it.name }
            // Tells the listener whether this hero is the first card of the first shelf.
            val featured = shelves.firstOrNull()?.items?.firstOrNull()?.id == v.id
            val bd = art.backdropUrl?.takeIf { it.isNotBlank() }
            // Art is picked in the order backdrop, enrichment poster, catalog cover; with none,
            // nothing is loaded.
            val url = bd ?: art.posterUrl?.takeIf { it.isNotBlank() } ?: poster ?: return@warm
            val req = ImageRequest.Builder(context).data(url).target(heroArt).crossfade(220)
            if (lowRam) req.size(960, 540)
            // A backdrop falls back to the poster on error; a poster-only hero has no fallback.
            req.listener(if (bd != null) HeroPosterListener(featured, poster, bd, this, featured, bd) else HeroCardArtListener(featured, this, url))
            Coil.imageLoader(context).enqueue(req.build())
        }
    }

    fun applyBannerTopCrop() {
        // Scales the image to fill the width from the top-left corner, so the top of the art stays
        // visible; width 1920 over a 960 drawable gives scale 2.
        heroArt.scaleType = ImageView.ScaleType.MATRIX
        val d = heroArt.drawable ?: return
        // A zero intrinsic width is coerced to 1 so the division cannot fail.
        val scale = heroArt.width.toFloat() / d.intrinsicWidth.coerceAtLeast(1)
        heroArt.imageMatrix = android.graphics.Matrix().apply { setScale(scale, scale) }
    }

    fun applyCardHeroArt(url: String) {
        heroArt.scaleType = ImageView.ScaleType.CENTER_CROP
        scope.launch {
            // No palette means the glow keeps its current colour.
            val p = withContext(Dispatchers.IO) { loadGlowPalette(this@PremiumVodView, url) } ?: return@launch
            // Picks dark vibrant, else dominant, else navy, and replaces the alpha with 0x66, so
            // 0xFF123456 becomes 0x66123456.
            binding.premVodHeroGlow.setBackgroundColor((p.getDarkVibrantColor(p.getDominantColor(PremiumPalette.navy)) and 0x00FFFFFF) or 0x66000000)
        }
    }

    // ── moods and "Surprise me" ─────────────────────────────────────────────────

    private fun pickMood(m: MoodCatalog.Mood) {
        // The surprise mood runs the countdown and leaves the stored mood unchanged.
        if (m.surprise) { startSurpriseCountdown(); return }
        // Picking the active mood again stores "", which clears it.
        MoodStore.set(context, profileId, if (currentMoodKey() == m.key) "" else m.key)
        val items = loadMoodRailItems()
        val at = shelves.indexOfFirst { it.title == "__mood_rail__" }
        if (at >= 0) shelves.removeAt(at)
        // The new rail goes right after "__moods__"; without that shelf, -1 + 1 puts it at the
        // top.
        if (items.isNotEmpty()) shelves.add(shelves.indexOfFirst { it.title == "__moods__" } + 1, Shelf("__mood_rail__", items))
        rowAdapter.notifyDataSetChanged()
    }

    private fun startSurpriseCountdown() {
        // A new countdown cancels the ticks of any earlier one.
        surpriseHandler.removeCallbacksAndMessages(null)
        // Created once as a full-size overlay and reused on later countdowns.
        val num = surpriseNum ?: TextView(context).apply {
            textSize = 96f
            setTextColor(PremiumPalette.gold)
            gravity = Gravity.CENTER
            this@PremiumVodView.addView(this, LayoutParams(-1, -1))
            surpriseNum = this
        }
        // The mutable counter is shared with the tick runnable; it starts at 3, and the first tick
        // runs one second later.
        val n = Ref.IntRef().apply { element = 3 }
        num.text = n.element.toString()
        num.visibility = View.VISIBLE
        animateSurpriseNum()
        surpriseHandler.postDelayed(SurpriseCountdownTick(n, this), 1000L)
    }

    fun animateSurpriseNum() {
        val v = surpriseNum ?: return
        // The digit pops in from 1.4 scale and 40% alpha to normal over 400 ms.
        v.scaleX = 1.4f; v.scaleY = 1.4f; v.alpha = 0.4f
        v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(400L).start()
    }

    /** The countdown ended: a taste-weighted random pick opens. */
    fun startSurpriseTrailer() {
        surpriseNum?.visibility = View.GONE
        val t = currentTaste()
        val rnd = java.util.Random()
        // A random 0 to 1 is added to each score, so strong taste matches usually win but not
        // always; an empty route does nothing.
        val pick = routeItems().map { it to t.blendedGenreScore(it.genres) + rnd.nextDouble() }
            .sortedWith(PlaySomethingComparator()).firstOrNull()?.first ?: return
        updateHero(pick)
        open(pick)
    }

    // ── actions ─────────────────────────────────────────────────────────────────

    private fun open(v: VodItem) {
        val act = context as? Activity ?: return
        // The identity check finds the collection shelf holding this exact card, so the same title
        // in another shelf opens its details instead.
        val shelf = shelves.firstOrNull { s -> s.collectionId != null && s.items.any { it === v } }
        when {
            shelf != null -> act.startActivity(Intent(act, CollectionDetailActivity::class.java)
                .putExtra(CollectionDetailActivity.EXTRA_COLLECTION_ID, shelf.collectionId))
            v.comingSoon -> showQuickMenu(v)
            // Series details take no container extension; movies default it to "mp4".
            isSeries() -> NavigationRouter.openPremiumSeriesDetails(act, v.id, v.name, v.coverUrl.orEmpty(), v.categoryId, v.sourceProviderId)
            else -> NavigationRouter.openPremiumMovieDetails(act, v.id, v.name, v.coverUrl.orEmpty(), v.categoryId,
                v.containerExtension ?: "mp4", v.sourceProviderId, v.synopsis.orEmpty(), v.tmdbId)
        }
    }

    private fun showQuickMenu(v: VodItem) {
        val menu = PremiumVodQuickMenu(context)
        // Removing the menu triggers onViewRemoved, which shows the content again.
        menu.onClose = { removeView(menu) }
        menu.onPlay = { open(v) }
        // The menu is removed before the prompt is added, so only one overlay is open at a time.
        menu.onRate = {
            removeView(menu)
            PremiumRatingPrompt(context).also { addView(it, LayoutParams(-1, -1)) }.show(v.id, isSeries(), cleanDisplayTitle(v.name))
        }
        addView(menu, LayoutParams(-1, -1))
        menu.bind(v.id, if (isSeries()) PremiumVodQuickMenu.Kind.SERIES else PremiumVodQuickMenu.Kind.MOVIE, cleanDisplayTitle(v.name),
            listOfNotNull(yearOf(v.name)?.toString(), categoryNames[v.categoryId]).joinToString("  ·  "), v.synopsis.orEmpty(), v.coverUrl)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK closes the topmost child only when it is an overlay; otherwise the key goes
            // through normal dispatch.
            val top = getChildAt(childCount - 1)
            if (isOverlay(top)) { removeView(top); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    /** The view that had focus when an overlay opened: it takes it back when the overlay closes. */
    private var underOverlay: View? = null

    /** The overlays that open over the hero and rails: the quick menu and the rating prompt. */
    private fun isOverlay(v: View?) = v is PremiumVodQuickMenu || v is PremiumRatingPrompt

    // The quick menu and the rating prompt hide the hero and rails under them, so the remote's focus stays in the overlay.
    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // Focus is recorded before hiding, and INVISIBLE keeps the layout in place behind the
        // overlay.
        if (isOverlay(child)) { underOverlay = findFocus(); binding.root.visibility = View.INVISIBLE }
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        // The hero and rails reappear and focus goes back to the view recorded when the overlay
        // opened.
        if (isOverlay(child)) { binding.root.visibility = View.VISIBLE; underOverlay?.requestFocus() }
    }

    /**
     * Converts using display density and truncates; 6 at density 1.5 gives 9.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ── rows and cards ──────────────────────────────────────────────────────────

    class RowVH(val b: ItemPremiumVodRowBinding, val cardAdapter: CardAdapter) : RecyclerView.ViewHolder(b.root) {
        // Reset on every bind, since holders are recycled between shelves.
        var isDiscoverRow = false
    }

    private class MoodVH(v: View) : RecyclerView.ViewHolder(v)

    private inner class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = shelves.size
        /**
         * View type 1 is the mood chip selector and 0 is a card row.
         */
        override fun getItemViewType(position: Int) = if (shelves[position].title == "__moods__") 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 1) {
                // One focusable chip per mood, tagged with its key so binding can highlight the
                // stored mood.
                val chips = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(48), dp(8), dp(48), dp(8)) }
                MoodCatalog.ALL.forEach { m ->
                    chips.addView(TextView(context).apply {
                        text = "${m.icon}  ${m.label}"
                        tag = m.key
                        setTextColor(PremiumPalette.ink)
                        isFocusable = true
                        setPadding(dp(16), dp(8), dp(16), dp(8))
                        setBackgroundResource(R.drawable.prem_cat_selector)
                        setOnClickListener { pickMood(m) }
                    }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(10) })
                }
                val scroll = HorizontalScrollView(context).apply { addView(chips); layoutParams = RecyclerView.LayoutParams(-1, -2) }
                // Holds the chip row of the most recently created selector.
                moodSelectorView = chips
                return MoodVH(scroll)
            }
            val b = ItemPremiumVodRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            val vh = RowVH(b, CardAdapter())
            // The row's layout manager is given this view and the holder.
            b.premVodRowList.layoutManager = RowLinearLayoutManager(this@PremiumVodView, vh, context)
            b.premVodRowList.adapter = vh.cardAdapter
            return vh
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val shelf = shelves[position]
            if (holder is MoodVH) {
                val key = currentMoodKey()
                ((holder.itemView as ViewGroup).getChildAt(0) as ViewGroup).let { chips ->
                    for (i in 0 until chips.childCount) (chips.getChildAt(i) as TextView).setTextColor(if (chips.getChildAt(i).tag == key) PremiumPalette.gold else PremiumPalette.ink)
                }
                return
            }
            val row = holder as RowVH
            row.isDiscoverRow = shelf.title == "Discover"
            row.b.premVodRowTitle.text = when (shelf.title) {
                "__mood_rail__" -> MoodCatalog.byKey(currentMoodKey())?.let { "${it.icon}  ${it.label} Picks" } ?: ""
                else -> shelf.title
            }
            // Items pass keepItem again at bind, so cached shelves still respect the route rules.
            row.cardAdapter.submit(visibleItems(shelf.items), shelf.ranked, isPosterShelf(shelf.title), shelf.title == "__mood_rail__", row.isDiscoverRow)
            val cat = shelf.categoryId
            // Empty category shelves, such as skeleton rows, are filled by RowBindTask.
            if (shelf.items.isEmpty() && cat != null) scope.launch { RowBindTask(shelf, this@PremiumVodView, row, cat).execute() }
            // The shelf two rows ahead is fetched too, so scrolling down finds it filled.
            shelves.getOrNull(position + 2)?.takeIf { it.items.isEmpty() && it.categoryId != null }?.let { ahead ->
                scope.launch { ahead.items = withContext(Dispatchers.IO) { fetchWindowAhead(VodDatabase.get(context), vodStorePid, modeKey, ahead.categoryId!!) } }
            }
        }
    }

    class CardVH(val root: View, val art: ImageView, val title: TextView, val meta: TextView, val badge: TextView?,
                 private val logo: ImageView?, val action: View?, val actionText: TextView?) : RecyclerView.ViewHolder(root) {
        /**
         * Before layout the art reports 0, so 320x180 is used instead.
         */
        fun artW(): Int = art.width.takeIf { it > 0 } ?: 320
        fun artH(): Int = art.height.takeIf { it > 0 } ?: 180
        fun setCardLogo(vid: String, url: String) {
            val l = logo ?: return
            // The art tag carries the bound id; a mismatch means the holder was recycled and the
            // logo is skipped.
            if (art.tag != vid) return
            l.visibility = View.VISIBLE
            Coil.imageLoader(l.context).enqueue(ImageRequest.Builder(l.context).data(url).target(l).build())
        }
    }

    inner class CardAdapter : RecyclerView.Adapter<CardVH>() {
        private var items: List<VodItem> = emptyList()
        private var ranked = false
        private var poster = false
        private var discover = false

        fun submit(list: List<VodItem>, ranked: Boolean, poster: Boolean, mood: Boolean, discover: Boolean) {
            // The mood flag is accepted but not stored.
            items = list; this.ranked = ranked; this.poster = poster; this.discover = discover
            notifyDataSetChanged()
        }

        /** The Discover row starts with the "Tune your taste" action card. */
        private val offset get() = if (discover) 1 else 0
        override fun getItemCount() = items.size + offset
        /**
         * Every card in a row shares one type, chosen by the shelf's poster flag.
         */
        override fun getItemViewType(position: Int) = if (poster) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardVH {
            val inf = LayoutInflater.from(parent.context)
            val vh = if (viewType == 1) ItemPremiumVodPosterCardBinding.inflate(inf, parent, false).let {
                // The poster layout has no meta view, so a detached TextView fills that slot; logo
                // and action are null.
                CardVH(it.root, it.premVodCardArt, it.premVodCardTitle, TextView(parent.context), it.premVodCardBadge, null, null, null)
            } else ItemPremiumVodCardBinding.inflate(inf, parent, false).let {
                CardVH(it.root, it.premVodCardArt, it.premVodCardTitle, it.premVodCardMeta, it.premVodCardBadge, it.premVodCardLogo, it.premVodCardAction, it.premVodCardActionText)
            }
            // Cards must be focusable for D-pad navigation.
            vh.root.isFocusable = true
            return vh
        }

        override fun onBindViewHolder(h: CardVH, position: Int) {
            if (discover && position == 0) {
                h.action?.visibility = View.VISIBLE
                h.actionText?.text = "Tune your taste"
                h.title.text = "Tune your taste"
                h.art.tag = null
                // Listeners are cleared below too, so a recycled holder's earlier title cannot
                // open or take the hero.
                h.art.dispose()   // a recycled holder's earlier load must not land here
                h.art.setImageDrawable(null)
                h.root.setOnClickListener { context.startActivity(Intent(context, TasteActivity::class.java).putExtra(TasteActivity.EXTRA_MODE, modeKey)) }
                h.root.setOnKeyListener(null)
                h.root.setOnLongClickListener(null)
                h.root.onFocusChangeListener = null
                return
            }
            h.action?.visibility = View.GONE
            // Shifted by the offset so the action card does not hide the first title.
            val v = items[position - offset]
            h.art.tag = v.id
            h.title.text = cleanDisplayTitle(v.name)
            h.meta.visibility = View.GONE
            // Ranked rows show position + 1, so the first card reads "1"; coming-soon cards read
            // "SOON".
            h.badge?.let { b -> b.visibility = if (ranked || v.comingSoon) View.VISIBLE else View.GONE; b.text = if (ranked) "${position + 1}" else "SOON" }
            // Cancels the holder's earlier request and clears the image before loading new art.
            h.art.dispose()
            h.art.setImageDrawable(null)
            v.coverUrl?.takeIf { it.isNotBlank() }?.let { url ->
                Coil.imageLoader(context).enqueue(ImageRequest.Builder(context).data(url).target(h.art).size(h.artW(), h.artH()).build())
            }
            // Coming-soon cards and cards without an id skip the delayed art tasks.
            if (!v.comingSoon && v.id.isNotBlank()) scope.launch {
                if (poster) CardPosterDelayedLoad(h, v.id, this@PremiumVodView, v.name).execute()
                else CardArtDelayedWarm(h, v.id, this@PremiumVodView, v.name, v.tmdbId, true).execute()
            }
            h.root.setOnClickListener { open(v) }
            h.root.setOnLongClickListener { showQuickMenu(v); true }
            h.root.setOnKeyListener { _, code, e ->
                if (code == KeyEvent.KEYCODE_MENU && e.action == KeyEvent.ACTION_DOWN) { showQuickMenu(v); true } else false
            }
            // Focusing a card makes it the hero.
            h.root.setOnFocusChangeListener { _, has -> if (has) updateHero(v) }
        }
    }
}

/** A title's score in the K-drama shelves' score map (0 when unscored). */
internal fun kdramaShelvesScore(scoreOf: HashMap<*, *>, v: VodItem): Double = (scoreOf[v.id] as? Number)?.toDouble() ?: 0.0

/** A title's year in the K-drama shelves' year map (0 when unknown). */
internal fun kdramaShelvesYr(yearById: HashMap<*, *>, v: VodItem): Int = (yearById[v.id] as? Number)?.toInt() ?: 0
