/*
 * A full-screen search panel built in code: one text field, a status line and a six-column poster
 * grid. Every text change goes through query, which cancels the previous search. An empty field
 * shows trending titles; otherwise query waits briefly, then searches. The result list replaces
 * hits, which the adapter reads, and a poster click routes by its series flag to the matching
 * detail screen. The coroutine scope belongs to the view and is cancelled when the view leaves the
 * window.
 */
package com.obrivio.tv.ui.premium

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.ParentalGate
import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.databinding.ItemPremiumSearchPosterBinding
import com.obrivio.tv.search.SearchTrends
import com.obrivio.tv.ui.NavigationRouter
import com.obrivio.tv.ui.premium.vod.PremiumVodPreloadCache
import com.obrivio.tv.data.SecondaryVodIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Premium SEARCH route: a query field over the movie and series catalogs, showing the
 * trending hits ([loadTrendingHits]) until something is typed and the catalog matches
 * ([runSearchHits]) after. OK on a poster opens its Premium detail screen.
 */
class PremiumSearchView(context: Context) : FrameLayout(context) {

    /**
     * One grid entry, built by collectHits from a catalog item with its name already cleaned.
     * isSeries decides which detail screen it opens.
     */
    data class Hit(
        val id: String,
        val title: String,
        val coverUrl: String,
        val categoryId: String,
        val sourceProviderId: String,
        val containerExtension: String,
        val synopsis: String,
        val tmdbId: String,
        val isSeries: Boolean,
    )

    /**
     * Main-thread scope owned by this view, cancelled in onDetachedFromWindow.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * The pending or running search; the next text change cancels it.
     */
    private var searchJob: Job? = null
    /**
     * Backing list for the adapter. It is changed only inside query's coroutine, on the main
     * thread.
     */
    private val hits = ArrayList<Hit>()
    private val field: EditText
    private val status: TextView
    private val grid: RecyclerView

    init {
        setBackgroundColor(PremiumPalette.navy)
        val d = resources.displayMetrics.density
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((48 * d).toInt(), (32 * d).toInt(), (48 * d).toInt(), 0)
        }
        field = EditText(context).apply {
            hint = "Search movies and shows"
            setSingleLine()
            setTextColor(PremiumPalette.ink)
            setHintTextColor(PremiumPalette.ink3)
        }
        status = TextView(context).apply {
            setTextColor(PremiumPalette.gold)
            textSize = 12f
            letterSpacing = 0.2f
        }
        grid = RecyclerView(context).apply {
            // Six poster columns per row.
            layoutManager = GridLayoutManager(context, 6)
            adapter = Adapter()
        }
        col.addView(field)
        col.addView(status)
        col.addView(grid, LinearLayout.LayoutParams(-1, -1))
        addView(col)
        // Each edit restarts the search with the whole text of the field.
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = query(s?.toString().orEmpty())
        })
        // An empty query at creation fills the grid with trending titles.
        query("")
    }

    /**
     * Focus asked of the panel always goes to the field, whatever the direction.
     */
    override fun requestFocus(direction: Int, previouslyFocusedRect: android.graphics.Rect?): Boolean =
        field.requestFocus()

    /** Blank: the trending hits; else the catalog matches, after a short pause in typing. */
    private fun query(raw: String) {
        val q = raw.trim()
        // Cancelling the previous job during its 300 ms delay debounces typing. Typing "mat"
        // quickly only searches "mat", because the jobs for "m" and "ma" are cancelled before
        // their delay ends.
        searchJob?.cancel()
        searchJob = scope.launch {
            val list = if (q.isEmpty()) {
                status.text = "TRENDING"
                // An empty field skips the delay. A failure shows an empty grid.
                withContext(Dispatchers.IO) { runCatching { loadTrendingHits("movies") }.getOrDefault(emptyList()) }
            } else {
                delay(300)
                // A term is counted for trends only after the pause, so abandoned keystrokes are
                // never counted.
                SearchTrends.bump(q)
                status.text = "RESULTS FOR “$q”"
                withContext(Dispatchers.IO) { runCatching { runSearchHits(q) }.getOrDefault(emptyList()) }
            }
            // The results heading is replaced when nothing matched; the trending heading stays
            // even over an empty grid.
            if (q.isNotEmpty() && list.isEmpty()) status.text = "NO RESULTS FOR “$q”"
            hits.clear()
            hits.addAll(list)
            // The list is replaced whole, so the adapter is told that everything changed.
            grid.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Movies then series whose title matches [q], adult titles and categories left out. The VOD
     * database is filled only with "VOD SQL Engine (dev)" on; off, the catalog the On Demand panel
     * shows is searched ([PremiumVodPreloadCache], merged from the provider caches sign-in fills).
     */
    internal suspend fun collectHits(q: String): List<Hit> {
        val db = VodDatabase.get(context)
        // The SQL mode flag picks the source. When it is on, the database alone is used. When it
        // is off, the preload cache is used, and the database still serves whenever the cache
        // returns null.
        val sql = AppPreferences.get(context).vodDbMode
        val out = ArrayList<Hit>()
        for (mode in listOf("movies", "series")) {
            val pid = trendingPid(mode)
            // The uppercased mode name selects the MergedVodCatalog.Mode: movies maps to MOVIES,
            // series to SERIES.
            val cached = if (sql) null else PremiumVodPreloadCache.getOrLoad(context, MergedVodCatalog.Mode.valueOf(mode.uppercase()))
            // Adult category ids come from the same source as the items and are judged by category
            // name.
            val adultCats = (cached?.categories ?: db.categories(pid, mode)).filter { ParentalGate.isAdultCategoryName(it.name) }.mapTo(HashSet()) { it.id }
            // Each mode contributes at most 60 matches before adult filtering. The cache path uses
            // a case-insensitive substring match sorted by name; the database path uses its own
            // search. That gives up to 120 hits, movies first.
            val found = cached?.items?.filter { it.name.contains(q, ignoreCase = true) }?.sortedBy { it.name }?.take(60) ?: db.search(pid, mode, q, 60)
            // An item is dropped when its category is adult or its own title is.
            found.filter { it.categoryId !in adultCats && !ParentalGate.isAdultTitle(it.name) }.mapTo(out) {
                Hit(it.id, cleanName(it.name), it.coverUrl.orEmpty(), it.categoryId, it.sourceProviderId, it.containerExtension.orEmpty(), it.synopsis.orEmpty(), it.tmdbId, mode == "series")
            }
        }
        return out
    }

    /** The primary provider, or the merged catalog when only that one was ever loaded. */
    internal fun trendingPid(mode: String): String = runCatching {
        val w = VodDatabase.get(context)
        // Same rule as premiumStorePid: primary when it ever synced or the merged store never did,
        // and primary again on any error.
        if (w.updatedAt("primary-xtream", mode) > 0L || w.updatedAt("__merged__", mode) <= 0L) "primary-xtream" else "__merged__"
    }.getOrDefault("primary-xtream")

    /** Plain display name without the provider's "[EN] … (2024)" decoration. */
    internal fun cleanName(raw: String): String = SecondaryVodIndex.cleanTitle(raw)

    private fun open(h: Hit) {
        // Opening needs an Activity context; in any other context the click does nothing.
        val act = context as? Activity ?: return
        // Series hand over their provider; movies pass only id, title, cover and category.
        if (h.isSeries) NavigationRouter.openPremiumSeriesDetails(act, h.id, h.title, h.coverUrl, h.categoryId, h.sourceProviderId)
        else NavigationRouter.openPremiumMovieDetails(act, h.id, h.title, h.coverUrl, h.categoryId)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops any search still in flight once the view leaves the window.
        scope.cancel()
    }

    private inner class Adapter : RecyclerView.Adapter<VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemPremiumSearchPosterBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        override fun getItemCount() = hits.size
        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(hits[position])
    }

    private inner class VH(val b: ItemPremiumSearchPosterBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(h: Hit) {
            b.premVodCardTitle.text = h.title
            b.premVodCardMeta.text = if (h.isSeries) "SERIES" else "MOVIE"
            // Search has no watch progress, so the bar is hidden on every bind, recycled cells
            // included.
            b.premVodCardProgress.visibility = android.view.View.GONE
            // The frame drawable stands in while the art loads and when loading fails.
            b.premVodCardArt.load(h.coverUrl) { placeholder(R.drawable.prem_vod_art_frame); error(R.drawable.prem_vod_art_frame) }
            b.root.isFocusable = true
            b.root.setOnClickListener { open(h) }
        }
    }
}
