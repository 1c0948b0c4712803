/*
 * Drives the Fire TV home screen, where four surfaces (the rows with their hero, Live, Browse and
 * Search) share one layout and showSurface keeps exactly one of them visible. Home rows are shown
 * first from a kept state when one exists, then rebuilt, and every row change goes through
 * renderHomeState, which resets paging, picks the hero and starts enrichment and prefetch. Focus
 * on a tile flows through onItemSelected into the hero, which waits for focus to settle before
 * fetching cast and airing status. Each kind of load keeps its Job so a newer load cancels the
 * older one, and collection changes from the quick-actions popup funnel into
 * refreshCollectionRows. Coroutines check _binding after suspending because they can resume after
 * onDestroyView.
 */
package com.obrivio.tv.ui.fire

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.PrefMutationEvent
import com.obrivio.tv.data.PrefsMutationBus
import com.obrivio.tv.databinding.FragmentFireHomeBinding
import com.obrivio.tv.databinding.ViewFireHeroContainerBinding
import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.ui.NavigationRouter
import com.obrivio.tv.ui.fire.state.FireHomeDataViewModel
import com.obrivio.tv.ui.fire.state.toProviderItem
import com.obrivio.tv.ui.fire.trailer.ExoTrailerRenderer
import com.obrivio.tv.ui.fire.trailer.TrailerController
import com.obrivio.tv.ui.fire.trailer.YouTubeTrailerRenderer
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * The Fire home: a left rail (Home, Movies, TV, Live, Browse, Search, Settings), the hero of the
 * selected title with its actions and trailer, and the rows FireProviderRepository builds for the
 * current mode. Browse and Search are overlays over the rows; Live hosts FireLiveFragment.
 */
class FireHomeFragment : Fragment() {
    private val tag = "FIRE_HOME"
    /**
     * Set in onCreateView and cleared in onDestroyView; the non-null getter below throws outside
     * that window.
     */
    private var _binding: FragmentFireHomeBinding? = null
    private val binding get() = _binding!!
    /**
     * The hero container is inflated on its own and has the same lifetime as _binding.
     */
    private var _hero: ViewFireHeroContainerBinding? = null
    private val hero get() = _hero!!

    /**
     * NONE is enough because these are first touched on the main thread; requireContext means that
     * first touch must happen while attached.
     */
    internal val providerRepo by lazy(LazyThreadSafetyMode.NONE) { FireProviderRepository(requireContext()) }
    internal val tmdbService by lazy(LazyThreadSafetyMode.NONE) { FireTmdbEnrichmentService(requireContext()) }
    internal val enrichedRowsStore by lazy(LazyThreadSafetyMode.NONE) { EnrichedRowsStore(requireContext()) }
    internal val imageLoader by lazy(LazyThreadSafetyMode.NONE) { FireImageLoaderProvider.get(requireContext()) }
    private val prefs by lazy(LazyThreadSafetyMode.NONE) { AppPreferences.get(requireContext()) }
    /**
     * Built with the fragment, so it outlives view recreation.
     */
    private val playbackController = FirePlaybackController()
    /**
     * Built on demand by quickActions() and dropped in onDestroyView, because it holds the view
     * lifecycle's scope.
     */
    private var quickActions: FireQuickActionsPopup? = null
    /**
     * Scoped to this fragment, so it survives view recreation but not the fragment itself.
     */
    private val homeVm by lazy(LazyThreadSafetyMode.NONE) { ViewModelProvider(this)[FireHomeDataViewModel::class.java] }
    /**
     * Built on the first trailer play and released with the view.
     */
    private var trailerController: TrailerController? = null

    internal lateinit var rowsAdapter: FireRowSectionAdapter
    private lateinit var searchAdapter: FireSearchResultsAdapter
    private lateinit var browseAdapter: FireSearchResultsAdapter
    private lateinit var browseRailAdapter: FireBrowseRailAdapter

    /**
     * The rows last rendered; they are replaced with copies, never edited in place, and prefetch
     * and enrichment read them.
     */
    internal var currentRows: List<FireRowSection> = emptyList()
    internal var currentMode: FireBrowseMode = FireBrowseMode.MOVIES
    internal var selectedItem: FireContentItem? = null
    /**
     * Read by applyActionLabels; defaults to true, so a series offers Follow until this is
     * cleared.
     */
    internal var selectedCanTrackSeries: Boolean = true
    internal var debugBackdropPath: String = ""
    /**
     * "__all__" stands for every category and is restored on each browse mode switch.
     */
    internal var selectedBrowseCategoryId: String = "__all__"
    /**
     * Keys are "TYPE:title"; rows listed here have no more pages, so canContinue stops offering
     * continuation.
     */
    internal val rowExhausted = mutableSetOf<String>()
    /**
     * Holds rows whose continuation already started, so each row continues at most once per
     * render.
     */
    internal val rowPrefetched = mutableSetOf<String>()
    /**
     * A concurrent map because prefetch work on IO threads writes samples in milliseconds that the
     * debug overlay reads.
     */
    internal val perfSamples: MutableMap<String, Long> = ConcurrentHashMap()
    /**
     * Prefetch work runs at most four image fetches and two TMDB lookups at a time.
     */
    internal val imagePrefetchSemaphore = Semaphore(4)
    internal val tmdbPrefetchSemaphore = Semaphore(2)
    /**
     * Volatile so counts written from IO coroutines are visible to the overlay on the main thread.
     */
    @Volatile internal var prefetchImageCount = 0
    @Volatile internal var prefetchTmdbCount = 0
    @Volatile internal var prefetchStartedCount = 0

    /**
     * Exposed to the helper tasks; like hero, they throw once the view is gone.
     */
    internal val heroTitle get() = hero.fireHeroTitle
    internal val heroLogo get() = hero.fireHeroLogo
    internal val heroOverview get() = hero.fireHeroOverview
    internal val heroMeta get() = hero.fireHeroMeta
    internal val heroStarring get() = hero.fireHeroStarring
    internal val heroBackdrop get() = hero.fireHeroBackdrop

    /**
     * isStartupSettling measures from this moment, taken at construction.
     */
    private val createdAtMs = SystemClock.elapsedRealtime()
    /**
     * homeJob is shared by loadHomeState and refreshCollectionRows, so a mode load and a
     * collection refresh never both render.
     */
    private var homeJob: Job? = null
    private var searchJob: Job? = null
    private var browseJob: Job? = null
    private var enrichJob: Job? = null
    private var heroJob: Job? = null
    /**
     * Set by the popup's dirty callback and consumed once in onResume.
     */
    private var collectionsDirty = false
    /**
     * Holds an intent that arrived before the view existed; onViewCreated replays it.
     */
    private var pendingNavIntent: Intent? = null
    /**
     * First source in loadHomeState; refreshCollectionRows drops only the current mode's entry.
     */
    private val sessionStates = mutableMapOf<FireBrowseMode, FireHomeState>()
    /**
     * Kept as a property so unsubscribe receives the same instance that subscribe registered.
     */
    private val mutationListener: (PrefMutationEvent) -> Unit = { handlePrefMutation(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentFireHomeBinding.inflate(inflater, container, false)
        _binding = b
        _hero = ViewFireHeroContainerBinding.inflate(inflater, b.fireHomeContent, false)
        // Inserted at index 0 so the hero sits above the rows inside fireHomeContent.
        b.fireHomeContent.addView(_hero!!.root, 0)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val focusDirector = FocusDirector(viewLifecycleOwner.lifecycle)
        // Focus updates the hero and the view model, click opens details, long press opens the
        // popup; canContinue builds the same "TYPE:title" key that continueRow marks.
        rowsAdapter = FireRowSectionAdapter(
            focusDirector = focusDirector,
            onItemFocused = { row, item, _ ->
                onItemSelected(item)
                // The data view model hydrates the focused title; HomeDataStateCollector shows
                // its TMDB backdrop on the hero.
                homeVm.onItemFocused(item.toProviderItem(), row.title)
            },
            onItemClicked = { _, item, _ -> playbackController.openDetails(requireActivity(), item) },
            onItemLongPressed = { anchor, _, item, _ -> quickActions().show(anchor, item) },
            onRequestRailFocus = { binding.fireNavHome.requestFocus() },
            onContinueRequested = { row -> continueRow(row) },
            canContinue = { row -> "${row.type.name}:${row.title}" !in rowExhausted },
        )
        binding.fireRowsRecycler.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        binding.fireRowsRecycler.adapter = rowsAdapter

        // Search and Browse use the same adapter class; each sends focus back to its own input.
        searchAdapter = FireSearchResultsAdapter(
            R.layout.item_fire_search_result, FireImageSlot.TILE_16X9,
            onItemFocused = { onItemSelected(it) },
            onItemClicked = { playbackController.openDetails(requireActivity(), it) },
            onItemLongPressed = { anchor, item -> quickActions().show(anchor, item) },
            onMoveBackToKeyboard = { binding.fireSearchInput.requestFocus() },
        )
        binding.fireSearchResults.layoutManager = GridLayoutManager(requireContext(), 4)
        binding.fireSearchResults.adapter = searchAdapter
        browseAdapter = FireSearchResultsAdapter(
            R.layout.item_fire_browse_result, FireImageSlot.TILE_16X9,
            onItemFocused = { onItemSelected(it) },
            onItemClicked = { playbackController.openDetails(requireActivity(), it) },
            onItemLongPressed = { anchor, item -> quickActions().show(anchor, item) },
            onMoveBackToKeyboard = { binding.fireBrowseSearchInput.requestFocus() },
        )
        binding.fireBrowseResults.layoutManager = GridLayoutManager(requireContext(), 4)
        binding.fireBrowseResults.adapter = browseAdapter
        // A category click cancels any pending browse work, including a debounced browse search,
        // before loading that category.
        browseRailAdapter = FireBrowseRailAdapter(
            onCategoryFocused = { },
            onCategoryClicked = { category ->
                selectedBrowseCategoryId = category.id
                browseJob?.cancel()
                browseJob = viewLifecycleOwner.lifecycleScope.launch { loadBrowseCategory(category.id, false) }
            },
        )
        binding.fireBrowseCategories.layoutManager = LinearLayoutManager(requireContext())
        binding.fireBrowseCategories.adapter = browseRailAdapter

        // Home reuses currentMode, so it returns to whichever of Movies or TV was last shown.
        binding.fireNavHome.setOnClickListener { showHome(currentMode) }
        binding.fireNavMovies.setOnClickListener { showHome(FireBrowseMode.MOVIES) }
        binding.fireNavTv.setOnClickListener { showHome(FireBrowseMode.TV) }
        binding.fireNavLive.setOnClickListener { showLive(null) }
        binding.fireNavBrowse.setOnClickListener { showBrowse() }
        binding.fireNavSearch.setOnClickListener { showSearch() }
        binding.fireNavSettings.setOnClickListener { NavigationRouter.openSettings(requireActivity()) }
        binding.fireSearchModeMovies.setOnClickListener { switchSearchMode(FireBrowseMode.MOVIES) }
        binding.fireSearchModeTv.setOnClickListener { switchSearchMode(FireBrowseMode.TV) }
        binding.fireBrowseModeMovies.setOnClickListener { switchBrowseMode(FireBrowseMode.MOVIES) }
        binding.fireBrowseModeTv.setOnClickListener { switchBrowseMode(FireBrowseMode.TV) }
        // Each keystroke cancels the previous job during its delay, so only a query left unchanged
        // for 300 ms runs; typing "dune" quickly starts four jobs and one search.
        binding.fireSearchInput.addTextChangedListener(afterText { query ->
            searchJob?.cancel()
            searchJob = viewLifecycleOwner.lifecycleScope.launch {
                delay(SEARCH_DEBOUNCE_MS)
                SearchQueryTask(query, this@FireHomeFragment)()
            }
        })
        // Browse search shares browseJob with category loads, so typing cancels a pending category
        // load and a click cancels a pending search.
        binding.fireBrowseSearchInput.addTextChangedListener(afterText { query ->
            browseJob?.cancel()
            browseJob = viewLifecycleOwner.lifecycleScope.launch {
                delay(SEARCH_DEBOUNCE_MS)
                BrowseSearchTask(query, this@FireHomeFragment)()
            }
        })

        // Hero actions act on selectedItem and do nothing when no title is selected.
        hero.fireActionPlay.setOnClickListener { selectedItem?.let { playbackController.play(requireActivity(), it) } }
        hero.fireActionFavorite.setOnClickListener { selectedItem?.let { toggleCollection(it, favorite = true) } }
        hero.fireActionWatchLater.setOnClickListener { selectedItem?.let { toggleCollection(it, favorite = false) } }
        // Follow applies only to series, and the labels are refreshed right after the toggle.
        hero.fireActionFollow.setOnClickListener {
            selectedItem?.takeIf { it.type == FireContentType.SERIES }?.let {
                prefs.toggleSeriesFollow(it.id)
                applyActionLabels(it)
            }
        }
        hero.fireActionTrailer.setOnClickListener { selectedItem?.let { playTrailer(it) } }
        hero.heroMiniPlayerStop.setOnClickListener { stopTrailer() }

        homeVm.initialize(requireActivity().application)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while STARTED and restarts on each return to STARTED.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                homeVm.uiState.collect(HomeDataStateCollector(this@FireHomeFragment))
            }
        }
        // Paired with the unsubscribe in onDestroyView, so events only arrive while the view
        // exists.
        PrefsMutationBus.subscribe(mutationListener)

        binding.fireBrandBottom.text = getString(R.string.fire_brand)
        // After recreation the new adapter has no rows yet, so showHome's early return does not
        // apply and the rows load again.
        showHome(currentMode)
        // Replayed after showHome so Live ends up on top of the home surface.
        pendingNavIntent?.let { pendingNavIntent = null; handleNavigationIntent(it) }
    }

    override fun onResume() {
        super.onResume()
        // Collections changed on a details screen are rebuilt once the home shows again.
        if (collectionsDirty) {
            // Cleared before the refresh, so one dirty mark gives one rebuild.
            collectionsDirty = false
            refreshCollectionRows("resume_dirty")
        }
    }

    override fun onDestroyView() {
        // Unsubscribed first so no preference event reaches a view being torn down; the popup and
        // trailer are released before the bindings are cleared.
        PrefsMutationBus.unsubscribe(mutationListener)
        quickActions?.dismiss()
        quickActions = null
        trailerController?.release()
        trailerController = null
        _hero = null
        _binding = null
        super.onDestroyView()
    }

    /**
     * Intents from FireHomeActivity: a live request (NavigationRouter.openLiveTv/openLiveChannel
     * and the remote's live commands) opens the Live tab with the intent's channel extras.
     */
    fun handleNavigationIntent(intent: Intent?) {
        if (intent == null) return
        // Before the view exists only the latest intent is kept; an earlier pending one is
        // replaced.
        if (_binding == null) {
            pendingNavIntent = intent
            return
        }
        // Only this extra acts; its extras become FireLiveFragment arguments only when that
        // fragment is first created.
        if (intent.getBooleanExtra("extra_return_to_live_guide", false)) showLive(intent.extras)
    }

    /** Back from the Live tab returns to the rows; false when Live is not showing. */
    fun handleBackToHomeFromLive(): Boolean {
        // False lets the caller handle Back itself when the view is gone or Live is hidden.
        val b = _binding ?: return false
        if (b.fireLiveContainer.visibility != View.VISIBLE) return false
        showHome(currentMode)
        return true
    }

    // ── Home rows ────────────────────────────────────────────────────────────

    private fun showHome(mode: FireBrowseMode) {
        showSurface(binding.fireHomeContent)
        pauseLive()
        // The surface switch and Live pause always happen; only the reload is skipped, so pressing
        // Movies while Movies rows show just reveals them.
        if (mode == currentMode && currentRows.isNotEmpty() && rowsAdapter.itemCount > 0) return
        currentMode = mode
        // Set before loading so the label names the new mode during the load.
        binding.fireProviderStatus.text = if (mode == FireBrowseMode.MOVIES) "Movies" else "TV Shows"
        loadHomeState(mode)
    }

    private fun loadHomeState(mode: FireBrowseMode) {
        // Cancelling stops an older mode's build from rendering over the new one.
        homeJob?.cancel()
        homeJob = viewLifecycleOwner.lifecycleScope.launch {
            // Rows kept from the last build of this mode (this session's, the fast row cache that
            // refreshFastRows fills at start, or the enriched rows on disk) show at once; the
            // refresh below rebuilds them when the provider's catalog changed.
            val preBaked = sessionStates[mode]?.rows
                ?: providerRepo.getSessionHomeState(mode)?.rows
                ?: withContext(Dispatchers.IO) {
                    FastRowCache.load(requireContext(), mode) ?: loadHomeStatePreBaked(mode)
                }
            // Kept rows render at once and the refresh follows, without the loading overlay.
            if (!preBaked.isNullOrEmpty()) {
                renderHomeState(mode, FireHomeState(mode, FireProviderStatus.ACTIVE, preBaked, preBaked.first().items.firstOrNull()), "prebaked")
                loadHomeStateRefresh(mode)
                return@launch
            }
            binding.fireLoadingOverlay.visibility = View.VISIBLE
            binding.fireLoadingLabel.text = getString(R.string.fire_loading)
            // The animation runs as a child job and is cancelled once the build ends, whether it
            // succeeded or failed.
            val animation = launch { runHeroLoadingAnimation(mode) }
            val startNs = SystemClock.elapsedRealtimeNanos()
            // A failure is logged and becomes null: the overlay hides and nothing renders.
            val state = runCatching { providerRepo.buildHomeState(mode) }
                .onFailure { Log.w(tag, "buildHomeState failed mode=$mode", it) }
                .getOrNull()
            // Nanoseconds to milliseconds: 1,250,000,000 ns is stored as 1250 under
            // "home.provider_rows_build_movies".
            perfSamples["home.provider_rows_build_${mode.name.lowercase()}"] =
                (SystemClock.elapsedRealtimeNanos() - startNs) / 1_000_000L
            animation.cancel()
            binding.fireLoadingOverlay.visibility = View.GONE
            // A result is dropped when the user switched modes during the build.
            if (state == null || mode != currentMode) return@launch
            storeSessionCache(mode, state)
            renderHomeState(mode, state, "build")
        }
    }

    internal fun storeSessionCache(mode: FireBrowseMode, state: FireHomeState) {
        sessionStates[mode] = state
    }

    internal fun renderHomeState(mode: FireBrowseMode, state: FireHomeState, reason: String) {
        // Called from coroutines that may resume after the view is destroyed or the mode changed.
        if (_binding == null || mode != currentMode) return
        Log.i(tag, "RENDER mode=$mode reason=$reason rows=${state.rows.size}")
        currentRows = state.rows
        // Paging marks belong to the previous row set, so both are reset with it.
        rowExhausted.clear()
        rowPrefetched.clear()
        rowsAdapter.submit(state.rows)
        binding.fireProviderStatus.text = when (state.providerStatus) {
            FireProviderStatus.ACTIVE -> if (mode == FireBrowseMode.MOVIES) "Movies" else "TV Shows"
            FireProviderStatus.OFFLINE -> "Offline"
            else -> "Provider not set up"
        }
        if (state.rows.isEmpty()) {
            heroTitle.text = getString(R.string.fire_empty_rows)
            heroOverview.text = ""
            heroMeta.text = ""
            return
        }
        // Keeps the focused title when its id is still present, taking the new instance so fresh
        // data shows; otherwise the state's initial hero is used.
        val keep = selectedItem?.let { sel -> state.rows.flatMap { it.items }.firstOrNull { it.id == sel.id } }
        (keep ?: state.initialHero)?.let { onItemSelected(it) }
        // The batch save runs on IO first, then the first row window is prefetched under the key
        // "MODE:0".
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) { applyEnrichmentBatchSave(mode, state.rows) }
            prefetchRowWindowLogged("${mode.name}:0", reason, 0)
        }
        // Each render restarts enrichment, cancelling the previous pass.
        scheduleEnrichVisibleTiles()
    }

    /** Keeps the rows (and their paged items) already shown and takes new rows from the refresh. */
    internal fun mergeRowsIncremental(old: List<FireRowSection>, fresh: List<FireRowSection>): List<FireRowSection> {
        // Rows match by "TYPE:title"; fresh rows missing from old pass through, and old rows
        // missing from fresh are dropped.
        val oldByKey = old.associateBy { "${it.type.name}:${it.title}" }
        return fresh.map { row ->
            val previous = oldByKey["${row.type.name}:${row.title}"] ?: return@map row
            // A row that paged further keeps its items: old 60 and fresh 20 give the fresh 20
            // first, then the old ones not matching by type and id.
            if (previous.items.size > row.items.size) {
                row.copy(items = (row.items + previous.items).distinctBy { "${it.type}:${it.id}" })
            } else {
                row
            }
        }
    }

    /** Images and TMDB data of the row at [rowIndex] and the one after it. */
    internal suspend fun prefetchRowWindow(rowIndex: Int) {
        // A snapshot, so a later replacement of currentRows cannot shift the indices used here.
        val rows = currentRows
        val row = rows.getOrNull(rowIndex) ?: return
        // Both launches run on their own and are not awaited: images for this row, metadata for
        // the next one.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { prefetchRowImages(row, this) }
        rows.getOrNull(rowIndex + 1)?.let { next ->
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { prefetchNextRowMetadata(next, this) }
        }
    }

    /**
     * True for the first 8 s after construction: at 5 s it is true, at 9 s false.
     */
    internal fun isStartupSettling(): Boolean = SystemClock.elapsedRealtime() - createdAtMs < STARTUP_SETTLE_MS

    internal fun logPrefetch(message: String) {
        Log.d(tag, message)
    }

    private fun continueRow(row: FireRowSection) {
        val key = "${row.type.name}:${row.title}"
        // add returns false when the key is already present, so a second continue request for the
        // same row does nothing.
        if (key in rowExhausted || !rowPrefetched.add(key)) return
        // Prefers the current version of the row, which may hold merged or enriched items, over
        // the adapter's copy.
        val section = currentRows.firstOrNull { "${it.type.name}:${it.title}" == key } ?: row
        viewLifecycleOwner.lifecycleScope.launch { FireRowPrefetchTask(section, this@FireHomeFragment)() }
    }

    private fun scheduleEnrichVisibleTiles() {
        enrichJob?.cancel()
        enrichJob = viewLifecycleOwner.lifecycleScope.launch { EnrichVisibleTilesTask(this@FireHomeFragment)() }
    }

    /** TMDB artwork and text for the first tiles of the first rows, written back into the rows. */
    internal suspend fun enrichVisibleTiles() {
        // Captured so a mode switch during the await can be detected.
        val mode = currentMode
        // At most 3 rows times 8 tiles, 24 titles, which matches the limit passed to enrichTiles.
        val visible = currentRows.take(3).flatMap { it.items.take(8) }
        if (visible.isEmpty()) return
        // A failure yields an empty map, which leaves the rows as they are.
        val enriched = runCatching { enrichTiles(visible, 24, tmdbService) }.getOrDefault(emptyMap())
        if (enriched.isEmpty() || mode != currentMode || _binding == null) return
        // Replaced by id in every row, so a title shown in two rows is updated in both.
        currentRows = currentRows.map { row -> row.copy(items = row.items.map { enriched[it.id] ?: it }) }
        rowsAdapter.submit(currentRows)
        selectedItem?.let { sel -> enriched[sel.id]?.let { updateHero(it) } }
    }

    // ── Hero ─────────────────────────────────────────────────────────────────

    private fun onItemSelected(item: FireContentItem) {
        // The hero is always redrawn because the item may carry new data, but the slow lookups run
        // only when the id changes.
        if (_binding == null) return
        val changed = selectedItem?.id != item.id
        selectedItem = item
        updateHero(item)
        if (!changed) return
        // During fast D-pad scrolling each pending job is cancelled within 350 ms, so only a title
        // that keeps focus fetches cast and status.
        heroJob?.cancel()
        heroJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(HERO_SETTLE_MS)
            loadHeroCastNames(item)
            if (item.type == FireContentType.SERIES) {
                val tmdbId = item.tmdbId.trim()
                val token = prefs.tmdbReadToken.trim()
                // Status is fetched only with a TMDB id and a read token; a failed fetch passes
                // "", which isTrackableStatus counts as airing.
                if (tmdbId.isNotBlank() && token.isNotBlank()) {
                    val status = withContext(Dispatchers.IO) {
                        runCatching { TmdbClient(token).getTvAiringInfo(tmdbId)?.status }.getOrNull()
                    }
                    refreshTrackAvailability(item, status.orEmpty())
                }
            }
        }
    }

    private fun updateHero(item: FireContentItem) {
        heroTitle.visibility = View.VISIBLE
        heroTitle.text = item.title
        heroLogo.visibility = View.GONE
        heroOverview.visibility = View.VISIBLE
        heroOverview.text = item.overview
        heroMeta.visibility = View.VISIBLE
        // "2019", "7.8" and "2h 10m" give "2019  •  ★ 7.8  •  2h 10m"; a blank part is dropped, so
        // a blank rating gives "2019  •  2h 10m".
        heroMeta.text = listOf(item.year, item.rating.takeIf { it.isNotBlank() }?.let { "★ $it" }.orEmpty(), item.runtimeOrSeasons)
            .filter { it.isNotBlank() }
            .joinToString("  •  ")
        val backdrop = FireImagePolicy.choose(item, FireImageSlot.HERO_RIGHT_16X9)
        // Only http or https URLs are loaded, under the policy's cache key; anything else shows
        // the placeholder.
        if (backdrop.url.startsWith("http", ignoreCase = true)) {
            heroBackdrop.load(backdrop.url, imageLoader) { memoryCacheKey(backdrop.cacheKey) }
        } else {
            heroBackdrop.setImageResource(R.drawable.fire_hero_placeholder)
        }
        applyActionLabels(item)
    }

    internal fun applyActionLabels(item: FireContentItem) {
        // The popup is built if needed because it answers the favourite and watch-later questions.
        val popup = quickActions()
        hero.fireActionFavorite.text = if (popup.isFavorite(item)) "Remove Favorite" else "Favorite"
        hero.fireActionWatchLater.text = if (popup.isWatchLater(item)) "Remove Watch Later" else "Watch Later"
        val series = item.type == FireContentType.SERIES
        // Follow shows only for a series that is still trackable.
        hero.fireActionFollow.visibility = if (series && selectedCanTrackSeries) View.VISIBLE else View.GONE
        hero.fireActionFollow.text = if (prefs.isSeriesFollowed(item.id)) "Unfollow" else "Follow"
        hero.fireActionPlay.text = if (series) "Episodes" else "Play"
    }

    /** Only ended or cancelled series can't be followed; an unknown status counts as airing. */
    internal fun isTrackableStatus(status: String?): Boolean =
        when (status?.trim()?.lowercase()) {
            "ended", "canceled", "cancelled" -> false
            else -> true
        }

    private fun toggleCollection(item: FireContentItem, favorite: Boolean) {
        // Live items have no collections, so they return before the labels are refreshed.
        when (item.type) {
            FireContentType.MOVIE -> if (favorite) prefs.toggleMovieFavorite(item.id) else prefs.toggleMovieWatchLater(item.id)
            FireContentType.SERIES -> if (favorite) prefs.toggleSeriesFavorite(item.id) else prefs.toggleSeriesWatchLater(item.id)
            FireContentType.LIVE -> return
        }
        applyActionLabels(item)
    }

    private fun playTrailer(item: FireContentItem) {
        viewLifecycleOwner.lifecycleScope.launch {
            // The status line shows while candidates load; a lookup failure is treated as no
            // trailer.
            hero.fireHeroTrailerStatus.visibility = View.VISIBLE
            hero.fireHeroTrailerStatus.text = getString(R.string.fire_trailer_loading)
            val keys = runCatching { tmdbService.getTrailerCandidates(item) }.getOrDefault(emptyList()).map { it.key }
            if (keys.isEmpty()) {
                hero.fireHeroTrailerStatus.text = getString(R.string.fire_trailer_none)
                return@launch
            }
            // Built once per view with a YouTube renderer on a new WebView and an Exo renderer on
            // the mini player, then reused.
            val controller = trailerController ?: TrailerController(
                YouTubeTrailerRenderer(WebView(requireContext())),
                ExoTrailerRenderer(requireContext(), hero.heroMiniPlayerView),
            ).also { trailerController = it }
            // Attached on every play before the overlay shows.
            controller.attachTo(hero.fireHeroVisualRegion)
            hero.heroMiniPlayerOverlay.visibility = View.VISIBLE
            hero.heroNowPlayingLabel.text = item.title
            hero.fireHeroTrailerStatus.visibility = View.GONE
            controller.playYouTubeCandidates(keys)
        }
    }

    private fun stopTrailer() {
        // With no controller yet only the overlay is hidden.
        trailerController?.stop()
        hero.heroMiniPlayerOverlay.visibility = View.GONE
    }

    // ── Collections (favourites, watch later, classics, followed) ────────────

    private fun quickActions(): FireQuickActionsPopup =
        quickActions ?: FireQuickActionsPopup(
            requireContext(), prefs, viewLifecycleOwner.lifecycleScope, tmdbService,
            onCollectionChanged = { applyImmediateCollectionMutation(it) },
            onCollectionsDirty = { markCollectionsDirty() },
            onArtApproved = { refreshCollectionRows("art_approved") },
        ).also { quickActions = it }

    internal fun applyImmediateCollectionMutation(item: FireContentItem) {
        // Labels change only when the changed title is the one in the hero.
        if (selectedItem?.id == item.id) applyActionLabels(item)
        refreshCollectionRows("collection_${item.id}")
    }

    internal fun markCollectionsDirty() {
        collectionsDirty = true
    }

    internal fun refreshCollectionRows(reason: String) {
        val mode = currentMode
        // Only the current mode's entry leaves sessionStates; the other mode's entry stays and
        // shows on its next switch.
        providerRepo.invalidateSessionHomeStates()
        sessionStates.remove(mode)
        homeJob?.cancel()
        // Shares homeJob, so a pending mode load is cancelled in favour of this rebuild.
        homeJob = viewLifecycleOwner.lifecycleScope.launch {
            val state = runCatching { buildRefreshedHomeState(mode) }.getOrNull() ?: return@launch
            storeSessionCache(mode, state)
            renderHomeState(mode, state, reason)
        }
    }

    internal fun updateDebugOverlay() {
        val b = _binding ?: return
        // The text is built only while the overlay is visible, one "key=valuems" line per sample
        // plus the prefetch counts.
        if (b.fireFocusQaOverlay.visibility != View.VISIBLE) return
        b.fireFocusQaOverlay.text = perfSamples.entries.joinToString("\n") { "${it.key}=${it.value}ms" } +
            "\nprefetch started=$prefetchStartedCount images=$prefetchImageCount tmdb=$prefetchTmdbCount"
    }

    // ── Search and Browse ────────────────────────────────────────────────────

    private fun showSearch() {
        showSurface(binding.fireSearchOverlay)
        pauseLive()
        binding.fireSearchHeader.text = getString(R.string.fire_search_header)
        // Search opens in the home's current mode, and switching modes re-runs a non-blank query.
        switchSearchMode(currentMode)
        binding.fireSearchInput.requestFocus()
    }

    private fun switchSearchMode(mode: FireBrowseMode) {
        searchMode = mode
        binding.fireSearchScope.text = if (mode == FireBrowseMode.MOVIES) "Movies" else "TV Shows"
        binding.fireSearchModeMovies.isSelected = mode == FireBrowseMode.MOVIES
        binding.fireSearchModeTv.isSelected = mode == FireBrowseMode.TV
        val q = binding.fireSearchInput.text?.toString().orEmpty()
        if (q.isNotBlank()) viewLifecycleOwner.lifecycleScope.launch { SearchQueryRetryTask(this@FireHomeFragment, q)() }
    }

    /**
     * Both modes start as Movies; showSearch and showBrowse reset them to the home's mode.
     */
    private var searchMode = FireBrowseMode.MOVIES
    private var browseMode = FireBrowseMode.MOVIES

    /** Ranks the mode's search catalog against [query] and shows the top results. */
    internal suspend fun performSearch(query: String, fromInput: Boolean) {
        val q = query.trim().lowercase()
        // A blank query clears the results and hides the empty label.
        if (q.isBlank()) {
            searchAdapter.submit(emptyList())
            binding.fireSearchEmpty.visibility = View.GONE
            return
        }
        val mode = searchMode
        // The session catalog is used when non-empty; otherwise one is built, and a failed build
        // gives no results.
        val catalog = providerRepo.getSessionSearchCatalog(mode)?.takeIf { it.isNotEmpty() }
            ?: runCatching { providerRepo.buildSearchCatalog(mode) }.getOrDefault(emptyList())
        val results = withContext(Dispatchers.Default) {
            // Ranking runs off the main thread; the words are split on spaces, so "star wars"
            // gives "star" and "wars".
            rankSearchResults(q, buildSearchIndex(catalog), q.split(' ').filter { it.isNotBlank() })
        }
        // Checked after the suspension because the view may be gone by then.
        if (_binding == null) return
        searchAdapter.submit(results)
        binding.fireSearchEmpty.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
        binding.fireSearchEmpty.text = getString(R.string.fire_search_no_results, query.trim())
        Log.i(tag, "SEARCH q=$q mode=$mode results=${results.size} input=$fromInput")
    }

    private fun showBrowse() {
        showSurface(binding.fireBrowseOverlay)
        pauseLive()
        switchBrowseMode(currentMode)
    }

    private fun switchBrowseMode(mode: FireBrowseMode) {
        browseMode = mode
        binding.fireBrowseHeader.text = getString(R.string.fire_browse_header)
        binding.fireBrowseScope.text = if (mode == FireBrowseMode.MOVIES) "Movies" else "TV Shows"
        binding.fireBrowseModeMovies.isSelected = mode == FireBrowseMode.MOVIES
        binding.fireBrowseModeTv.isSelected = mode == FireBrowseMode.TV
        // Each mode switch starts over on all categories.
        selectedBrowseCategoryId = "__all__"
        browseJob?.cancel()
        browseJob = viewLifecycleOwner.lifecycleScope.launch {
            // A failure leaves the rail empty; the "__all__" items still load.
            val categories = runCatching { withContext(Dispatchers.IO) { providerRepo.browseCategories(false, mode) } }.getOrDefault(emptyList())
            if (_binding == null) return@launch
            browseRailAdapter.submit(categories, selectedBrowseCategoryId)
            loadBrowseCategory(selectedBrowseCategoryId, false)
        }
    }

    internal suspend fun loadBrowseCategory(categoryId: String, forceRefresh: Boolean) {
        val mode = browseMode
        // Loads at most 120 items for the category.
        val items = runCatching { withContext(Dispatchers.IO) { providerRepo.browseItems(categoryId, mode, 120, forceRefresh) } }
            .getOrDefault(emptyList())
        // Categories are refetched so the rail can mark the chosen one; null on failure leaves the
        // rail unchanged.
        val categories = runCatching { withContext(Dispatchers.IO) { providerRepo.browseCategories(false, mode) } }.getOrNull()
        // runCatching also swallows cancellation, so a load replaced by a newer one stops here.
        if (_binding == null || !coroutineContext.isActive) return
        browseAdapter.submit(items)
        categories?.let { browseRailAdapter.submit(it, categoryId) }
        binding.fireBrowseEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        binding.fireBrowseEmpty.text = getString(R.string.fire_browse_empty)
    }

    internal suspend fun performBrowseSearch(query: String) {
        val q = query.trim().lowercase()
        val mode = browseMode
        // Searches up to 5,000 items across all of the browse mode's categories.
        val catalog = runCatching { withContext(Dispatchers.IO) { providerRepo.browseItems("__all__", mode, BROWSE_SEARCH_LIMIT, false) } }
            .getOrDefault(emptyList())
        val results = withContext(Dispatchers.Default) {
            rankBrowseResults(q, buildSearchIndex(catalog), q.split(' ').filter { it.isNotBlank() })
        }
        if (_binding == null) return
        browseAdapter.submit(results)
        binding.fireBrowseEmpty.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
        binding.fireBrowseEmpty.text = getString(R.string.fire_search_no_results, query.trim())
    }

    // ── Live ─────────────────────────────────────────────────────────────────

    private fun showLive(extras: Bundle?) {
        showSurface(binding.fireLiveContainer)
        // Any trailer stops before Live shows; the Live fragment is created once by tag and only
        // shown afterwards.
        stopTrailer()
        val existing = childFragmentManager.findFragmentByTag(LIVE_TAG) as? FireLiveFragment
        if (existing == null) {
            // commitNow makes the fragment findable by tag immediately, which pauseLive relies on.
            val f = FireLiveFragment().apply { if (extras != null) arguments = Bundle(extras) }
            childFragmentManager.beginTransaction()
                .replace(R.id.fireLiveContainer, f, LIVE_TAG)
                .commitNowAllowingStateLoss()
        } else {
            childFragmentManager.beginTransaction().show(existing).commitNowAllowingStateLoss()
        }
    }

    private fun pauseLive() {
        val live = childFragmentManager.findFragmentByTag(LIVE_TAG) ?: return
        // Live is hidden, not removed, so its state is kept between tabs.
        if (!live.isHidden) childFragmentManager.beginTransaction().hide(live).commitNowAllowingStateLoss()
    }

    /**
     * Compared by identity, so exactly the given surface stays visible.
     */
    private fun showSurface(surface: View) {
        listOf(binding.fireHomeContent, binding.fireLiveContainer, binding.fireBrowseOverlay, binding.fireSearchOverlay)
            .forEach { it.visibility = if (it === surface) View.VISIBLE else View.GONE }
    }

    /**
     * Adapts TextWatcher to a string callback; null text becomes "".
     */
    private fun afterText(onText: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = onText(s?.toString().orEmpty())
    }

    /**
     * LIVE_TAG must match in showLive and pauseLive; the delays are in milliseconds.
     */
    private companion object {
        const val LIVE_TAG = "fire_live"
        const val SEARCH_DEBOUNCE_MS = 300L
        const val HERO_SETTLE_MS = 350L
        const val STARTUP_SETTLE_MS = 8_000L
        const val BROWSE_SEARCH_LIMIT = 5_000
    }
}
