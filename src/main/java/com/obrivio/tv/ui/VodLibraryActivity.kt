/*
 * Lists a movie or series library from the panel's player_api.php: categories in a side list, the
 * chosen category's items in a five-column grid, and a debounced name search. loadLibrary first
 * shows any disk cache, then fetches fresh categories, plus every movie for the movies library,
 * and saves them. Movies are filtered by category in memory. Series are fetched per category by
 * selectCategory, kept in memory and on disk, and searched across every cached category. Each list
 * change goes through renderForSelectedCategory, which submits to the grid adapter and, once the
 * list is committed, updates the count pill, the backdrop and optionally focus.
 */
package com.obrivio.tv.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.SeriesCatCacheStore
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.databinding.ActivityVodLibraryBinding
import com.obrivio.tv.databinding.RowVodLibraryItemBinding
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The movies or series library (extra "vod_mode": "movies" or "series"): categories on one side,
 * the items of the selected category in a grid, a search box over the loaded items.
 */
class VodLibraryActivity : AppCompatActivity() {

    /**
     * Records which pane held focus last; a grid tile sets GRID when it gains focus.
     */
    enum class FocusBucket { CATEGORIES, GRID }

    lateinit var binding: ActivityVodLibraryBinding
    lateinit var prefs: AppPreferences
    lateinit var seriesCatCache: SeriesCatCacheStore
    /**
     * Lazy, so the store is created only on first use.
     */
    val cacheStore by lazy { VodCacheStore(this) }
    var mode: String = "movies"
    var categories: List<XtreamCategory> = emptyList()
    /**
     * In movies mode this is the whole library; in series mode it is only the selected category's
     * items.
     */
    var items: List<VodItem> = emptyList()
    /**
     * Series items per category id, kept for the activity's lifetime and filled only by a
     * successful fetch.
     */
    val seriesItemsCache = mutableMapOf<String, List<VodItem>>()
    /**
     * Null until a category is selected; it decides which movies a render keeps.
     */
    var selectedCategoryId: String? = null
    var searchQuery: String = ""
    var selectedItemId: String? = null
    var lastGridPos: Int = 0
    /**
     * Set by a submitted query and cleared once that search renders, so only a submit moves focus
     * into the grid.
     */
    var focusGridAfterSearch: Boolean = false
    var lastFocusBucket: FocusBucket = FocusBucket.CATEGORIES
    val itemAdapter = ItemAdapter()
    private val categoryAdapter = CategoryAdapter()
    /**
     * The pending debounced search, cancelled by each new query.
     */
    private var searchJob: Job? = null
    /**
     * The running series fetch, cancelled when another category is picked.
     */
    private var seriesJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVodLibraryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AppPreferences.get(this)
        // Series items for each category are stored on disk under the app's cache directory.
        seriesCatCache = SeriesCatCacheStore(java.io.File(cacheDir, "series_cat_cache"))
        // Any value other than "series", including none, means movies.
        mode = if (intent.getStringExtra("vod_mode") == "series") "series" else "movies"
        binding.libraryTitle.text = if (mode == "series") "Series" else "Movies"
        binding.categoryList.layoutManager = LinearLayoutManager(this)
        binding.categoryList.adapter = categoryAdapter
        binding.itemsGrid.layoutManager = GridLayoutManager(this, 5)
        binding.itemsGrid.adapter = itemAdapter
        binding.vodSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                focusGridAfterSearch = true
                // The focus flag is set before scheduling, so this search ends with focus in the
                // grid.
                scheduleSearch(query.orEmpty())
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Each keystroke reschedules, and the delay lets only the last query render.
                scheduleSearch(newText.orEmpty())
                return true
            }
        })
        lifecycleScope.launch { loadLibrary() }
    }

    private fun scheduleSearch(q: String) {
        // Each new query cancels the previous one, so typing "a" and then "ab" within 120 ms
        // renders only "ab".
        searchJob?.cancel()
        // runScheduledSearch (with the secondary index) takes over once SecondaryVodIndex builds.
        searchJob = lifecycleScope.launch {
            kotlinx.coroutines.delay(120)
            // The query is trimmed, so a query of only spaces renders as no query.
            searchQuery = q.trim()
            renderForSelectedCategory(requestGridFocus = focusGridAfterSearch)
            // Cleared after use, so later keystroke searches do not pull focus into the grid.
            focusGridAfterSearch = false
        }
    }

    /** Shows the cached series categories first, then the panel's fresh categories and items. */
    private suspend fun loadLibrary() {
        // Movies read cached items and categories. Series read only cached categories, because
        // their items are cached per category.
        val cachedMovies = if (mode == "movies") withContext(Dispatchers.IO) { loadCachedVod(this@VodLibraryActivity) } else null
        if (cachedMovies != null) items = cachedMovies.items
        val staleCats = if (mode == "series") withContext(Dispatchers.IO) { loadCachedCategories(this@VodLibraryActivity) } else cachedMovies?.categories
        // Anything cached is shown straight away; otherwise the loading state stays up until the
        // fetch ends.
        if (!staleCats.isNullOrEmpty()) {
            categories = staleCats
            showCategories()
        } else {
            binding.loadingState.visibility = View.VISIBLE
        }
        // For movies, categories and all streams are two requests, and if either throws the whole
        // result is a failure.
        val fresh = withContext(Dispatchers.IO) {
            runCatching {
                if (mode == "series") {
                    parseCategories(playerApi("get_series_categories")) to emptyList<VodItem>()
                } else {
                    parseCategories(playerApi("get_vod_categories")) to parseItems(playerApi("get_vod_streams"))
                }
            }
        }
        // Hidden on both success and failure.
        binding.loadingState.visibility = View.GONE
        // onSuccess is inline, so the suspending saves can run inside it; the cache is written
        // before the fresh lists replace the shown ones.
        fresh.onSuccess { (cats, list) ->
            if (mode == "series") withContext(Dispatchers.IO) { saveCategories(this@VodLibraryActivity, cats) }
            else withContext(Dispatchers.IO) { saveVodCache(this@VodLibraryActivity, cats, list) }
            categories = cats
            // Series items are left alone, because they are loaded per category.
            if (mode == "movies") items = list
            showCategories()
        }.onFailure { e ->
            if (categories.isEmpty()) {
                // The error views appear only when no cached categories are showing; otherwise the
                // stale lists stay and the error is not shown.
                binding.errorState.visibility = View.VISIBLE
                binding.errorMessage.visibility = View.VISIBLE
                binding.errorMessage.text = e.message ?: "Could not load the library."
            }
        }
    }

    /** One player_api.php list from the panel in the settings. */
    private fun playerApi(action: String, query: String = ""): JSONArray {
        // The credentials are URL-encoded, but action and query are appended as given, so query
        // must begin with "&".
        val user = java.net.URLEncoder.encode(prefs.username, "UTF-8")
        val pass = java.net.URLEncoder.encode(prefs.password, "UTF-8")
        val url = "${prefs.baseUrl.trimEnd('/')}/player_api.php?username=$user&password=$pass&action=$action$query"
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            // The answer must be a JSON array; anything else, or an HTTP error, throws to the
            // caller.
            JSONArray(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Missing fields become empty strings, and an element that is not an object throws.
     */
    private fun parseCategories(arr: JSONArray): List<XtreamCategory> =
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { XtreamCategory(it.optString("category_id"), it.optString("category_name")) }

    private fun parseItems(arr: JSONArray): List<VodItem> =
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            val series = o.has("series_id")
            // A blank cover, extension or plot becomes null.
            VodItem(
                id = if (series) o.optString("series_id") else o.optString("stream_id"),
                name = o.optString("name"),
                categoryId = o.optString("category_id"),
                streamType = if (series) "series" else o.optString("stream_type"),
                coverUrl = (if (series) o.optString("cover") else o.optString("stream_icon")).ifBlank { null },
                containerExtension = o.optString("container_extension").ifBlank { null },
                synopsis = o.optString("plot").ifBlank { null },
            )
        }

    /** A series category's items from the panel; a failure is rethrown to the caller. */
    private fun fetchSeries(categoryId: String): List<VodItem> =
        runCatching { parseItems(playerApi("get_series", "&category_id=$categoryId")) }.getOrThrow()

    private fun showCategories() {
        // Clears any earlier error, because a list is now available.
        binding.errorState.visibility = View.GONE
        binding.errorMessage.visibility = View.GONE
        categoryAdapter.submitList(categories)
        // Keeps the current category if it still exists, otherwise takes the first. With no
        // categories at all it renders whatever items holds.
        val keep = categories.firstOrNull { it.id == selectedCategoryId } ?: categories.firstOrNull()
        keep?.let { selectCategory(it.id) } ?: renderForSelectedCategory()
    }

    fun selectCategory(categoryId: String) {
        selectedCategoryId = categoryId
        binding.librarySubtitle.text = categories.firstOrNull { it.id == categoryId }?.name.orEmpty()
        if (mode == "series") {
            // Stops the fetch for the previously picked category before this one starts.
            seriesJob?.cancel()
            binding.loadingState.visibility = View.GONE
            val memory = seriesItemsCache[categoryId]
            // A memory hit came from a successful fetch in this session, so no fetch is made.
            if (memory != null) {
                items = memory
                renderForSelectedCategory()
                return
            }
            val disk = seriesCatCache.loadItems(categoryId)
            // A disk hit is shown at once and then refreshed from the panel below.
            if (disk != null) {
                items = disk
                renderForSelectedCategory()
            }
            seriesJob = lifecycleScope.launch {
                // The loading state appears only when nothing cached is on screen.
                if (disk == null) binding.loadingState.visibility = View.VISIBLE
                val loaded = withContext(Dispatchers.IO) { runCatching { fetchSeries(categoryId) }.getOrNull() }
                // On a failed fetch, a disk list already on screen stays in place.
                if (loaded == null) {
                    binding.loadingState.visibility = View.GONE
                    // Nothing cached for this category: show it empty, as before, but keep the caches.
                    if (disk == null && selectedCategoryId == categoryId) { items = emptyList(); renderForSelectedCategory() }
                    return@launch
                }
                // Saved to disk and kept in memory, so selecting this category again skips the
                // network.
                withContext(Dispatchers.IO) { saveSeriesItems(this@VodLibraryActivity, categoryId, loaded) }
                seriesItemsCache[categoryId] = loaded
                binding.loadingState.visibility = View.GONE
                // Another category may have been picked while this fetch ran, so only the
                // still-selected one updates the grid.
                if (selectedCategoryId == categoryId) {
                    items = loaded
                    renderForSelectedCategory()
                }
            }
        } else {
            renderForSelectedCategory()
        }
    }

    fun renderForSelectedCategory(requestGridFocus: Boolean = false, overridePos: Int? = null) {
        val catId = selectedCategoryId
        // A search ignores the category: movies search every loaded item and series search every
        // cached series. Without a search, series items already belong to the category, and movies
        // are filtered by categoryId, or all shown when no category is selected.
        val shown = when {
            searchQuery.isNotBlank() -> (if (mode == "series") buildSeriesSearchPool() else items)
                .filter { it.name.contains(searchQuery, ignoreCase = true) }
            mode == "series" || catId == null -> items
            else -> items.filter { it.categoryId == catId }
        }
        binding.emptyState.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        binding.emptyTitle.visibility = binding.emptyState.visibility
        // The title text is set only while the list is empty.
        binding.emptyTitle.text = if (shown.isEmpty()) "Nothing here" else ""
        // The callback runs after the new list is committed, so itemCount and positions match what
        // is on screen.
        itemAdapter.submitList(shown) {
            updateSelectedPill()
            // The position is clamped to the list: overridePos 12 with 5 items gives 4. An empty
            // list gives 0, getOrNull finds nothing, and the backdrop is left as it was.
            val pos = (overridePos ?: 0).coerceIn(0, (shown.size - 1).coerceAtLeast(0))
            shown.getOrNull(pos)?.let { updateBackdrop(it.coverUrl) }
            if (requestGridFocus) focusGridPos(pos)
        }
    }

    /** Every series of the cached categories, for searching the whole series library. */
    fun buildSeriesSearchPool(): List<VodItem> =
        (seriesItemsCache.values.flatten() + categories.flatMap { seriesCatCache.loadItems(it.id).orEmpty() })
            .distinctBy { it.id }

    fun updateSelectedPill() {
        val count = itemAdapter.itemCount
        // An empty grid shows an empty pill rather than "0".
        binding.selectionPill.text = if (count == 0) "" else "$count"
    }

    fun updateBackdrop(url: String?) {
        // A missing cover clears the backdrop, so the previous item's art does not stay.
        if (url.isNullOrBlank()) {
            binding.vodBackdrop.setImageDrawable(null)
            return
        }
        VodPosterLoader.load(url) { bmp -> if (bmp != null) binding.vodBackdrop.setImageBitmap(bmp) }
    }

    fun writeLastFocusBucket(bucket: FocusBucket) {
        // Stored per mode in the "vod_library" preferences file, for example under the key
        // "last_focus_bucket_series"; apply writes asynchronously.
        getSharedPreferences("vod_library", MODE_PRIVATE).edit().putString("last_focus_bucket_$mode", bucket.name).apply()
    }

    fun setGridFocusEnabled(enabled: Boolean) {
        // Blocking descendants stops D-pad focus from entering the grid.
        binding.itemsGrid.descendantFocusability =
            if (enabled) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    fun focusGridPos(pos: Int) {
        binding.itemsGrid.scrollToPosition(pos)
        // Posted, so the holder can exist once the scroll is laid out; if it still does not exist,
        // nothing gets focus.
        binding.itemsGrid.post { binding.itemsGrid.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
    }

    private fun openItem(item: VodItem) {
        selectedItemId = item.id
        // The same extras as NavigationRouter.openSeriesDetails / openMovieDetails.
        val intent = if (mode == "series" || item.streamType == "series") {
            // Series mode, or an item whose streamType is "series", opens the series screen;
            // everything else opens the movie screen.
            Intent(this, SeriesDetailsActivity::class.java).apply {
                putExtra("extra_series_id", item.id)
                putExtra("extra_series_name", item.name)
                putExtra("extra_series_cover", item.coverUrl.orEmpty())
                putExtra("extra_category_id", item.categoryId)
                // Optional extras are added only when present, so the details screen sees them as
                // missing rather than blank.
                if (item.sourceProviderId.isNotBlank()) putExtra("extra_source_provider", item.sourceProviderId)
            }
        } else {
            Intent(this, VodDetailsActivity::class.java).apply {
                putExtra("vod_mode", "movies")
                putExtra("vod_id", item.id)
                putExtra("vod_name", item.name)
                putExtra("vod_cover", item.coverUrl.orEmpty())
                putExtra("vod_category_id", item.categoryId)
                // A missing extension defaults to "mp4".
                putExtra("vod_container_ext", item.containerExtension ?: "mp4")
                if (item.sourceProviderId.isNotBlank()) putExtra("vod_source_provider", item.sourceProviderId)
                if (!item.synopsis.isNullOrBlank()) putExtra("vod_overview", item.synopsis)
                if (item.tmdbId.isNotBlank()) putExtra("vod_tmdb_id", item.tmdbId)
            }
        }
        startActivity(intent)
    }

    inner class ItemAdapter : ListAdapter<VodItem, ItemAdapter.Holder>(VodDiff) {
        inner class Holder(val row: RowVodLibraryItemBinding) : RecyclerView.ViewHolder(row.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(RowVodLibraryItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = getItem(position)
            holder.row.vodItemTitle.text = item.name
            /**
             * Rows are focusable, so the remote can move through the grid.
             */
            holder.row.root.isFocusable = true
            holder.row.root.setOnClickListener { openItem(item) }
            holder.row.root.setOnFocusChangeListener { _, has ->
                if (has) {
                    // bindingAdapterPosition is read when focus arrives, so it stays correct after
                    // the list has changed.
                    lastGridPos = holder.bindingAdapterPosition
                    lastFocusBucket = FocusBucket.GRID
                    // Focusing a tile switches the backdrop to that item's cover.
                    updateBackdrop(item.coverUrl)
                }
            }
        }
    }

    private inner class CategoryAdapter : ListAdapter<XtreamCategory, RecyclerView.ViewHolder>(CategoryDiff) {
        /**
         * Category rows are plain focusable TextViews, and their padding is in raw pixels, not dp.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { isFocusable = true; setPadding(16, 8, 16, 8) }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val cat = getItem(position)
            (holder.itemView as TextView).text = cat.name
            // A click re-renders the grid for that category.
            holder.itemView.setOnClickListener { selectCategory(cat.id) }
        }
    }

    private object VodDiff : DiffUtil.ItemCallback<VodItem>() {
        /**
         * The same id means the same row; contents are compared with ==, so a changed name or
         * cover rebinds the row.
         */
        override fun areItemsTheSame(oldItem: VodItem, newItem: VodItem) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: VodItem, newItem: VodItem) = oldItem == newItem
    }

    private object CategoryDiff : DiffUtil.ItemCallback<XtreamCategory>() {
        /**
         * Categories are compared the same way: id for identity and == for contents.
         */
        override fun areItemsTheSame(oldItem: XtreamCategory, newItem: XtreamCategory) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: XtreamCategory, newItem: XtreamCategory) = oldItem == newItem
    }
}
