/*
 * Shows a full-screen panel over the activity's content that lists the catalog's movies and series
 * featuring one actor, filling the list in up to three passes as sources arrive. show builds the
 * views, attaches them to android.R.id.content and registers the Back callback. It then launches a
 * coroutine that renders from ActorCache on a hit; otherwise it renders the offline keys, then the
 * offline and live keys combined, and finally stores those keys in the cache. Each render compares
 * root with the overlay it belongs to, so results from an earlier, dismissed overlay are dropped.
 * dismiss undoes the attach and the callback, and show calls it first, so one instance shows at
 * most one overlay.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.TmdbEnrichmentCache
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An overlay over a details screen listing the catalog's movies and series with one actor: first
 * from this session's cache of that actor, else from the offline enrichment index, then (with a
 * TMDB token) together with the actor's TMDB credits. A title opens its details; Back closes it.
 */
class ActorResultsOverlay(private val activity: AppCompatActivity) {

    /** The catalog's titles with the actor. */
    data class Loaded(val movies: List<VodItem>, val series: List<VodItem>)

    /** Movie and series keys found per actor this session. */
    object ActorCache {
        /**
         * Holds normalized title keys, the same form MergedVodCatalog produces for catalog names,
         * so they can be matched directly against catalog items.
         */
        data class Entry(val movieKeys: Set<String>, val seriesKeys: Set<String>)

        /**
         * Process-wide map with no eviction, keyed by the trimmed actor name exactly as typed, so
         * keys are case-sensitive; both accessors are synchronized on the object.
         */
        private val entries = HashMap<String, Entry>()

        @Synchronized fun get(clean: String): Entry? = entries[clean]

        /**
         * Overwrites any earlier entry for the same name.
         */
        @Synchronized fun put(clean: String, entry: Entry) { entries[clean] = entry }
    }

    /**
     * Non-null exactly while an overlay is attached; render also uses it as an identity token for
     * the current overlay.
     */
    private var root: FrameLayout? = null
    /**
     * One callback reused across shows: dismiss removes it and show adds it again, enabled.
     */
    private val back = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = dismiss()
    }

    val isShowing: Boolean get() = root != null

    fun show(actorName: String, actorTmdbId: String = "") {
        // Replaces any overlay already open; a blank name still closes it and then shows nothing.
        dismiss()
        val clean = actorName.trim()
        if (clean.isBlank()) return
        val header = TextView(activity).apply { text = clean; textSize = 24f; setTextColor(0xFFFFFFFF.toInt()) }
        val bio = TextView(activity).apply { textSize = 13f; maxLines = 4; setTextColor(0xCCFFFFFF.toInt()) }
        val status = TextView(activity).apply { text = "Finding titles with $clean…"; textSize = 14f; setTextColor(0xCCFFFFFF.toInt()) }
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 36, 48, 36)
            addView(header)
            addView(bio)
            addView(status)
            // Zero height with weight 1 lets the list take the space left below the three text
            // views.
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        val overlay = FrameLayout(activity).apply {
            setBackgroundColor(0xEE000000.toInt())
            // Clickable so taps on the dimmed area don't reach the screen underneath.
            isClickable = true
            addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(overlay)
        root = overlay
        activity.onBackPressedDispatcher.addCallback(activity, back.apply { isEnabled = true })

        fun render(loaded: Loaded) {
            // Drops results that arrive after this overlay was dismissed or replaced.
            if (root !== overlay) return
            // Movies come first, flagged true, then series, flagged false; 2 movies and 1 series
            // give 3 rows and "2 movies · 1 series with …".
            val rows = loaded.movies.map { it to true } + loaded.series.map { it to false }
            list.adapter = ResultAdapter(rows) { item, movie -> open(item, movie) }
            status.text = if (rows.isEmpty()) "No titles with $clean in your catalog."
            else "${loaded.movies.size} movies · ${loaded.series.size} series with $clean"
            // Posted so focus is requested after layout; with no rows the holder is null and
            // nothing is focused.
            list.post { list.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
        }

        activity.lifecycleScope.launch {
            val ctx = activity.applicationContext
            // A cache hit renders once and ends the coroutine, so the biography stays empty.
            ActorCache.get(clean)?.let { hit -> render(loadCachedIntersection(ctx, hit)); return@launch }
            val local = withContext(Dispatchers.IO) { loadLocalKeys(clean) }
            val localM = local?.first.orEmpty()
            val localS = local?.second.orEmpty()
            // The early pass runs only when the offline index is ready; until the live pass
            // finishes, the status text is the only content.
            if (local != null) render(loadLocalIntersection(ctx, localM, localS))
            val bundle = withContext(Dispatchers.IO) { loadPersonBundle(ctx, actorTmdbId, clean) }
            if (bundle != null) bio.text = bundle.person.biography
            // Credit titles go through the same key functions as catalog names; blank keys are
            // dropped so they can't match anything.
            val liveM = bundle?.movieCredits.orEmpty().map { MergedVodCatalog.normalizeMovieKey(it.title) }.filter { it.isNotBlank() }.toSet()
            val liveS = bundle?.tvCredits.orEmpty().map { MergedVodCatalog.normalizeSeriesKey(it.title) }.filter { it.isNotBlank() }.toSet()
            // The final pass always runs, even without a bundle, and then uses the offline keys
            // alone.
            render(loadFullIntersection(ctx, localM, liveM, localS, liveS))
            // Caching only after a live bundle means a name whose live lookup failed goes through
            // the full lookup again next time.
            if (bundle != null) ActorCache.put(clean, ActorCache.Entry(localM + liveM, localS + liveS))
        }
    }

    fun dismiss() {
        // Returns at once when nothing is showing, so repeated calls are harmless.
        val r = root ?: return
        root = null
        (r.parent as? ViewGroup)?.removeView(r)
        back.remove()
    }

    /** The offline index's movie and series keys of the actor, or null before it is ready. */
    internal suspend fun localKeys(clean: String): Pair<Set<String>, Set<String>>? {
        // Null tells "index not loaded yet" apart from an actor with no titles (two empty sets).
        if (!TmdbEnrichmentCache.ready) return null
        return TmdbEnrichmentCache.movieKeysForActor(clean) to TmdbEnrichmentCache.seriesKeysForActor(clean)
    }

    /** The cached catalog's movies and series whose title keys are among the given ones, in catalog order. */
    internal suspend fun intersectCatalog(ctx: Context, movieKeys: Set<String>, seriesKeys: Set<String>): Loaded =
        withContext(Dispatchers.IO) {
            val store = VodCacheStore(ctx)
            // Empty keys skip loading that catalog. A load failure counts as an empty catalog.
            // distinctBy keeps the first catalog entry for each key, so two entries whose names
            // normalize alike show once.
            fun pick(mode: String, keys: Set<String>, key: (String) -> String): List<VodItem> =
                if (keys.isEmpty()) emptyList()
                else runCatching { store.loadLastKnown(mode)?.items }.getOrNull().orEmpty()
                    .filter { v -> key(v.name).let { it.isNotBlank() && it in keys } }
                    .distinctBy { key(it.name) }
            Loaded(
                pick("movies", movieKeys) { MergedVodCatalog.normalizeMovieKey(it) },
                pick("series", seriesKeys) { MergedVodCatalog.normalizeSeriesKey(it) },
            )
        }

    private fun open(item: VodItem, movie: Boolean) {
        // A movie without a container extension is opened as "mp4".
        if (movie) NavigationRouter.openMovieDetails(activity, item.id, item.name, item.coverUrl.orEmpty(), item.categoryId,
            item.containerExtension ?: "mp4")
        else NavigationRouter.openSeriesDetails(activity, item.id, item.name, item.coverUrl.orEmpty(), item.categoryId)
    }

    private class ResultAdapter(
        private val rows: List<Pair<VodItem, Boolean>>,
        private val onClick: (VodItem, Boolean) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                // Focusable so each row can be reached with a D-pad.
                isFocusable = true
                textSize = 16f
                setTextColor(0xFFFFFFFF.toInt())
                setPadding(8, 10, 8, 10)
            }) {}

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val (item, movie) = rows[position]
            (holder.itemView as TextView).text = "${item.name}  ·  ${if (movie) "Movie" else "Series"}"
            // The listener is set on every bind because recycled holders carry the previous row's
            // listener.
            holder.itemView.setOnClickListener { onClick(item, movie) }
        }
    }
}
