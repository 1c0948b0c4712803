/*
 * Builds a full-screen GIF picker overlay on the Activity's decor view, fills a three-column grid
 * from GiphyClient, and sends the chosen GIF through RemoteWatchPartyManager before removing
 * itself. show() inflates the layout, wires D-pad routing, blocks focus on the decor's other
 * children and starts the featured feed; close() undoes those steps and clears the static
 * activeInstance. Queries and paging share currentQuery, currentOffset, pageInFlight and
 * exhausted: triggerFeatured and triggerSearch reset them and load page one, while loadMore
 * appends pages at currentOffset. All coroutines run on the host's lifecycleScope, so an Activity
 * that is not a LifecycleOwner gets no loads at all.
 */
package com.obrivio.tv.ui

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.Disposable
import coil.request.ImageRequest
import com.obrivio.tv.R
import com.obrivio.tv.watchparty.GiphyClient
import com.obrivio.tv.watchparty.RemoteWatchPartyManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * In-app GIF picker overlay for Watch Party. Hosts a 3-column grid of Giphy previews;
 * picking one sends it as a GIF message to the watch party.
 */
class WatchPartyGifPicker private constructor(
    private val activity: Activity,
    private val onAfterSend: (() -> Unit)? = null,
) {

    companion object {
        /**
         * Points at the picker last registered by show(), so the static close() can reach its
         * member close(); a picker only clears it if it is still the one stored.
         */
        @Volatile private var activeInstance: WatchPartyGifPicker? = null

        // Shared across pickers so reopening the picker reuses the same loader.
        @Volatile private var sharedLoader: ImageLoader? = null

        /**
         * Each call builds a fresh instance; that instance's show() returns without adding
         * anything when the decor already holds a view with wpGifPickerRoot.
         */
        fun show(activity: Activity, onAfterSend: (() -> Unit)? = null) {
            WatchPartyGifPicker(activity, onAfterSend).show()
        }

        fun close(activity: Activity) {
            // The return exits close(activity) itself, not just the let block, so the decor
            // fallback runs only when no picker is registered.
            activeInstance?.let { it.close(); return }
            // If the static is stale for any reason, walk the decor view as fallback.
            val decor = activity.window.decorView as? FrameLayout ?: return
            // This fallback only detaches the view; the snapshots and focus listener held by a
            // picker instance are not touched here.
            decor.findViewById<View>(R.id.wpGifPickerRoot)?.let { (it.parent as? ViewGroup)?.removeView(it) }
        }

        /**
         * Looks for the root id in the decor rather than at activeInstance, so it reports an
         * overlay added by any picker instance.
         */
        fun isOpen(activity: Activity): Boolean {
            val decor = activity.window.decorView as? FrameLayout ?: return false
            return decor.findViewById<View>(R.id.wpGifPickerRoot) != null
        }

        // Caller passes whatever Context they have. We always upgrade to the
        // Application context inside so the singleton can't leak the first caller's
        // Activity.
        fun sharedGifLoader(ctx: Context): ImageLoader {
            // Double-checked locking: the unsynchronized read of the @Volatile field serves the
            // common case, and the second read inside the lock stops two threads from each
            // building a loader.
            sharedLoader?.let { return it }
            synchronized(this) {
                sharedLoader?.let { return it }
                val app = ctx.applicationContext
                val loader = ImageLoader.Builder(app)
                    .components {
                        // ImageDecoderDecoder needs the platform ImageDecoder added in API 28;
                        // older devices use Coil's GifDecoder, so animated previews decode on
                        // either.
                        if (Build.VERSION.SDK_INT >= 28) add(ImageDecoderDecoder.Factory())
                        else add(GifDecoder.Factory())
                    }
                    .crossfade(true)
                    .build()
                sharedLoader = loader
                return loader
            }
        }
    }

    /**
     * View references are filled by show() and read by the callbacks; close() nulls only rootView,
     * which the load coroutines check to know the overlay is gone.
     */
    private var rootView: View? = null
    private var grid: RecyclerView? = null
    private var searchInput: EditText? = null
    private var progress: ProgressBar? = null
    private var emptyLabel: TextView? = null
    private var adapter: GifAdapter? = null
    /**
     * Job of the current first-page load; loadMore refuses to start while it is active, so an
     * appended page can't land on a list about to be replaced.
     */
    private var searchJob: Job? = null
    private var focusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null

    // Focus settings of the decor's other children; they are blocked while the picker
    // is open and restored on close.
    private val siblingFocusSnapshots = mutableListOf<SiblingFocusState>()

    /**
     * Order matters: views and adapter are built first, the overlay is added to the decor, and
     * only then are siblings snapshotted, since the loop skips the overlay by identity.
     */
    private fun show() {
        val decor = activity.window.decorView as? FrameLayout ?: return
        // Guards against stacking a second overlay; the new instance then never registers itself
        // or loads anything.
        if (decor.findViewById<View>(R.id.wpGifPickerRoot) != null) return

        val inflater = LayoutInflater.from(activity)
        // Inflating with the decor as parent but attachToRoot false gives the root the decor's
        // layout params without adding it yet.
        val view = inflater.inflate(R.layout.overlay_wp_gif_picker, decor, false)
        rootView = view
        grid = view.findViewById(R.id.wpGifPickerGrid)
        searchInput = view.findViewById(R.id.wpGifSearchInput)
        progress = view.findViewById(R.id.wpGifPickerProgress)
        emptyLabel = view.findViewById(R.id.wpGifPickerEmpty)

        // The adapter reaches back into this picker through lambdas: the search input for UP from
        // the top row, loadMore for DOWN past the last row, and sendAndClose when a tile is
        // chosen.
        adapter = GifAdapter(
            loader = sharedGifLoader(activity),
            searchInputRef = { searchInput },
            onPageRequest = { loadMore() },
        ) { gifResult ->
            sendAndClose(gifResult)
        }
        grid?.layoutManager = GridLayoutManager(activity, 3)
        grid?.adapter = adapter
        // Fetch the next page when scrolling down close to the end of the list.
        grid?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can bring the end into view, so upward and purely
                // horizontal moves are ignored.
                if (dy <= 0) return
                val lm = rv.layoutManager as? GridLayoutManager ?: return
                val total = lm.itemCount
                val lastVisible = lm.findLastVisibleItemPosition()
                // With 60 items loaded and the last visible at 54, 60 - 54 = 6 meets prefetchAhead
                // and loadMore runs; its own guards drop the repeat calls that later scroll events
                // make.
                if (lastVisible >= 0 && total - lastVisible <= prefetchAhead) loadMore()
            }
        })

        val closeBtn = view.findViewById<TextView>(R.id.wpGifPickerClose)
        val searchBtn = view.findViewById<TextView>(R.id.wpGifSearchBtn)
        closeBtn?.setOnClickListener { close() }
        searchBtn?.setOnClickListener { triggerSearch(searchInput?.text?.toString().orEmpty()) }
        // Remote routing inside the picker
        closeBtn?.nextFocusDownId = R.id.wpGifSearchInput
        // Pointing the sideways and up targets at the close button itself keeps those D-pad
        // presses on it instead of searching outside the picker.
        closeBtn?.nextFocusLeftId = R.id.wpGifPickerClose
        closeBtn?.nextFocusRightId = R.id.wpGifPickerClose
        closeBtn?.nextFocusUpId = R.id.wpGifPickerClose
        searchInput?.nextFocusUpId = R.id.wpGifPickerClose
        searchInput?.nextFocusDownId = R.id.wpGifPickerGrid
        // LEFT from the input names itself so focus stays on the field; the key listener below
        // handles LEFT and RIGHT first when the cursor is at an end.
        searchInput?.nextFocusLeftId = R.id.wpGifSearchInput
        searchInput?.nextFocusRightId = R.id.wpGifSearchBtn
        searchBtn?.nextFocusUpId = R.id.wpGifPickerClose
        searchBtn?.nextFocusDownId = R.id.wpGifPickerGrid
        searchBtn?.nextFocusLeftId = R.id.wpGifSearchInput
        searchBtn?.nextFocusRightId = R.id.wpGifSearchBtn

        // Returning true consumes the search action; other editor actions fall through to default
        // handling.
        searchInput?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                triggerSearch(searchInput?.text?.toString().orEmpty())
                true
            } else false
        }

        // Debounce typing before running a search.
        searchInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit cancels the pending job, so only text left unchanged for 400 ms
                // reaches triggerSearch; typing three letters quickly starts one search, not
                // three.
                searchDebounceJob?.cancel()
                searchDebounceJob = (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                    delay(400)
                    triggerSearch(s?.toString().orEmpty())
                }
            }
        })

        // Added as the last child, the overlay draws above the decor's existing content.
        decor.addView(view)
        activeInstance = this

        // Snapshot the visible siblings so we can restore their focus affinity on close.
        siblingFocusSnapshots.clear()
        val childCount = decor.childCount
        for (i in 0 until childCount) {
            val child = decor.getChildAt(i)
            // The overlay itself and plain View children are skipped; only ViewGroups are
            // snapshotted and locked.
            if (child === view || child !is ViewGroup) continue
            siblingFocusSnapshots += SiblingFocusState(
                view = child,
                descendantMode = child.descendantFocusability,
                focusable = child.isFocusable,
                focusableInTouchMode = child.isFocusableInTouchMode,
            )
            // FOCUS_BLOCK_DESCENDANTS plus clearing the group's own focusability stops D-pad
            // search from landing on anything behind the overlay.
            child.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            child.isFocusable = false
            child.isFocusableInTouchMode = false
        }
        // Yank focus out of whatever had it so the picker takes the d-pad; the search
        // input gets focus once the overlay is laid out.
        runCatching { decor.clearFocus() }
        // Posting waits until after the next layout pass, so the just-added input can take focus.
        view.post { searchInput?.requestFocus() }

        // Back key dismisses.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        // The root sees BACK only while it holds focus itself; the focusable children get their
        // own listeners below.
        view.setOnKeyListener { _, keyCode, event ->
            if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                close(); true
            } else false
        }
        // The buttons get the same BACK handling, since the key goes to the focused view.
        val backDismiss = View.OnKeyListener { _, keyCode, event ->
            if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                keyCode == android.view.KeyEvent.KEYCODE_BACK
            ) { close(); true } else false
        }
        closeBtn?.setOnKeyListener(backDismiss)
        searchBtn?.setOnKeyListener(backDismiss)
        // Search input gets BACK too; LEFT at the start of the text is swallowed and
        // RIGHT at the end moves to the search button.
        @Suppress("ClickableViewAccessibility")
        searchInput?.setOnKeyListener { v, keyCode, event ->
            if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                keyCode == android.view.KeyEvent.KEYCODE_BACK
            ) { close(); return@setOnKeyListener true }
            // Only key-down events are acted on; key-up passes through unconsumed.
            if (event.action != android.view.KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val input = v as EditText
            val textLen = input.text?.length ?: 0
            when (keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Swallowing LEFT with the cursor at position 0 keeps focus in the input
                    // instead of letting it move.
                    if (input.selectionStart == 0) true else false
                }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // selectionEnd at or past the text length means the cursor is at the end, so
                    // RIGHT jumps to the search button; inside the text it moves the cursor as
                    // usual.
                    if (input.selectionEnd >= textLen) {
                        searchBtn?.requestFocus(); true
                    } else false
                }
                else -> false
            }
        }

        // Focus lock: when focus leaves the picker (or is cleared), put it back on the
        // last focused view inside it.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        // restoreFocus is the grid, used only to find its first tile when neither an earlier
        // inside view nor the search input is available.
        val restoreFocus = grid
        var lastInside: View? = null
        val root = view as? ViewGroup
        // Fires for every focus change in the window: moves within the overlay are recorded in
        // lastInside, and anything else, including focus cleared to null, is undone on the next
        // frame.
        val listener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
            if (newFocus != null && root != null && isDescendantOf(newFocus, root)) {
                lastInside = newFocus
                return@OnGlobalFocusChangeListener
            }
            // Posting defers the request until the current focus change has finished instead of
            // requesting focus from inside the callback.
            view.post {
                val fallback = lastInside
                    ?: searchInput
                    ?: restoreFocus?.findViewHolderForAdapterPosition(0)?.itemView
                fallback?.requestFocus()
            }
        }
        focusListener = listener
        // close() unregisters this same listener through focusListener before it detaches the
        // overlay.
        view.viewTreeObserver.addOnGlobalFocusChangeListener(listener)

        // Hook up the grid's own key listener for arrow-edge exits.
        grid?.setOnKeyListener { _, keyCode, event ->
            if (event.action != android.view.KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val g = grid ?: return@setOnKeyListener false
            val lm = g.layoutManager as? GridLayoutManager ?: return@setOnKeyListener false
            val total = lm.itemCount
            val focusedChild = g.focusedChild
            val pos = if (focusedChild != null) g.getChildAdapterPosition(focusedChild) else -1
            if (pos < 0) return@setOnKeyListener false
            val cols = lm.spanCount
            // With 3 spans, position 7 is row 2, column 1; LEFT goes to 6, UP to 4, and DOWN to 10
            // if at least 11 items exist, while UP from row 0 moves to the search input.
            val col = pos % cols
            val row = pos / cols
            val newPos = when (keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> if (col == 0) return@setOnKeyListener true else pos - 1
                // RIGHT also stops at the last item, so a short final row does not wrap onto the
                // next row.
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> if (col == cols - 1 || pos == total - 1) return@setOnKeyListener true else pos + 1
                android.view.KeyEvent.KEYCODE_DPAD_UP -> if (row == 0) { searchInput?.requestFocus(); return@setOnKeyListener true } else pos - cols
                // DOWN from position 20 of 22 items: 20 + 3 = 23 >= 22, so the press is consumed
                // and the next page requested.
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> if (pos + cols >= total) {
                    // Past the last row: swallow and ask for the next page.
                    loadMore(); return@setOnKeyListener true
                } else pos + cols
                else -> return@setOnKeyListener false
            }
            // If the target tile has no view holder because it is off screen, the grid scrolls to
            // it and retries focus after the scroll has laid it out.
            g.findViewHolderForAdapterPosition(newPos)?.itemView?.requestFocus()
                ?: run { g.scrollToPosition(newPos); g.post { g.findViewHolderForAdapterPosition(newPos)?.itemView?.requestFocus() } }
            true
        }

        // Close the picker once the host Activity is destroyed.
        (activity as? LifecycleOwner)?.lifecycleScope?.launch {
            (activity as LifecycleOwner).lifecycle.repeatOnLifecycle(Lifecycle.State.CREATED) {}
            close()
        }

        // The featured feed fills the grid when the picker opens, before anything is typed.
        triggerFeatured()
    }

    /**
     * A second call finds rootView null and returns, so the listener, jobs and sibling focus are
     * restored only once.
     */
    fun close() {
        val view = rootView ?: return
        val parent = view.parent as? ViewGroup
        // Removed first, while the view is still attached, through the same tree observer it was
        // added to.
        focusListener?.let { view.viewTreeObserver.removeOnGlobalFocusChangeListener(it) }
        focusListener = null
        parent?.removeView(view)
        rootView = null
        // Loads that already finished their network call check rootView, now null, and return
        // without touching the widgets.
        searchJob?.cancel()
        searchDebounceJob?.cancel()
        searchJob = null
        searchDebounceJob = null
        // Restore focus affinity on the underlying views.
        siblingFocusSnapshots.forEach { state ->
            runCatching {
                state.view.descendantFocusability = state.descendantMode
                state.view.isFocusable = state.focusable
                state.view.isFocusableInTouchMode = state.focusableInTouchMode
            }
        }
        siblingFocusSnapshots.clear()
        // Checks identity so an older picker closing does not clear a newer one registered in
        // activeInstance.
        if (activeInstance === this) activeInstance = null
    }

    /**
     * One entry per locked decor child, holding the three focus settings show() overwrote.
     */
    private data class SiblingFocusState(
        val view: ViewGroup,
        val descendantMode: Int,
        val focusable: Boolean,
        val focusableInTouchMode: Boolean,
    )

    /**
     * Paging state shared by the three loaders: an empty currentQuery means the featured feed,
     * currentOffset counts items already fetched, pageInFlight blocks overlapping appends, and
     * exhausted stops paging after a short or empty page.
     */
    private var currentQuery: String = ""
    private var currentOffset: Int = 0
    private var pageInFlight: Boolean = false
    private var exhausted: Boolean = false
    /**
     * Items requested per page; a page returning fewer than this marks the feed exhausted.
     */
    private val pageSize = 24
    /**
     * loadMore runs once the last visible item is within this many positions of the end of the
     * list.
     */
    private val prefetchAhead = 6
    private var loadMoreJob: Job? = null
    private var searchDebounceJob: Job? = null

    /**
     * Resets paging and cancels any append or first-page load, so results from the previous query
     * can't land in the new list.
     */
    private fun triggerFeatured() {
        currentQuery = ""; currentOffset = 0; exhausted = false
        loadMoreJob?.cancel(); loadMoreJob = null; pageInFlight = false
        searchJob?.cancel()
        progress?.visibility = View.VISIBLE
        emptyLabel?.visibility = View.GONE
        searchJob = (activity as? LifecycleOwner)?.lifecycleScope?.launch {
            // The network call runs on the IO dispatcher; the rest of the coroutine resumes on the
            // main thread that lifecycleScope uses.
            val list = withContext(Dispatchers.IO) { GiphyClient.featured(pageSize, 0) }
            if (rootView == null) return@launch   // picker closed mid-flight; don't touch retired widgets
            progress?.visibility = View.GONE
            adapter?.submitList(list)
            currentOffset = list.size
            // 24 requested and 24 returned leaves paging open; 17 returned sets exhausted, so
            // loadMore does nothing further.
            exhausted = list.size < pageSize
            emptyLabel?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun triggerSearch(query: String) {
        // A blank query, such as an emptied search field, returns to the featured feed instead of
        // searching for whitespace.
        if (query.isBlank()) { triggerFeatured(); return }
        currentQuery = query; currentOffset = 0; exhausted = false
        loadMoreJob?.cancel(); loadMoreJob = null; pageInFlight = false
        searchJob?.cancel()
        progress?.visibility = View.VISIBLE
        emptyLabel?.visibility = View.GONE
        searchJob = (activity as? LifecycleOwner)?.lifecycleScope?.launch {
            // The query parameter is captured by the coroutine, so later edits don't change what
            // this load fetches.
            val list = withContext(Dispatchers.IO) { GiphyClient.search(query, pageSize, 0) }
            if (rootView == null) return@launch
            progress?.visibility = View.GONE
            adapter?.submitList(list)
            currentOffset = list.size
            exhausted = list.size < pageSize
            emptyLabel?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun loadMore() {
        // Three guards: one append at a time, nothing past the end, and nothing while a first page
        // is loading, since that page will replace the list.
        if (pageInFlight || exhausted || searchJob?.isActive == true) return
        val ad = adapter ?: return
        pageInFlight = true
        progress?.visibility = View.VISIBLE
        loadMoreJob?.cancel()
        loadMoreJob = (activity as? LifecycleOwner)?.lifecycleScope?.launch {
            // Query and offset are read before suspending, so the request matches the list as it
            // stood when the page was asked for.
            val query = currentQuery
            val offset = currentOffset
            val more = withContext(Dispatchers.IO) {
                if (query.isBlank()) GiphyClient.featured(pageSize, offset)
                else GiphyClient.search(query, pageSize, offset)
            }
            if (rootView == null) return@launch
            progress?.visibility = View.GONE
            // An empty page ends paging without touching the list.
            if (more.isEmpty()) { exhausted = true; pageInFlight = false; return@launch }
            // ListAdapter diffs against a new list instance; with 24 shown and 24 more returned,
            // the merged list holds 48 and currentOffset becomes 48.
            val merged = ArrayList<GiphyClient.GifResult>(ad.currentList.size + more.size)
            merged.addAll(ad.currentList); merged.addAll(more)
            ad.submitList(merged)
            currentOffset += more.size
            exhausted = more.size < pageSize
            pageInFlight = false
        }
    }

    /**
     * Sends, closes, then calls onAfterSend in that order, so the callback runs with the overlay
     * already removed.
     */
    private fun sendAndClose(gif: GiphyClient.GifResult) {
        RemoteWatchPartyManager.sendGifMessage(gif.fullUrl, gif.previewUrl, gif.title)
        close()
        onAfterSend?.invoke()
        // After a short delay, scroll the chat list to its newest message and focus its close button.
        val decor = activity.window.decorView as? FrameLayout ?: return
        // Runs 120 ms later; when no wpChatList view is in the decor, nothing is scrolled or
        // focused.
        decor.postDelayed({
            val list = decor.findViewById<RecyclerView>(R.id.wpChatList)
            if (list != null) {
                list.adapter?.let { gad ->
                    if (gad.itemCount > 0) list.scrollToPosition(gad.itemCount - 1)
                }
                decor.findViewById<TextView>(R.id.wpChatClose)?.requestFocus()
            }
        }, 120)
    }

    /**
     * Walks parent links upward from view; the parent is not its own descendant, and a null view
     * gives false.
     */
    private fun isDescendantOf(view: View?, parent: ViewGroup): Boolean {
        var p: ViewParent? = view?.parent
        while (p != null) {
            if (p === parent) return true
            p = p.parent
        }
        return false
    }

    // ───── adapter ─────

    private class GifAdapter(
        private val loader: ImageLoader,
        private val searchInputRef: () -> EditText?,
        private val onPageRequest: () -> Unit = {},
        private val onClick: (GiphyClient.GifResult) -> Unit,
    ) : ListAdapter<GiphyClient.GifResult, GifAdapter.VH>(DIFF) {
        companion object {
            val DIFF = object : DiffUtil.ItemCallback<GiphyClient.GifResult>() {
                // Items match by id; content equality uses GifResult's equals, so an item whose
                // fields changed is rebound.
                override fun areItemsTheSame(a: GiphyClient.GifResult, b: GiphyClient.GifResult) = a.id == b.id
                override fun areContentsTheSame(a: GiphyClient.GifResult, b: GiphyClient.GifResult) = a == b
            }
        }

        // Dedupe spam-fires: picker should only ever send one at a time.
        @Volatile var sending: Boolean = false

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val img: ImageView = v.findViewById(R.id.wpGifTileImage)
            /**
             * The Coil request started for this holder, kept so rebinding or recycling can dispose
             * of it.
             */
            var pendingRequest: Disposable? = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_wp_gif_tile, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(h: VH, pos: Int) {
            val item = getItem(pos)
            // Cancel any in-flight load on this view before reusing it for a new item.
            h.pendingRequest?.dispose()
            // Clearing the image first keeps the previous GIF from showing while the new preview
            // loads.
            h.img.setImageDrawable(null)
            // The tag records which item this view was bound to; the click handler compares it
            // with the item at the holder's current position.
            h.itemView.tag = item.id
            h.pendingRequest = loader.enqueue(
                ImageRequest.Builder(h.img.context)
                    .data(item.previewUrl)
                    .target(h.img)
                    .crossfade(true)
                    .build()
            )
            h.itemView.setOnClickListener { view ->
                if (sending) return@setOnClickListener
                // bindingAdapterPosition is read at click time, since pos from this bind may be
                // stale after items were inserted.
                val absolute = h.bindingAdapterPosition
                if (absolute == RecyclerView.NO_POSITION) return@setOnClickListener
                val live = getItem(absolute)
                // A mismatch means the view was rebound to another item after this listener was
                // set, and the click is dropped.
                if (view.tag != live.id) return@setOnClickListener
                sending = true
                // Setting sending and disabling the view stop a second tap during the animation
                // from sending twice.
                view.isClickable = false
                animateSelectAndFire(view, live)
            }

            // Top row pushes UP to the search input.
            if (pos < 3) h.itemView.nextFocusUpId = R.id.wpGifSearchInput

            // Grid-edge handling: when arrows hit a boundary, just swallow the press instead
            // of letting D-pad bubbling jump focus onto a random sibling outside the grid.
            // Mirrors the override at the grid (parent), but per-item.
            h.itemView.setOnKeyListener { v, keyCode, event ->
                if (event.action != android.view.KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // Uses the tile's live parent and current adapter position rather than the pos
                // captured at bind time.
                val g = v.parent as? RecyclerView ?: return@setOnKeyListener false
                val total = g.adapter?.itemCount ?: 0
                val p = g.getChildAdapterPosition(v)
                if (p == RecyclerView.NO_POSITION) return@setOnKeyListener false
                // Matches the span count of 3 that show() gives the GridLayoutManager.
                val cols = 3
                val col = p % cols
                val row = p / cols
                val np = when (keyCode) {
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT ->
                        if (col == 0) return@setOnKeyListener true else p - 1
                    android.view.KeyEvent.KEYCODE_DPAD_RIGHT ->
                        if (col == cols - 1 || p == total - 1) return@setOnKeyListener true else p + 1
                    android.view.KeyEvent.KEYCODE_DPAD_UP ->
                        if (row == 0) { searchInputRef()?.requestFocus(); return@setOnKeyListener true } else p - cols
                    android.view.KeyEvent.KEYCODE_DPAD_DOWN ->
                        if (p + cols >= total) {
                            // DOWN from the last row asks the picker for another page rather than
                            // leaving the grid.
                            onPageRequest()
                            return@setOnKeyListener true
                        } else p + cols
                    else -> return@setOnKeyListener false
                }
                // Same off-screen fallback as the grid listener: scroll first, then focus on the
                // next frame.
                g.findViewHolderForAdapterPosition(np)?.itemView?.requestFocus()
                    ?: run { g.scrollToPosition(np); g.post { g.findViewHolderForAdapterPosition(np)?.itemView?.requestFocus() } }
                true
            }
        }

        override fun onViewRecycled(h: VH) {
            super.onViewRecycled(h)
            // Disposing here stops a load for a scrolled-away item from finishing into a holder
            // now showing something else.
            h.pendingRequest?.dispose()
            h.pendingRequest = null
            h.img.setImageDrawable(null)
        }

        // Calls onClick only after the animation ends, about 140 ms of scaling plus a 240 ms hold.
        private fun animateSelectAndFire(view: View, item: GiphyClient.GifResult) {
            // Dim siblings for a beat so the selected tile visibly pops forward.
            val parent = view.parent as? ViewGroup
            if (parent != null) {
                val count = parent.childCount
                for (i in 0 until count) {
                    val sibling = parent.getChildAt(i)
                    if (sibling === view) continue
                    // These siblings get alpha 1 back inside the delayed block, just before
                    // onClick.
                    sibling.animate().alpha(0.35f).setDuration(120).start()
                }
            }
            // bringToFront reorders the children so the scaled tile draws over its neighbours.
            view.bringToFront()
            view.isPressed = true
            view.animate()
                .scaleX(1.18f)
                .scaleY(1.18f)
                .setDuration(140)
                .withEndAction {
                    // The 240 ms hold keeps the enlarged tile visible before the send closes the
                    // picker.
                    view.postDelayed({
                        // Reset before firing so views are clean even if onClick re-binds.
                        view.scaleX = 1f
                        view.scaleY = 1f
                        view.isPressed = false
                        if (parent != null) {
                            val count = parent.childCount
                            for (i in 0 until count) parent.getChildAt(i).alpha = 1f
                        }
                        onClick(item)
                    }, 240)
                }
                .start()
        }
    }
}
