/*
 * Lets the user search TMDB for a TV show or movie and hands the chosen numeric TMDB ID back to
 * the caller, or, in developer mode, a typed title instead. onCreate reads the launch extras,
 * wires the search field and results list, and starts a search at once if a query was supplied.
 * triggerSearch cancels any earlier search, waits briefly, queries TmdbClient on the IO dispatcher
 * and gives the mapped rows to ResultsAdapter. Picking a row by click or D-pad calls returnResult,
 * which sets RESULT_OK and finishes, while Back finishes with RESULT_CANCELED. searchJob,
 * mediaType, currentQuery and currentYear are the state that onCreate and triggerSearch share.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.databinding.ActivityTmdbMatchPickerBinding
import com.obrivio.tv.network.TmdbClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen picker that lets the user search TMDB and choose the correct match.
 *
 * Keyboard / D-pad friendly: fully operable with a TV remote.
 *
 * Return contract:
 *   setResult(RESULT_OK, Intent().putExtra(EXTRA_TMDB_ID, matchedId))
 *   setResult(RESULT_CANCELED)   ← back pressed
 */
class TmdbMatchPickerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTmdbMatchPickerBinding
    private lateinit var prefs: AppPreferences
    private lateinit var resultsAdapter: ResultsAdapter

    /**
     * Holds the only search in flight; triggerSearch cancels it before launching another, so only
     * the newest query can fill the list.
     */
    private var searchJob: Job? = null
    /**
     * Only the exact string "movie" selects movie search; any other value, such as "Movie", takes
     * the TV branch.
     */
    private var mediaType: String = "tv"
    private var currentQuery: String = ""
    private var currentYear: String? = null

    // ── Lifecycle ──────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTmdbMatchPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AppPreferences.get(this)

        // A missing or blank extra both resolve to "tv", because ifBlank swaps "" for the default.
        mediaType = intent.getStringExtra(EXTRA_MEDIA_TYPE)?.ifBlank { "tv" } ?: "tv"
        currentQuery = intent.getStringExtra(EXTRA_QUERY) ?: ""
        // createIntent always puts year.orEmpty(), so a null year arrives as "" and is turned back
        // into null here before it reaches the search calls.
        currentYear  = intent.getStringExtra(EXTRA_YEAR)?.ifBlank { null }
        // The header falls back to the query when no label is given or the label is blank.
        val headerName = intent.getStringExtra(EXTRA_HEADER_LABEL)?.ifBlank { null } ?: currentQuery

        binding.headerTitle.text    = "Fix Match"
        binding.headerSubtitle.text = "Select the correct TMDB match for: $headerName"

        // RecyclerView
        resultsAdapter = ResultsAdapter { selected -> returnResult(selected) }
        binding.resultsList.layoutManager = LinearLayoutManager(this)
        binding.resultsList.adapter = resultsAdapter
        binding.resultsList.itemAnimator = null
        binding.resultsList.overScrollMode = View.OVER_SCROLL_NEVER

        // Pre-fill search field
        binding.searchField.setText(currentQuery)

        // Search-field IME action
        binding.searchField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                // The text is trimmed, so a field of only spaces becomes blank and triggerSearch
                // shows the prompt instead of searching. Returning true consumes the Search/Done
                // action.
                triggerSearch(binding.searchField.text.toString().trim()); true
            } else {
                false
            }
        }
        // DOWN key on search field → focus first result (TV-friendly)
        binding.searchField.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Focus moves to the list first. The child is focused in a posted runnable so the
                // scroll to position 0 has been laid out, and getChildAt(0) is null when there are
                // no results, leaving focus on the list itself.
                binding.resultsList.requestFocus()
                (binding.resultsList.layoutManager as? LinearLayoutManager)
                    ?.scrollToPosition(0)
                binding.resultsList.post {
                    binding.resultsList.getChildAt(0)?.requestFocus()
                }
                true
            } else {
                // Every key other than a DOWN press on D-pad down is passed on, so normal typing
                // still works.
                false
            }
        }

        // ── Dev-mode: custom title rename row ──────────────────────────────
        // Lets developers type a custom title and skip TMDB entirely.
        // Only visible when Developer Mode is enabled.
        if (prefs.developerMode) {
            binding.renameRow.visibility = View.VISIBLE
            binding.headerSubtitle.text = "Pick the correct TMDB match — or edit the title above and tap “Save as title”"
            // The typed search text doubles as the custom title, so one field serves both search
            // and rename.
            binding.renameButton.setOnClickListener {
                val title = binding.searchField.text.toString().trim()
                // A blank title only shows a toast and leaves the picker open.
                if (title.isBlank()) {
                    android.widget.Toast.makeText(
                        this, "Type a title above first", android.widget.Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
                returnCustomTitle(title)
            }
        } else {
            binding.renameRow.visibility = View.GONE
        }

        // Auto-search from the extra
        if (currentQuery.isNotBlank()) {
            triggerSearch(currentQuery)
        } else {
            showStatus("Enter a title above to search TMDB.")
        }
    }

    // ── Custom title ──────────────────────────────────────────────────────

    private fun returnCustomTitle(title: String) {
        // The title is cut to at most 200 characters. This result carries EXTRA_CUSTOM_TITLE and
        // no TMDB ID.
        val result = Intent().putExtra(EXTRA_CUSTOM_TITLE, title.take(200))
        setResult(RESULT_OK, result)
        finish()
    }

    // ── Search ─────────────────────────────────────────────────────────────

    private fun triggerSearch(query: String) {
        // Cancelling comes before the blank check, so clearing the field and submitting also drops
        // a pending search.
        searchJob?.cancel()
        if (query.isBlank()) {
            showStatus("Enter a title above to search TMDB.")
            return
        }
        currentQuery = query
        showStatus("Searching TMDB…")
        // The old rows are cleared at once so stale results can't be picked while the new search
        // runs.
        resultsAdapter.submit(emptyList())

        searchJob = lifecycleScope.launch {
            // delay is cancellable: if another search is triggered within 300 ms, this coroutine
            // is cancelled here before any network call.
            delay(300L) // debounce

            // The token is read after the debounce, so each search uses the current preference
            // value.
            val token = prefs.tmdbReadToken.trim()
            if (token.isBlank()) {
                showStatus("TMDB token not configured.\nGo to Settings → Credentials to add your token.")
                return@launch
            }

            // The network calls run on the IO dispatcher. withContext then returns to
            // lifecycleScope's main dispatcher, so the list and status updates below run on the UI
            // thread.
            val results = withContext(Dispatchers.IO) {
                val client = TmdbClient(token)
                if (mediaType == "movie") {
                    // At most 8 results are requested. A tmdbId that isn't numeric maps to 0,
                    // which returnResult later rejects.
                    client.searchTopMovie(query, currentYear, maxResults = 8).map { m ->
                        TmdbResultItem(m.tmdbId.toIntOrNull() ?: 0, m.title, m.year, m.posterUrl, m.voteAverage)
                    }
                } else {
                    client.searchTopTv(query, currentYear, maxResults = 8).map { t ->
                        TmdbResultItem(t.tmdbId.toIntOrNull() ?: 0, t.name, t.year, t.posterUrl, t.voteAverage)
                    }
                }
            }

            if (results.isEmpty()) {
                showStatus("No results found for \"$query\".\nTry a different search term.")
            } else {
                hideStatus()
                resultsAdapter.submit(results)
                // Focus is requested in a posted runnable so the adapter has laid out the new
                // rows, and the first result is focused for the remote.
                binding.resultsList.post {
                    (binding.resultsList.getChildAt(0))?.requestFocus()
                }
            }
        }
    }

    // ── Results ───────────────────────────────────────────────────────────

    private fun returnResult(item: TmdbResultItem) {
        // Rejects the 0 that the toIntOrNull fallback produces, and any negative ID, with a toast.
        // The picker stays open.
        if (item.tmdbId <= 0) {
            android.widget.Toast.makeText(this, "Invalid TMDB ID", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        val result = Intent().putExtra(EXTRA_TMDB_ID, item.tmdbId)
        setResult(RESULT_OK, result)
        finish()
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun showStatus(msg: String) {
        binding.statusText.text = msg
        binding.statusText.visibility = View.VISIBLE
    }

    private fun hideStatus() {
        binding.statusText.visibility = View.GONE
    }

    // ── Back key ──────────────────────────────────────────────────────────

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is handled here so the caller always gets an explicit RESULT_CANCELED before
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED)
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // ── Adapter ───────────────────────────────────────────────────────────

    data class TmdbResultItem(
        val tmdbId: Int,
        val title: String,
        val year: String,
        val posterUrl: String,
        val voteAverage: Double,
    )

    /**
     * Keeps a plain list that submit replaces whole; notifyDataSetChanged then rebinds every
     * visible row.
     */
    private class ResultsAdapter(
        private val onSelect: (TmdbResultItem) -> Unit,
    ) : RecyclerView.Adapter<ResultsAdapter.VH>() {

        private var data: List<TmdbResultItem> = emptyList()

        fun submit(list: List<TmdbResultItem>) {
            data = list
            notifyDataSetChanged()
        }

        override fun getItemCount() = data.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_tmdb_result, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = data[position]
            holder.titleText.text  = item.title
            // A blank year shows "Year unknown" instead of an empty label.
            holder.yearText.text   = item.year.ifBlank { "Year unknown" }
            // For example, 7.26 shows as "★ 7.3". A zero or negative average leaves the text
            // empty. format uses the default locale, so the decimal separator follows it.
            holder.ratingText.text =
                if (item.voteAverage > 0.0) "★ ${"%.1f".format(item.voteAverage)}" else ""

            val poster = holder.poster
            if (item.posterUrl.isNotBlank()) {
                poster.load(item.posterUrl) { crossfade(true) }
            } else {
                // The placeholder is set explicitly because a recycled holder may still show the
                // previous item's poster.
                poster.setImageResource(R.drawable.tile_background)
            }

            // Listeners are set again on every bind, so a recycled view always selects the item it
            // now shows.
            holder.itemView.setOnClickListener { onSelect(item) }
            // Selection fires on key release of D-pad center or Enter. Key-down events return
            // false and pass through.
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                ) {
                    onSelect(item); true
                } else {
                    false
                }
            }
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val poster:     ImageView = v.findViewById(R.id.poster)
            val titleText:  TextView  = v.findViewById(R.id.titleText)
            val yearText:   TextView  = v.findViewById(R.id.yearText)
            val ratingText: TextView  = v.findViewById(R.id.ratingText)
        }
    }

    // ── Companion ─────────────────────────────────────────────────────────

    companion object {
        /** Extra: the initial search query. */
        const val EXTRA_QUERY        = "extra_query"
        /** Extra: optional release year hint for tighter search results. */
        const val EXTRA_YEAR         = "extra_year"
        /** Extra: 'tv' or 'movie' – determines which TmdbClient search method to call. */
        const val EXTRA_MEDIA_TYPE   = "extra_media_type"
        /** Extra: optional display label for the header (defaults to EXTRA_QUERY). */
        const val EXTRA_HEADER_LABEL = "extra_header_label"
        /**
         * Result extra: the TMDB numeric ID of the selected item, delivered in [RESULT_OK] Intent.
         */
        const val EXTRA_TMDB_ID      = "extra_tmdb_id"
        /**
         * Result extra (developer mode only): a user-typed custom title string.
         * EXTRA_TMDB_ID will be absent.
         */
        const val EXTRA_CUSTOM_TITLE = "extra_custom_title"

        /**
         * A null year is sent as "" and headerLabel defaults to the query, which matches how
         * onCreate reads these extras back.
         */
        fun createIntent(
            context: Context,
            query: String,
            year: String? = null,
            mediaType: String = "tv",
            headerLabel: String = query,
        ): Intent {
            return Intent(context, TmdbMatchPickerActivity::class.java).apply {
                putExtra(EXTRA_QUERY, query)
                putExtra(EXTRA_YEAR, year.orEmpty())
                putExtra(EXTRA_MEDIA_TYPE, mediaType)
                putExtra(EXTRA_HEADER_LABEL, headerLabel)
            }
        }
    }
}
