/*
 * Search screen for a D-pad driven UI: it loads a search index in the background, runs a debounced
 * query as the user types and shows every match as one flat, focusable list. onViewCreated builds
 * the store, then the adapter, then the input handlers, and finally starts index loading on the IO
 * dispatcher. Each text change cancels the pending search and schedules a new one. doSearch
 * queries the store off the main thread, then hands the results to the adapter and the status
 * line. Key listeners on the input and on each row move focus between the input, the results and
 * the profile chip, and selecting a row opens a details screen chosen by the entry kind.
 */
package com.obrivio.tv.ui.spark

import android.text.Editable
import android.text.TextWatcher
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import coil.size.Scale
import com.obrivio.tv.R
import com.obrivio.tv.ui.NavigationRouter
import com.obrivio.tv.ui.TvSearchEntry
import com.obrivio.tv.ui.TvSearchIndexStore
import com.obrivio.tv.ui.TvSearchKind
import com.obrivio.tv.ui.TvSearchSection
import com.obrivio.tv.ui.rebuildFromCachedSources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Search screen.
 *
 * Navigation map:
 *  ┌──────────────────────────────────────────┐
 *  │  Search input (auto-focus)              │
 *  │          ↓ DOWN                         │
 *  │       results list                      │
 *  │  LEFT on input → profile chip           │
 *  └──────────────────────────────────────────┘
 *
 * OK on any result directly opens the entry.
 */
class SparkSearchFragment : Fragment() {

    /**
     * Created anew for each view in onViewCreated and shared by loadIndex, which fills it, and
     * doSearch, which queries it.
     */
    private lateinit var indexStore: TvSearchIndexStore
    private lateinit var searchInput: EditText
    private lateinit var searchResults: RecyclerView
    private lateinit var searchStatus: TextView

    private lateinit var adapter: SearchResultAdapter
    /**
     * Kept so that a new index load or a new keystroke can cancel the previous job, and so
     * onDestroyView can cancel both.
     */
    private var indexJob: Job? = null
    private var searchJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_spark_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        indexStore = TvSearchIndexStore(requireContext())
        searchInput = view.findViewById(R.id.sparkSearchInput)
        searchResults = view.findViewById(R.id.sparkSearchResults)
        searchStatus = view.findViewById(R.id.sparkSearchStatus)
        // setupList must run before setupInput, because the text watcher calls adapter.submitList
        // and adapter is lateinit.
        setupList()
        setupInput()
        loadIndex()
    }

    override fun onDestroyView() {
        searchJob?.cancel()
        indexJob?.cancel()
        super.onDestroyView()
    }

    /** Moves focus to the search input. */
    fun requestFocusOnInput() {
        // Does nothing when the view has not been created, and the post defers the focus request
        // until the view is attached.
        view?.post { searchInput.requestFocus() }
    }

    private fun loadIndex() {
        indexJob?.cancel()
        // Tries a fresh cache first, then any cache, and rebuilds from cached sources without
        // forcing only when neither loads; runCatching swallows failures, so searches run against
        // whatever the store holds.
        indexJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                val loaded = indexStore.loadCacheIfFresh() || indexStore.loadCacheIfPresent()
                if (!loaded) indexStore.rebuildFromCachedSources(force = false)
            }
        }
    }

    private fun setupInput() {
        // Posted so that the initial focus is requested after the view is attached.
        searchInput.post { searchInput.requestFocus() }

        // D-pad routing on the input field itself.
        searchInput.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            return@setOnKeyListener when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val imm = ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
                    // While the keyboard is shown, DOWN only hides the keyboard;
                    // otherwise DOWN moves to the first result.
                    val imeVisible = ViewCompat.getRootWindowInsets(searchInput)
                        ?.isVisible(WindowInsetsCompat.Type.ime()) == true
                    // imm is only checked for null here, and the IME insets decide whether this
                    // press hides the keyboard or leaves the field.
                    if (imm != null && imeVisible) {
                        closeKeyboard()
                    } else {
                        // Posted so the list has laid out. When row 0 is not bound, for example
                        // because the list is empty, the RecyclerView itself takes focus.
                        searchResults.post {
                            val vh = searchResults.findViewHolderForAdapterPosition(0)
                            if (vh != null) vh.itemView.requestFocus() else searchResults.requestFocus()
                        }
                    }
                    true
                }
                // The chip is looked up in the parent fragment's view first and then in the
                // activity; returning false when it is missing lets the default focus search
                // handle LEFT.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // LEFT from input → profile chip
                    val chip = parentFragment?.view?.findViewById<View>(R.id.sparkProfileChip)
                        ?: activity?.findViewById<View>(R.id.sparkProfileChip)
                    if (chip != null) { chip.requestFocus(); true } else false
                }
                // OK or ENTER on the field opens the keyboard rather than submitting, since
                // searching already happens on every text change.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    openKeyboard()
                    true
                }
                else -> false
            }
        }

        // Any IME action only hides the keyboard and consumes the event.
        searchInput.setOnEditorActionListener { _, _, _ ->
            closeKeyboard()
            true
        }

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The text is trimmed, so "  dune " searches "dune". A blank query clears the list
                // at once without starting a job.
                val query = s?.toString()?.trim().orEmpty()
                searchJob?.cancel()
                if (query.isBlank()) {
                    adapter.submitList(emptyList())
                    searchStatus.text = "Press OK to open keyboard and type"
                    return
                }
                // This is a 200 ms debounce. If "abc" is typed quickly, each character cancels the
                // previous job while it is still in delay, so only "abc" is searched.
                // lifecycleScope runs the launch on the main thread, which lets doSearch touch
                // views after withContext returns.
                searchJob = viewLifecycleOwner.lifecycleScope.launch {
                    delay(200)
                    doSearch(query)
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private suspend fun doSearch(query: String) {
        // The results are capped at 40 per section and 300 in total across all kinds; an exception
        // yields an empty list, which shows as "No results".
        val sections = withContext(Dispatchers.IO) {
            runCatching {
                indexStore.searchSections(
                    query = query,
                    perSectionCap = 40,
                    totalLimit = 300,
                    filterKinds = null,
                )
            }.getOrDefault(emptyList())
        }
        // Flatten all section items into a single ordered list — no section headers shown.
        val flat = sections.flatMap { section ->
            section.items.map { item -> section to item.entry }
        }
        // Each row keeps its section paired with its entry, in section order.
        adapter.submitList(flat)
        val count = flat.size
        // For example, 1 match gives "1 result for "x"" and 3 matches give "3 results for "x"".
        searchStatus.text = when {
            count == 0 -> "No results for \"$query\""
            else -> "$count result${if (count == 1) "" else "s"} for \"$query\""
        }
    }

    private fun setupList() {
        adapter = SearchResultAdapter(
            onEntryClick = { entry -> openEntry(entry) },
        )
        searchResults.layoutManager = LinearLayoutManager(requireContext())
        searchResults.itemAnimator = null
        searchResults.adapter = adapter
    }

    /**
     * The keyboard is hidden before navigating. A movie with a blank container extension falls
     * back to "mp4". SERIES and EPISODE both open series details with entry.id passed as seriesId.
     * LIVE opens the live TV screen without passing the entry.
     */
    private fun openEntry(entry: TvSearchEntry) {
        closeKeyboard()
        val activity = requireActivity()
        when (entry.kind) {
            TvSearchKind.MOVIE -> NavigationRouter.openMovieDetails(
                activity,
                id = entry.id,
                title = entry.title,
                coverUrl = entry.imageUrl,
                categoryId = entry.categoryId,
                containerExt = entry.containerExtension.ifBlank { "mp4" },
            )
            TvSearchKind.SERIES, TvSearchKind.EPISODE -> NavigationRouter.openSeriesDetails(
                activity,
                seriesId = entry.id,
                title = entry.title,
                coverUrl = entry.imageUrl,
                categoryId = entry.categoryId,
            )
            TvSearchKind.LIVE -> NavigationRouter.openLiveTv(activity)
        }
    }

    /**
     * The field is focused first because showSoftInput targets the view that has focus.
     */
    private fun openKeyboard() {
        searchInput.requestFocus()
        ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
            ?.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED)
    }

    private fun closeKeyboard() {
        ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(searchInput.windowToken, 0)
    }

    // ── Adapter ───────────────────────────────────────────────────────────────

    private inner class SearchResultAdapter(
        private val onEntryClick: (TvSearchEntry) -> Unit,
    ) : RecyclerView.Adapter<SearchResultAdapter.VH>() {

        // Flat list: (section, entry)
        private val items = mutableListOf<Pair<TvSearchSection, TvSearchEntry>>()

        /**
         * Focus state is captured before the data is swapped, because notifyDataSetChanged rebinds
         * every row and the focused row can lose focus.
         */
        fun submitList(newItems: List<Pair<TvSearchSection, TvSearchEntry>>) {
            // Save both input focus and current result focus before swapping data.
            val inputHadFocus = searchInput.isFocused
            val listHadFocus = searchResults.hasFocus()

            var savedKey: String? = null
            var savedPos = -1
            if (listHadFocus) {
                // The adapter position of the focused row, or -1 when no child is focused.
                savedPos = searchResults.focusedChild
                    ?.let { searchResults.getChildAdapterPosition(it) }
                    ?: -1
                val e = items.getOrNull(savedPos)?.second
                // The string "kind:id" identifies the same entry across two result lists, even
                // when its position changes.
                if (e != null) savedKey = "${e.kind}:${e.id}"
            }

            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()

            // If the input had focus, restoring it takes priority over restoring a focused row.
            if (inputHadFocus) {
                searchInput.post { searchInput.requestFocus() }
            } else if (listHadFocus && newItems.isNotEmpty()) {
                // The saved entry is looked up by key in the new list, and the code falls back to
                // clamping the old index. If MOVIE:42 was at row 5 and is now at row 2, focus goes
                // to row 2. If it is gone and the new list has 3 items, row 5 becomes 2, and -1
                // becomes 0.
                val restorePos = if (savedKey != null) {
                    newItems.indexOfFirst { "${it.second.kind}:${it.second.id}" == savedKey }
                        .takeIf { it >= 0 } ?: savedPos.coerceIn(0, newItems.size - 1)
                } else {
                    savedPos.coerceIn(0, newItems.size - 1)
                }
                // The first post waits for layout. If the target row is not bound, for example
                // because it is off screen, the list scrolls to it and a second post focuses the
                // holder once it exists.
                searchResults.post {
                    val vh = searchResults.findViewHolderForAdapterPosition(restorePos)
                    if (vh?.itemView?.isFocusable == true) {
                        vh.itemView.requestFocus()
                    } else {
                        searchResults.scrollToPosition(restorePos)
                        searchResults.post {
                            searchResults.findViewHolderForAdapterPosition(restorePos)
                                ?.itemView?.let { if (it.isFocusable) it.requestFocus() }
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_spark_search_result, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val (section, entry) = items[position]
            holder.bind(section, entry)
        }

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val image: ImageView = itemView.findViewById(R.id.searchResultImage)
            private val title: TextView = itemView.findViewById(R.id.searchResultTitle)
            private val meta: TextView = itemView.findViewById(R.id.searchResultMeta)
            private val typeBadge: TextView = itemView.findViewById(R.id.searchResultType)

            init {
                itemView.setOnClickListener {
                    // This guard skips clicks on a holder that is being removed, or whose position
                    // is beyond the current items.
                    val pos = bindingAdapterPosition
                    if (pos == RecyclerView.NO_POSITION || pos >= items.size) return@setOnClickListener
                    onEntryClick(items[pos].second)
                }
                // UP on first result → return focus to search input.
                itemView.setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    val pos = bindingAdapterPosition
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Only the first row sends UP back to the input; returning false
                            // elsewhere lets the RecyclerView move focus to the previous row.
                            if (pos == 0) {
                                searchInput.requestFocus()
                                true
                            } else false
                        }
                        // OK is consumed even when the position is invalid, so no default click
                        // handling follows.
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            if (pos != RecyclerView.NO_POSITION && pos < items.size)
                                onEntryClick(items[pos].second)
                            true
                        }
                        else -> false
                    }
                }
            }

            fun bind(section: TvSearchSection, entry: TvSearchEntry) {
                title.text = entry.title
                // When the overview is blank, the meta line shows the category id instead.
                meta.text = entry.overview.ifBlank { entry.categoryId }
                typeBadge.text = when (entry.kind) {
                    TvSearchKind.MOVIE -> "MOVIE"
                    TvSearchKind.SERIES -> "SERIES"
                    TvSearchKind.LIVE -> "LIVE"
                    TvSearchKind.EPISODE -> "EPISODE"
                }
                // dispose cancels any image request still pending on this recycled view, so an
                // earlier entry's image cannot replace the placeholder.
                if (entry.imageUrl.isBlank()) {
                    image.dispose()
                    image.setImageResource(R.drawable.tile_background)
                } else {
                    // If loading fails, the tile background appears, the same drawable used for a
                    // blank URL.
                    val request = ImageRequest.Builder(image.context)
                        .data(entry.imageUrl)
                        .target(image)
                        .crossfade(false)
                        .scale(Scale.FILL)
                        .error(R.drawable.tile_background)
                        .build()
                    Coil.imageLoader(image.context).enqueue(request)
                }
            }
        }
    }
}
