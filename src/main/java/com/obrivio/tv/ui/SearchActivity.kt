/*
 * Drives a TV search screen where typing runs a debounced local match against a search index,
 * pressing OK adds a provider-wide search, and an empty field shows recommendations instead.
 * Launch extras set the starting scope, an optional category to rank first, a pre-filled query, or
 * an actor whose credits replace the normal search. Every search path goes through runSearchNow,
 * which cancels the previous local job, and each result set is reordered by applyBoost and
 * flattened by buildRows before the adapter receives it. The index is loaded or built in the
 * background during onCreate, and the search is rerun once that finishes or fails.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.data.ActorFilmographyCache
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.TmdbEnrichmentCache
import com.obrivio.tv.network.TmdbClient
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchActivity : AppCompatActivity() {
    /**
     * Scope chosen by the user or by launch extras; it decides which result kinds are searched and
     * the order of sections.
     */
    enum class ScopeKind {
        ALL,
        MOVIES,
        SERIES,
        LIVE;

        /**
         * Maps a scope to the entry kinds passed to the index; episodes go with series, so SERIES
         * also matches episode entries, and ALL covers movies, series and episodes but not live
         * channels.
         */
        fun toKinds(): Set<TvSearchKind> = when (this) {
            ALL -> setOf(TvSearchKind.MOVIE, TvSearchKind.SERIES, TvSearchKind.EPISODE)
            MOVIES -> setOf(TvSearchKind.MOVIE)
            SERIES -> setOf(TvSearchKind.SERIES, TvSearchKind.EPISODE)
            LIVE -> setOf(TvSearchKind.LIVE)
        }

        companion object {
            /**
             * Parses the scope extra case-insensitively after trimming, so " tv " becomes SERIES
             * and "movie" becomes MOVIES; any unknown or empty value falls back to ALL.
             */
            fun fromRaw(raw: String): ScopeKind = when (raw.trim().uppercase(Locale.ROOT)) {
                "MOVIES", "MOVIE" -> MOVIES
                "SERIES", "TV" -> SERIES
                "LIVE" -> LIVE
                else -> ALL
            }
        }
    }

    private lateinit var searchBack: TextView
    private lateinit var searchInput: EditText
    private lateinit var searchScope: TextView
    private lateinit var searchHint: TextView
    private lateinit var searchEmpty: TextView
    private lateinit var searchList: RecyclerView
    private lateinit var searchRecentLabel: TextView
    private lateinit var searchRecentContainer: LinearLayout
    lateinit var searchRefresh: TextView

    private lateinit var adapter: SectionedSearchAdapter
    /**
     * Job for the current local or recommendation pass; cancelled at the start of every
     * runSearchNow so an older pass cannot overwrite newer rows.
     */
    private var localSearchJob: Job? = null
    /**
     * Debounce job from the text watcher; cancelled on each keystroke and on submit.
     */
    private var liveSearchJob: Job? = null
    /**
     * Background recommendation warm-up; a new one starts only when the previous one is no longer
     * active.
     */
    private var prewarmJob: Job? = null

    /**
     * Trimmed text of the field, updated on every change.
     */
    private var query: String = ""
    /**
     * Query last confirmed with OK, picked from history, or passed in launch extras; runSearchNow
     * runs the provider search only while it equals query, and clearing the field resets it to
     * empty.
     */
    private var submittedQuery: String = ""
    var scopeKind: ScopeKind = ScopeKind.ALL
    /**
     * Category id from the launch extras; when non-blank, applyBoost ranks items of this category
     * ahead of others in every section.
     */
    private var scopeCategoryId: String = ""
    private var scopeLabel: String = "All"
    /**
     * Set once provider caches have been warmed for the current scope; cycleScope clears it so the
     * next submitted search warms them for the new kinds.
     */
    private var providerPrewarmed = false
    private var providerWarmJob: Job? = null

    // Actor filmography search state
    var actorName: String = ""
    /**
     * TMDB person id passed with the actor name; handed to the live credits call.
     */
    var actorTmdbId: String = ""
    private var actorJob: Job? = null
    /**
     * Normalized titles from the live TMDB credits, blank ones dropped; filled just before the
     * catalog match step of the actor search.
     */
    var actorTitleSet: Set<String> = emptySet()

    /**
     * Created in onCreate before any search runs; every search and recommendation call goes
     * through it.
     */
    internal lateinit var indexStore: TvSearchIndexStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // The store must exist before runSearchNow, which is called a few lines below.
        indexStore = TvSearchIndexStore(this)
        // Extras are read before views are bound so bindViews and setupInput see the final scope
        // and actor state; an actor lookup forces Movies scope.
        readScopeExtras(intent)
        bindViews()
        setupList()
        setupInput()
        // If launched with a pre-filled query, show it in the field.
        if (query.isNotBlank()) {
            // Setting the text fires the text watcher, which schedules a debounced search as well.
            searchInput.setText(query)
            searchInput.setSelection(searchInput.text?.length ?: 0)
        }
        // Populate results immediately on open (no keyboard needed).
        runSearchNow()
        // Only auto-open the keyboard for interactive scope searches — not actor lookups.
        if (actorName.isBlank()) {
            // The delay lets the layout settle before the soft keyboard is requested.
            searchInput.postDelayed({ openKeyboard() }, 400L)
        }
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Prefer the cached index; rebuild only when no cache exists at all.
                val hadFresh = indexStore.loadCacheIfFresh()
                val hadAny = hadFresh || indexStore.loadCacheIfPresent()
                if (!hadAny) {
                    // First ever open — no cache exists, so we must build one.
                    indexStore.rebuildFromCachedSources(false)
                }
                // Runs on the main thread so the first results, shown before the index was loaded,
                // are replaced by results from the loaded index.
                withContext(Dispatchers.Main) { runSearchNow() }
            } catch (e: OutOfMemoryError) {
                // Even when loading fails, including running out of memory, the search is rerun so
                // the screen reflects whatever the index now holds.
                withContext(Dispatchers.Main) { runSearchNow() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { runSearchNow() }
            }
        }
    }

    private fun bindViews() {
        searchBack = findViewById(R.id.searchBack)
        searchInput = findViewById(R.id.searchInput)
        searchScope = findViewById(R.id.searchScope)
        searchHint = findViewById(R.id.searchHint)
        searchEmpty = findViewById(R.id.searchEmpty)
        searchList = findViewById(R.id.searchList)
        searchRecentLabel = findViewById(R.id.searchRecentLabel)
        searchRecentContainer = findViewById(R.id.searchRecentContainer)
        searchRefresh = findViewById(R.id.searchRefresh)
        // Label and hint depend on the scope from readScopeExtras, so this runs after the views
        // exist.
        updateScopeLabel()

        searchScope.isFocusable = true
        searchScope.isFocusableInTouchMode = true
        searchScope.setOnClickListener { cycleScope() }
        // The scope button reacts on key down and consumes the event, so a single OK press
        // advances the scope once.
        searchScope.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                cycleScope()
                true
            } else false
        }

        searchBack.setOnClickListener { finish() }
        // The back button reacts on key up, unlike the scope and refresh buttons.
        searchBack.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            ) { finish(); true } else false
        }

        searchRefresh.setOnClickListener { refreshIndex() }
        searchRefresh.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                refreshIndex()
                true
            } else false
        }

        updateRecentSearchesUi()
    }

    private fun setupList() {
        adapter = SectionedSearchAdapter { entry -> openEntry(entry) }
        // Five-column grid; each card takes one cell.
        val lm = GridLayoutManager(this, 5)
        // Rows whose view type is 0 span all 5 columns and every other row uses one, so a
        // full-width row followed by 12 cards fills one line and then lines of 5, 5 and 2 cards.
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (adapter.getItemViewType(position) == 0) 5 else 1
        }
        searchList.layoutManager = lm
        // Animations are off, so rows replaced on every keystroke swap in without transitions.
        searchList.itemAnimator = null
        searchList.setHasFixedSize(false)
        searchList.adapter = adapter
    }

    private fun setupInput() {
        // Focus the input only for interactive searches; actor lookups start on the grid.
        if (actorName.isBlank()) {
            searchInput.requestFocus()
        }
        searchInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Move the text cursor to the end so the user can keep typing
                // without first pressing End. Left-arrow still moves back.
                searchInput.setSelection(searchInput.text?.length ?: 0)
            }
        }
        // Only key-down events are handled; everything else returns false so the system still
        // processes it.
        searchInput.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Move focus from input → first grid cell for navigation
                    val firstHolder = searchList.findViewHolderForAdapterPosition(0)
                    val first = firstHolder?.itemView
                    (first ?: searchList).requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // OK on input → submit, or open the keyboard when the field is empty.
                    submitSearchOrOpenKeyboard()
                    true
                }
                else -> false
            }
        }
        // Any IME action, whatever its id, submits the search.
        searchInput.setOnEditorActionListener { _, _, _ ->
            submitSearch()
            true
        }
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Runs for every edit, including setText calls made by this activity, so pre-filled
            // and history queries also pass through here.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                query = (s?.toString().orEmpty()).trim()
                // Cancelling the pending job debounces typing: after "a", "ab", "abc" in quick
                // succession only the search scheduled for "abc" survives the 180 ms delay.
                liveSearchJob?.cancel()
                if (query.isBlank()) {
                    // Field cleared — go back to recommendations.
                    submittedQuery = ""
                    // Runs at once, without the delay, to show recommendations again.
                    runSearchNow()
                    return
                }
                liveSearchJob = lifecycleScope.launch {
                    // Quick local match while typing; provider search only on submit.
                    delay(180)
                    runSearchNow()
                }
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    private fun submitSearchOrOpenKeyboard() {
        // Reads the field directly rather than query, so the check holds even while a debounced
        // update is pending.
        if ((searchInput.text?.toString().orEmpty()).trim().isBlank()) {
            openKeyboard()
        } else {
            submitSearch()
        }
    }

    private fun submitSearch() {
        // Drops any debounced search so only the submitted one runs.
        liveSearchJob?.cancel()
        query = (searchInput.text?.toString().orEmpty()).trim()
        submittedQuery = query
        if (query.isNotBlank()) {
            // Only non-blank queries are stored in history, after which the recent list is
            // rebuilt.
            SearchHistoryStore.save(this, query)
            updateRecentSearchesUi()
        }
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(searchInput.windowToken, 0)
        // Focus moves from the field to the grid after the keyboard is hidden, so the D-pad lands
        // on results.
        searchInput.clearFocus()
        searchList.requestFocus()
        runSearchNow()
    }

    private fun refreshIndex() {
        // Disabling the button keeps a second rebuild from starting while one is running.
        searchRefresh.text = "↻  Refreshing…"
        searchRefresh.isEnabled = false
        lifecycleScope.launch(Dispatchers.IO) {
            // Rebuild errors are swallowed; the button is restored and the search rerun either
            // way.
            try { indexStore.rebuildFromCachedSources(true) } catch (e: Throwable) {}
            withContext(Dispatchers.Main) {
                searchRefresh.text = "↻  Refresh"
                searchRefresh.isEnabled = true
                runSearchNow()
            }
        }
    }

    private fun updateRecentSearchesUi() {
        val recents = SearchHistoryStore.load(this)
        if (recents.isEmpty()) {
            searchRecentLabel.visibility = View.GONE
            searchRecentContainer.visibility = View.GONE
            return
        }
        searchRecentLabel.visibility = View.VISIBLE
        searchRecentContainer.visibility = View.VISIBLE
        // Children are cleared before re-adding so repeated calls do not stack duplicate entries.
        searchRecentContainer.removeAllViews()
        for (rec in recents) {
            val tv = TextView(this).apply {
                text = "🕐  $rec"
                setTextColor(0xCCFFFFFF.toInt())
                textSize = 13f
                setPadding(0, 10, 0, 10)
                isFocusable = true
                isFocusableInTouchMode = true
                setOnClickListener {
                    // setText schedules a debounced search through the text watcher; submitSearch
                    // then cancels it and runs the full search for this entry.
                    searchInput.setText(rec)
                    searchInput.setSelection(rec.length)
                    query = rec
                    submitSearch()
                }
                setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                    ) {
                        searchInput.setText(rec); searchInput.setSelection(rec.length)
                        query = rec; submitSearch(); true
                    } else false
                }
            }
            searchRecentContainer.addView(tv)
        }
    }

    /** Shows recommendations for an empty query, otherwise quick local matches,
     *  followed by full provider results once the query has been submitted. */
    fun runSearchNow() {
        val current = query.trim()
        // Cancelling here stops an earlier pass, including its pending provider search, from
        // overwriting the rows of this one.
        localSearchJob?.cancel()
        // Actor filmography lookup
        if (actorName.isNotBlank()) {
            // An actor lookup ignores the query text and scope entirely.
            runActorCreditSearch()
            return
        }
        // Empty query → recommendations.
        if (current.isBlank()) {
            localSearchJob = lifecycleScope.launch {
                // Starts a background warm-up alongside the recommendation call below; its result
                // is discarded.
                prewarmRecommendations()
                val sections = withContext(Dispatchers.IO) {
                    // Recommendations are computed off the main thread and limited to the current
                    // scope's kinds.
                    indexStore.recommendSections(
                        AppPreferences.get(this@SearchActivity),
                        16,
                        120,
                        scopeKind.toKinds()
                    )
                }
                val rows = buildRows(sections)
                adapter.submitRows(rows)
                searchEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
                searchEmpty.text = if (rows.isEmpty()) {
                    "Start watching, favorite a title, or save something for later to get recommendations."
                } else ""
            }
            return
        }
        val kinds = scopeKind.toKinds()
        // True only when this query was confirmed with OK or came from launch extras or history;
        // typing more after a submit makes it false again.
        val hasSubmittedSearch = submittedQuery == current
        localSearchJob = lifecycleScope.launch {
            val sections = withContext(Dispatchers.IO) {
                localSearchSections(current, kinds)
            }
            val shown = buildRows(applyBoost(sections))
            adapter.submitRows(shown)
            searchEmpty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
            // Message choice, for example: nothing found for "a" gives the two-letter hint;
            // nothing found for an unsubmitted "star" invites pressing OK; matches for it are
            // labelled quick matches; a submitted query with no local hits says the full search is
            // running.
            searchEmpty.text = when {
                shown.isEmpty() && current.length < 2 -> "Type at least 2 letters to search."
                shown.isEmpty() && hasSubmittedSearch -> "Searching full library..."
                shown.isEmpty() -> "Press OK to search your whole library."
                !hasSubmittedSearch -> "Showing quick matches. Press OK for full results."
                else -> ""
            }
            // Full provider search runs only after the user presses OK / Search.
            if (!hasSubmittedSearch) return@launch
            // Provider caches are warmed once per scope, on the first submitted search that
            // reaches this point; the flag is set when the warm-up starts, not when it finishes.
            if (!providerPrewarmed) {
                prewarmProviderCaches()
                providerPrewarmed = true
            }
            try {
                val providerSections = withContext(Dispatchers.IO) {
                    providerSearchSections(current, kinds)
                }
                val providerRows = buildRows(applyBoost(providerSections))
                // Provider rows replace the local rows only when non-empty; otherwise the local
                // rows stay.
                if (providerRows.isNotEmpty()) {
                    adapter.submitRows(providerRows)
                    searchEmpty.visibility = View.GONE
                } else if (shown.isEmpty() && submittedQuery == current) {
                    searchEmpty.text = "No results found."
                }
            } catch (e: OutOfMemoryError) {
                // Keep local results if provider search runs out of memory.
                if (shown.isEmpty()) searchEmpty.text = "Search failed. Press OK to try again."
            } catch (e: CancellationException) {
                // Rethrown so cancellation by a newer search is not reported as a failure.
                throw e
            } catch (e: Exception) {
                // Keep local results if provider search fails.
                if (shown.isEmpty()) searchEmpty.text = "Search failed. Press OK to try again."
            }
        }
    }

    private fun prewarmRecommendations() {
        if (prewarmJob?.isActive == true) return
        prewarmJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                indexStore.recommendSections(
                    AppPreferences.get(this@SearchActivity),
                    16,
                    120,
                    scopeKind.toKinds()
                )
            } catch (e: Throwable) {
                // Recommendations are optional — never let data exceptions crash the UI.
            }
        }
    }

    private fun prewarmProviderCaches() {
        if (providerWarmJob?.isActive == true) return
        providerWarmJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                indexStore.prewarmProviderCaches(
                    AppPreferences.get(this@SearchActivity),
                    scopeKind.toKinds()
                )
            } catch (e: Throwable) {
                // Provider prewarm is a bonus; never crash the search screen over it.
            }
        }
    }

    private fun applyBoost(sections: List<TvSearchSection>): List<TvSearchSection> {
        // Order sections by the current scope
        val ordered = sections.sortedWith(compareBy { sectionSort(it.type) })
        // Without a category boost, item order within sections is left as given.
        if (scopeCategoryId.isBlank()) return ordered
        // Within each section, items of the boosted category come first, then higher scores, then
        // titles alphabetically, cut to 20; with category "7", an item of category 7 scoring 0.2
        // ranks above one of category 3 scoring 0.9.
        return ordered.map { section ->
            section.copy(
                items = section.items
                    .sortedWith(
                        compareByDescending<TvSearchResult> { it.entry.categoryId == scopeCategoryId }
                            .thenByDescending { it.score }
                            .thenBy { it.entry.title }
                    )
                    .take(20)
            )
        }
    }

    // Flattens sections into a header row followed by item rows,
    // capped at 20 items per section.
    private fun buildRows(sections: List<TvSearchSection>): List<SectionedRow> {
        if (sections.isEmpty()) return emptyList()
        // Capacity allows one header plus 20 items, with one spare slot per section.
        val rows = ArrayList<SectionedRow>(sections.size * 22)
        for (section in sections) {
            // The header carries the section's totalCount, which can exceed the items shown.
            rows += SectionedRow.Header(
                section.type,
                section.label,
                section.totalCount
            )
            // Example: sections of 30 and 5 items produce 1 + 20 + 1 + 5 = 27 rows.
            for (item in section.items.take(20)) {
                rows += SectionedRow.Item(item.entry)
            }
        }
        return rows
    }

    /**
     * Lower numbers sort first; ALL uses the Movies order, so under ALL sections appear as movies,
     * series, episodes, then live channels.
     */
    private fun sectionSort(sectionType: TvSearchSectionType): Int = when (scopeKind) {
        ScopeKind.MOVIES, ScopeKind.ALL -> when (sectionType) {
            TvSearchSectionType.MOVIES -> 0
            TvSearchSectionType.SERIES -> 1
            TvSearchSectionType.EPISODES -> 2
            TvSearchSectionType.LIVE -> 3
        }
        ScopeKind.SERIES -> when (sectionType) {
            TvSearchSectionType.SERIES -> 0
            TvSearchSectionType.EPISODES -> 1
            TvSearchSectionType.MOVIES -> 2
            TvSearchSectionType.LIVE -> 3
        }
        ScopeKind.LIVE -> when (sectionType) {
            TvSearchSectionType.LIVE -> 0
            TvSearchSectionType.MOVIES -> 1
            TvSearchSectionType.SERIES -> 2
            TvSearchSectionType.EPISODES -> 3
        }
    }

    private fun openEntry(entry: TvSearchEntry) {
        when (entry.kind) {
            // Movies open details with the entry's container extension, or "mp4" when it is blank.
            TvSearchKind.MOVIE -> NavigationRouter.openMovieDetails(
                this,
                entry.id,
                entry.title,
                entry.imageUrl,
                entry.categoryId,
                entry.containerExtension.ifBlank { "mp4" }
            )
            // Episodes open the series details screen.
            TvSearchKind.SERIES, TvSearchKind.EPISODE -> NavigationRouter.openSeriesDetails(
                this,
                entry.id,
                entry.title,
                entry.imageUrl,
                entry.categoryId
            )
            // Live entries open the general live TV screen; no field of the entry is passed.
            TvSearchKind.LIVE -> NavigationRouter.openLiveTv(this)
        }
    }

    private fun cycleScope() {
        // Cycles ALL, MOVIES, SERIES, LIVE and back to ALL; the category boost from launch extras
        // stays in effect.
        scopeKind = when (scopeKind) {
            ScopeKind.ALL -> ScopeKind.MOVIES
            ScopeKind.MOVIES -> ScopeKind.SERIES
            ScopeKind.SERIES -> ScopeKind.LIVE
            ScopeKind.LIVE -> ScopeKind.ALL
        }
        updateScopeLabel()
        providerPrewarmed = false
        runSearchNow()
    }

    private fun updateScopeLabel() {
        searchScope.text = when (scopeKind) {
            ScopeKind.ALL -> "🌐 All"
            ScopeKind.MOVIES -> "🎬 Movies"
            ScopeKind.SERIES -> "📺 TV Shows"
            ScopeKind.LIVE -> "📡 Live TV"
        }
        searchHint.text = when (scopeKind) {
            ScopeKind.LIVE -> "Searching live channels only"
            ScopeKind.ALL -> "📡 Press OK on scope to search Live TV"
            else -> "Press OK to open keyboard"
        }
    }

    private fun openKeyboard() {
        // Returns silently when no input method manager is available.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // Posted so focus and the keyboard request run after pending layout and focus work on the
        // view.
        searchInput.post {
            searchInput.requestFocus()
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun readScopeExtras(intent: Intent?) {
        // Missing extras read as empty strings, so a plain launch yields ALL scope, no category
        // and no query.
        scopeKind = ScopeKind.fromRaw(intent?.getStringExtra(EXTRA_SCOPE_KIND).orEmpty())
        scopeCategoryId = intent?.getStringExtra(EXTRA_SCOPE_CATEGORY_ID).orEmpty().trim()
        scopeLabel = intent?.getStringExtra(EXTRA_SCOPE_LABEL).orEmpty().trim().ifBlank {
            when (scopeKind) {
                ScopeKind.MOVIES -> "Movies"
                ScopeKind.SERIES -> "TV Shows"
                ScopeKind.LIVE -> "Live TV"
                ScopeKind.ALL -> "All"
            }
        }
        // Query passed in by the launching screen: pre-fill it
        val remoteQuery = intent?.getStringExtra(EXTRA_REMOTE_QUERY_TEXT).orEmpty().trim()
        if (remoteQuery.isNotBlank()) {
            query = remoteQuery
            // Marking the query as submitted lets the first runSearchNow go straight on to the
            // provider search.
            submittedQuery = remoteQuery
        }
        // Actor lookup — override scope to Movies.
        actorName = intent?.getStringExtra(EXTRA_ACTOR_NAME).orEmpty().trim()
        actorTmdbId = intent?.getStringExtra(EXTRA_ACTOR_TMDB_ID).orEmpty().trim()
        // When an actor name is present it wins over any remote query, replacing both query and
        // submittedQuery.
        if (actorName.isNotBlank()) {
            scopeKind = ScopeKind.MOVIES
            scopeLabel = "Movies with $actorName"
            // Pre-fill the text field with the actor's name so the user can see it.
            query = actorName
            submittedQuery = actorName
        }
    }

    override fun onResume() {
        super.onResume()
        // Only auto-focus the text field when the user has an interactive
        // scope search. For actor lookups the field is just a display of
        // who we're searching for, the grid should get focus.
        if (actorName.isBlank()) {
            searchInput.requestFocus()
        } else {
            // Posted so the grid takes focus after layout.
            searchList.post { searchList.requestFocus() }
        }
        // Re-run the pre-filled query
        if (query.isNotBlank()) {
            // On first launch this follows onCreate, so a pre-filled query is searched again here;
            // since each run cancels the previous local and actor jobs, only the latest pass
            // updates the grid.
            searchInput.setText(query)
            searchInput.setSelection(searchInput.text?.length ?: 0)
            runSearchNow()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back finishes the activity directly, on key down.
        if (keyCode == KeyEvent.KEYCODE_BACK) { finish(); return true }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Show every title a specific actor is credited in, first from the offline
     * enrichment cache, then from TMDB person credits matched against the
     * user's movie catalog by normalized title.
     */
    private fun runActorCreditSearch() {
        // Cancels a previous actor lookup, then clears the grid and shows a progress message until
        // results arrive.
        actorJob?.cancel()
        searchEmpty.visibility = View.VISIBLE
        searchEmpty.text = "Finding movies with $actorName…"
        runCatching { adapter.submitRows(emptyList()) }
        actorJob = lifecycleScope.launch {
            data class Buckets(val movies: List<TvSearchResult>, val series: List<TvSearchResult>)
            try {
                // ── Path 1: Offline TMDB enrichment cache ──
                // If the cache has this actor mapped to a set of movie/series keys, render instantly.
                if (TmdbEnrichmentCache.ready) {
                    val movieKeys = TmdbEnrichmentCache.movieKeysForActor(actorName)
                    val seriesKeys = TmdbEnrichmentCache.seriesKeysForActor(actorName)
                    Log.i("HudsonActor", "offline keys for '$actorName': movies=${movieKeys.size} series=${seriesKeys.size}")
                    val bucketed = withContext(Dispatchers.IO) {
                        loadActorCreditBuckets(this@SearchActivity, movieKeys, seriesKeys)
                    }
                    Log.i("HudsonActor", "offline matches: movies=${bucketed.movies.size} series=${bucketed.series.size}")
                    if (bucketed.movies.isNotEmpty() || bucketed.series.isNotEmpty()) {
                        renderActorSections(bucketed.movies, bucketed.series)
                        return@launch
                    }
                }

                // ── Path 2: Live TMDB API (only when the user has a token) ──
                val prefs = AppPreferences.get(this@SearchActivity)
                val token = prefs.tmdbReadToken.trim()
                /**
                 * Without a TMDB read token in preferences the live path is skipped and a
                 * warming-up message is shown.
                 */
                if (token.isBlank()) {
                    searchEmpty.text = "No matches yet for $actorName — catalog index still warming up."
                    return@launch
                }
                val credits = withContext(Dispatchers.IO) {
                    // Credits are requested by TMDB person id together with the name.
                    TmdbClient(token).personMovieCredits(actorTmdbId, actorName)
                }
                if (credits.isEmpty()) {
                    searchEmpty.text = "No movies found on TMDB for $actorName."
                    return@launch
                }
                /**
                 * Titles are normalized with ActorFilmographyCache and blanks dropped, so two
                 * credits that normalize alike count once.
                 */
                actorTitleSet = credits.asSequence()
                    .map { ActorFilmographyCache.normalizeTitle(it.title) }
                    .filter { it.isNotBlank() }
                    .toSet()
                /**
                 * Runs only after actorTitleSet has been assigned above.
                 */
                val matches = withContext(Dispatchers.IO) { actorCreditNetworkMatches() }
                Log.i("HudsonActor", "network matches: ${matches.size}")
                if (matches.isEmpty()) {
                    searchEmpty.text = "No movies with $actorName in your catalog."
                    return@launch
                }
                renderActorMatches(matches)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.e("HudsonActor", "actor search crashed", e)
                searchEmpty.visibility = View.VISIBLE
                searchEmpty.text = "Couldn't load $actorName credits — ${e.javaClass.simpleName}"
            }
        }
    }

    private fun renderActorMatches(matches: List<TvSearchResult>) {
        // Live matches all go into the movies section; no series section is shown for them.
        renderActorSections(movies = matches, series = emptyList())
    }

    /**
     * Render Movies with the actor and TV shows with the actor as separate
     * sections. Each section is emitted only if it has at least one match.
     */
    private fun renderActorSections(
        movies: List<TvSearchResult>,
        series: List<TvSearchResult>
    ) {
        val sections = ArrayList<TvSearchSection>(2)
        if (movies.isNotEmpty()) {
            // Each section holds at most 200 results but reports the full count, and buildRows
            // then shows 20; for 250 movies the header count is 250, the section keeps 200 and the
            // grid shows 20 cards.
            sections.add(
                TvSearchSection(
                    TvSearchSectionType.MOVIES,
                    "Movies with $actorName",
                    movies.take(200),
                    movies.size
                )
            )
        }
        if (series.isNotEmpty()) {
            sections.add(
                TvSearchSection(
                    TvSearchSectionType.SERIES,
                    "TV Shows with $actorName",
                    series.take(200),
                    series.size
                )
            )
        }
        adapter.submitRows(buildRows(sections))
        searchEmpty.visibility = View.GONE
        // Posted so view holders exist; position 1 is the first card after the first header
        // whenever any section is present.
        searchList.post {
            // Focus the first card after the header, else the first row.
            val firstCard = searchList.findViewHolderForAdapterPosition(1)?.itemView
                ?: searchList.findViewHolderForAdapterPosition(0)?.itemView
            firstCard?.requestFocus()
        }
    }

    companion object {
        /**
         * Intent extra keys read by readScopeExtras.
         */
        const val EXTRA_SCOPE_KIND = "extra_scope_kind"
        const val EXTRA_SCOPE_CATEGORY_ID = "extra_scope_category_id"
        const val EXTRA_SCOPE_LABEL = "extra_scope_label"
        const val EXTRA_REMOTE_QUERY_TEXT = "extra_remote_query_text"
        const val EXTRA_REMOTE_APPEND = "extra_remote_append"
        const val EXTRA_ACTOR_NAME = "extra_actor_name"
        const val EXTRA_ACTOR_TMDB_ID = "extra_actor_tmdb_id"
    }
}
