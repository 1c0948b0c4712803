/*
 * Shows a screen for managing VOD across providers, built entirely in code. It offers each enabled
 * Xtream provider marked for VOD, a Movies/Series toggle, a category rail and a title list.
 * Picking a provider or toggling the mode goes through pick, which cancels any earlier load and
 * hands off to selectProviderAndLoad. renderCategoriesRail rebuilds the hidden set from
 * preferences each time it runs. Search builds one index across providers on first use and reuses
 * it. Both lists share RowAdapter, whose callbacks receive a row position that indexes the list
 * last submitted.
 */
package com.obrivio.tv.ui.tvbox

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ForeignContentFilter
import com.obrivio.tv.data.PerProviderVodCache
import com.obrivio.tv.data.Provider
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.ui.NavigationRouter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The VOD manager (the account screen's "VOD" tab): each provider's movie and series categories,
 * where a category is hidden or shown again (OK opens it, long press hides it), the picked
 * category's titles, and one search over the titles of every provider.
 */
class VodManagerActivity : AppCompatActivity() {

    /** A title of the global search index and the provider it comes from. */
    data class SearchHit(val item: VodItem, val providerId: String, val isMovie: Boolean, val foreign: Boolean)

    /**
     * Shared status line written by pick, renderCategoriesRail, loadCategory and runSearch, so
     * whichever finishes last is shown.
     */
    lateinit var status: TextView
    /**
     * Fixed in onCreate; showItems also uses it to turn a hit's providerId into a name.
     */
    var providers: List<Provider> = emptyList()
    var selected: Provider? = null
    /**
     * Current tab; pick and loadCategory copy it into loadMode before launching, so a toggle
     * mid-load is detectable.
     */
    var mode: PerProviderVodCache.Mode = PerProviderVodCache.Mode.MOVIES
    var allCategories: List<XtreamCategory> = emptyList()
    /**
     * Looked up by loadCategory for the status label; an id missing from it, such as a blank id,
     * shows as "All".
     */
    var catNameById: Map<String, String> = emptyMap()
    /** Search every provider, the primary one included (else the additional ones only). */
    var searchAll: Boolean = true
    /**
     * Read once from showForeignVod; runSearch drops foreign hits unless this is true.
     */
    var foreignEnabled: Boolean = false
    /**
     * Inverse of showAdultContent, read once in onCreate.
     */
    var blockedContent: Boolean = true
    /** Names of the categories hidden for the selected provider and mode. */
    var hiddenCats: Set<String> = emptySet()

    private lateinit var prefs: AppPreferences
    private lateinit var providerRow: LinearLayout
    private lateinit var modeLabel: TextView
    private lateinit var search: EditText
    private val categoryAdapter = RowAdapter()
    private val itemAdapter = RowAdapter()
    /**
     * Search index built on the first search of two or more characters, then kept for the
     * activity's life.
     */
    private var index: List<SearchHit>? = null
    /**
     * Only pick's load is tracked here; loadCategory and runSearch coroutines are not cancelled.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = AppPreferences.get(this)
        foreignEnabled = prefs.showForeignVod
        blockedContent = !prefs.showAdultContent
        setContentView(buildViews())
        // Only enabled Xtream providers flagged useForVod are listed; an empty result leaves the
        // "No provider" message and nothing picked.
        providers = ProviderRepository.get(this).list().filter { it.enabled && it.useForVod && it.type == Provider.Type.XTREAM }
        renderProviders()
        val first = providers.firstOrNull { it.isPrimary } ?: providers.firstOrNull()
        if (first == null) status.text = "No provider with movies or series yet." else pick(first)
    }

    private fun buildViews(): View {
        // Local helper for white text views; button builds on it with a focus background and a
        // click action.
        fun label(size: Float) = TextView(this).apply { textSize = size; setTextColor(0xFFFFFFFF.toInt()); setPadding(12, 8, 12, 8) }
        fun button(text: String, onClick: () -> Unit) = label(15f).apply {
            this.text = text
            isFocusable = true
            setBackgroundResource(com.obrivio.tv.R.drawable.bg_focus_pill)
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = 12 }
        }
        providerRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        modeLabel = button("Movies") {
            // Flips between the two modes and re-picks the current provider so its categories
            // reload for the new mode.
            mode = if (mode == PerProviderVodCache.Mode.MOVIES) PerProviderVodCache.Mode.SERIES else PerProviderVodCache.Mode.MOVIES
            modeLabel.text = if (mode == PerProviderVodCache.Mode.MOVIES) "Movies" else "Series"
            selected?.let { pick(it) }
        }
        search = EditText(this).apply {
            hint = "Search all providers"
            setSingleLine()
            setTextColor(0xFFFFFFFF.toInt())
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                // Every edit triggers a search; runSearch itself ignores short queries and stale
                // results.
                override fun afterTextChanged(s: Editable?) { runSearch(s?.toString().orEmpty()) }
            })
        }
        status = label(14f)
        val categoryList = RecyclerView(this).apply { layoutManager = LinearLayoutManager(context); adapter = categoryAdapter }
        val itemList = RecyclerView(this).apply { layoutManager = LinearLayoutManager(context); adapter = itemAdapter }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Weights 1 and 2 give the category rail a third of the body width and the titles two
            // thirds.
            addView(categoryList, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            addView(itemList, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f))
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF101418.toInt())
            setPadding(32, 24, 32, 24)
            addView(label(24f).apply { text = "VOD manager" })
            addView(providerRow)
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(modeLabel)
                addView(button("Show hidden categories") { showHiddenAgain() })
            })
            addView(search)
            addView(status)
            addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    private fun renderProviders() {
        providerRow.removeAllViews()
        providers.forEach { p ->
            providerRow.addView(TextView(this).apply {
                // The row is rebuilt on each pick, and the dot marks the provider whose id matches
                // selected.
                text = if (p.id == selected?.id) "● ${p.name}" else p.name
                textSize = 15f
                setTextColor(0xFFFFFFFF.toInt())
                setPadding(12, 8, 24, 8)
                isFocusable = true
                setBackgroundResource(com.obrivio.tv.R.drawable.lay2_row_focus)
                setOnClickListener { pick(p) }
            })
        }
    }

    private fun pick(p: Provider) {
        selected = p
        renderProviders()
        status.text = "Loading ${p.name}…"
        // Captured before launching so the load keeps the mode in effect when the provider was
        // picked.
        val loadMode = mode
        // Cancelling the previous job keeps an earlier provider's load from finishing after this
        // one.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            hiddenCats = emptySet()
            selectProviderAndLoad(p, this@VodManagerActivity, loadMode, loadMode == PerProviderVodCache.Mode.MOVIES)
        }
    }

    private fun modeKey(): String = mode.name.lowercase(Locale.ROOT)

    /** The categories rail: the visible categories of the provider and mode. */
    fun renderCategoriesRail() {
        val p = selected ?: return
        val hiddenKeys = prefs.hiddenVodCategoryKeys
        // hiddenCats holds the trimmed names of categories whose provider, mode and id key is
        // stored as hidden.
        hiddenCats = allCategories.filter { prefs.vodCategoryKey(p.id, modeKey(), it.id) in hiddenKeys }.map { it.name.trim() }.toSet()
        val visible = visibleCategories()
        // Both callbacks index into visible, the same list whose names were submitted, so row i is
        // category i; a long press hides it and re-renders.
        categoryAdapter.submit(visible.map { it.name }, { i -> loadCategory(visible[i].id) }) { i ->
            prefs.setVodCategoryHidden(p.id, modeKey(), visible[i].id, true)
            renderCategoriesRail()
        }
        // For example, 40 categories with 37 visible and 3 hidden give "37 of 40 categories shown
        // (3 hidden)".
        status.text = "${visible.size} of ${allCategories.size} categories shown" +
            if (hiddenCats.isNotEmpty()) " (${hiddenCats.size} hidden)" else ""
    }

    private fun showHiddenAgain() {
        val p = selected ?: return
        // Clears the hidden flag on every category of the current provider and mode, whether
        // hidden or not.
        allCategories.forEach { prefs.setVodCategoryHidden(p.id, modeKey(), it.id, false) }
        renderCategoriesRail()
    }

    /** Shows one category's titles (a blank id: the whole catalogue). */
    fun loadCategory(catId: String) {
        val p = selected ?: return
        val loadMode = mode
        lifecycleScope.launch {
            val items = withContext(Dispatchers.IO) { loadCategoryItems(p, loadMode, catId, this@VodManagerActivity) }
            // Drops the result when the provider or mode changed while loading, so an old category
            // never fills the list.
            if (selected?.id != p.id || mode != loadMode) return@launch
            showItems(items.map { SearchHit(it, p.id, loadMode == PerProviderVodCache.Mode.MOVIES, false) })
            status.text = "${catNameById[catId] ?: "All"}: ${items.size} titles"
        }
    }

    private fun runSearch(q: String) {
        val query = q.trim().lowercase(Locale.ROOT)
        // One-character or empty queries return early and leave the previous list on screen.
        if (query.length < 2) return
        lifecycleScope.launch {
            val all = index ?: withContext(Dispatchers.IO) { buildGlobalSearchIndex(this@VodManagerActivity) }.also { index = it }
            // Drops a stale result: typing "ab" then "abc" leaves the "ab" search seeing "abc"
            // here and returning.
            if (search.text.toString().trim().lowercase(Locale.ROOT) != query) return@launch
            // Case-insensitive substring match on the title name.
            val hits = all.filter { (foreignEnabled || !it.foreign) && it.item.name.lowercase(Locale.ROOT).contains(query) }
            showItems(hits)
            status.text = "${hits.size} titles match \"${q.trim()}\""
        }
    }

    private fun showItems(hits: List<SearchHit>) {
        // A hit whose provider is not in providers shows an empty provider name.
        val names = providers.associate { it.id to it.name }
        itemAdapter.submit(hits.map { h -> "${h.item.name}  ·  ${if (h.isMovie) "Movie" else "Series"}  ·  ${names[h.providerId].orEmpty()}" }, { i ->
            val h = hits[i]
            // Movies open movie details with "mp4" when no container extension is given; other
            // hits open series details.
            if (h.isMovie) NavigationRouter.openMovieDetails(this, h.item.id, h.item.name, h.item.coverUrl.orEmpty(), h.item.categoryId,
                h.item.containerExtension ?: "mp4", h.providerId)
            else NavigationRouter.openSeriesDetails(this, h.item.id, h.item.name, h.item.coverUrl.orEmpty(), h.item.categoryId, h.providerId)
        }, null)
    }

    private class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var rows: List<String> = emptyList()
        private var onClick: (Int) -> Unit = {}
        private var onLongClick: ((Int) -> Unit)? = null

        /**
         * Rows and callbacks are swapped together and the whole list refreshed, so positions
         * always refer to the new rows.
         */
        fun submit(rows: List<String>, onClick: (Int) -> Unit, onLongClick: ((Int) -> Unit)?) {
            this.rows = rows
            this.onClick = onClick
            this.onLongClick = onLongClick
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                isFocusable = true
                textSize = 15f
                setTextColor(0xFFFFFFFF.toInt())
                setPadding(12, 10, 12, 10)
                setBackgroundResource(com.obrivio.tv.R.drawable.lay2_row_focus)
            }) {}

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = rows[position]
            // The position is read when clicked, not when bound, so it stays correct after the
            // rows change.
            holder.itemView.setOnClickListener { onClick(holder.bindingAdapterPosition) }
            // The long press counts as handled only when a long-click callback was submitted; the
            // title list passes null.
            holder.itemView.setOnLongClickListener { onLongClick?.invoke(holder.bindingAdapterPosition); onLongClick != null }
        }
    }
}
