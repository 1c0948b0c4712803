/*
 * Shows search results as header rows and entry rows in a RecyclerView, and keeps D-pad focus on
 * the same logical row when the list changes. submitRows diffs the old rows against the new ones,
 * swaps the backing list, and then moves focus back using the RecyclerView tracked through the
 * attach and detach callbacks. Entry rows inflate a layout and load thumbnails through a Coil
 * loader built lazily from the application context captured in onCreateViewHolder. Clicks, and
 * centre or enter key releases, pass the holder's currently bound entry to onEntryClick.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.request.ImageRequest
import com.obrivio.tv.R
import kotlin.LazyThreadSafetyMode

/**
 * Sectioned list of search results grouped under header rows. Header rows are plain text views;
 * [SectionedRow.Item] rows are made focusable for D-pad traversal.
 */
internal class SectionedSearchAdapter(
    private val onEntryClick: (TvSearchEntry) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The single backing list: getItemCount, getItemViewType and binding all read it, and only
     * submitRows replaces its contents.
     */
    private val rows = mutableListOf<SectionedRow>()
    private lateinit var contextRef: Context
    /**
     * Reading this before onCreateViewHolder has set contextRef throws. NONE mode skips locking,
     * which relies on all adapter calls happening on one thread.
     */
    private val imageLoader: ImageLoader by lazy(LazyThreadSafetyMode.NONE) {
        ImageLoader.Builder(contextRef).build()
    }

    private var attachedRv: RecyclerView? = null

    init {
        setHasStableIds(true)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRv = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // The identity check stops the detach of some other RecyclerView from clearing the one
        // currently held.
        if (attachedRv === recyclerView) attachedRv = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * The "h:" and "i:" prefixes keep a header key from matching an entry key, for example
     * "i:MOVIE:42" for a movie entry with id 42. The fields match the identity used in
     * areItemsTheSame.
     */
    private fun stableKeyFor(row: SectionedRow): String = when (row) {
        is SectionedRow.Header -> "h:${row.type.name}:${row.label}"
        is SectionedRow.Item -> "i:${row.entry.kind.name}:${row.entry.id}"
    }

    /**
     * Swaps rows and notifies [RecyclerView.Adapter] via [DiffUtil]. When the RV has focus, restores
     * focus by stable row identity when possible (e.g. header churn shifted positions).
     */
    fun submitRows(newRows: List<SectionedRow>) {
        // The copy is needed because rows is cleared before the focused row's key is read from the
        // old list.
        val oldSnapshot = rows.toList()
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldSnapshot.size
            override fun getNewListSize(): Int = newRows.size

            // Identity uses only type/label or kind/id, so an entry whose other fields change is
            // dispatched as a change, not as a remove plus an insert.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val o = oldSnapshot[oldItemPosition]
                val n = newRows[newItemPosition]
                return when {
                    o is SectionedRow.Header && n is SectionedRow.Header ->
                        o.type == n.type && o.label == n.label
                    o is SectionedRow.Item && n is SectionedRow.Item ->
                        o.entry.kind == n.entry.kind && o.entry.id == n.entry.id
                    else -> false
                }
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldSnapshot[oldItemPosition] == newRows[newItemPosition]
        })

        val rv = attachedRv
        var restoreKey: String? = null
        var restoreAdapterPos = RecyclerView.NO_POSITION
        // Focus is captured before the swap because the child position refers to the old list.
        if (rv != null && rv.hasFocus()) {
            val focused = rv.focusedChild
            restoreAdapterPos = if (focused != null) rv.getChildAdapterPosition(focused) else RecyclerView.NO_POSITION
            // A position of NO_POSITION or one outside the old list gives no key, and only the
            // position is kept.
            restoreKey = if (restoreAdapterPos in oldSnapshot.indices) {
                stableKeyFor(oldSnapshot[restoreAdapterPos])
            } else {
                null
            }
        }

        rows.clear()
        rows.addAll(newRows)
        diff.dispatchUpdatesTo(this)

        // Nothing is restored when there is no RecyclerView or when it did not hold focus.
        if (rv == null || (restoreKey == null && restoreAdapterPos == RecyclerView.NO_POSITION)) return
        // Example: the old list is [Movies header, A, B] with focus on B at index 2. If the new
        // list is [Live header, Movies header, A, B], the key is found at 3. If B was removed and
        // the new size is 2, the old index is clamped to 1.
        val targetPos = if (restoreKey != null) {
            newRows.indexOfFirst { stableKeyFor(it) == restoreKey }.takeIf { it >= 0 }
                ?: restoreAdapterPos.coerceIn(0, (newRows.size - 1).coerceAtLeast(0))
        } else {
            restoreAdapterPos.coerceIn(0, (newRows.size - 1).coerceAtLeast(0))
        }
        // An empty new list clamps to 0, which is not a valid index, so nothing happens.
        if (targetPos !in newRows.indices) return
        // Posting waits until the layout triggered by the dispatched updates has run.
        rv.post {
            val holder = rv.findViewHolderForAdapterPosition(targetPos)
            // Header TextViews are never made focusable, so a header target gets no focus. Because
            // requestFocus returning false is not null, the fallback runs only when no holder
            // exists.
            holder?.itemView?.takeIf { it.isFocusable }?.requestFocus()
                ?: run {
                    // If the row is off screen, scroll to it first, then post again so the holder
                    // is bound before focus is requested.
                    if (newRows.getOrNull(targetPos) is SectionedRow.Item) {
                        rv.scrollToPosition(targetPos)
                        rv.post {
                            rv.findViewHolderForAdapterPosition(targetPos)?.itemView?.takeIf { it.isFocusable }?.requestFocus()
                        }
                    }
                }
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * A position with no row gets id 0.
     */
    override fun getItemId(position: Int): Long = when (val row = rows.getOrNull(position)) {
        null -> 0L
        is SectionedRow.Header -> "header:${row.type.name}:${row.label}".hashCode().toLong()
        is SectionedRow.Item -> "${row.entry.kind.name}:${row.entry.id}".hashCode().toLong()
    }

    override fun getItemViewType(position: Int): Int = when (rows.getOrNull(position)) {
        is SectionedRow.Header -> TYPE_HEADER
        is SectionedRow.Item -> TYPE_ITEM
        null -> TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Assigned before ItemVH is constructed, so the lazy loader can read it. The application
        // context keeps the loader from holding an Activity.
        contextRef = parent.context.applicationContext
        return when (viewType) {
            TYPE_ITEM -> {
                val inflater = LayoutInflater.from(parent.context)
                val v = inflater.inflate(R.layout.item_search_result, parent, false)
                ItemVH(v, imageLoader, onEntryClick)
            }
            else -> {
                val tv = android.widget.TextView(parent.context).apply {
                    layoutParams = android.view.ViewGroup.MarginLayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                    // These padding values are in pixels, not dp.
                    setPadding(8, 16, 8, 8)
                    setTextColor(android.graphics.Color.WHITE)
                    textSize = 18f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                }
                HeaderVH(tv)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts depend on getItemViewType mapping headers to HeaderVH and entries to ItemVH.
        when (val row = rows[position]) {
            is SectionedRow.Header -> (holder as HeaderVH).bind(row)
            is SectionedRow.Item -> (holder as ItemVH).bind(row.entry)
        }
    }

    private class HeaderVH(private val tv: android.widget.TextView) : RecyclerView.ViewHolder(tv) {
        fun bind(row: SectionedRow.Header) {
            // Shows the label with its count, for example "Movies (12)".
            tv.text = "${row.label} (${row.totalCount})"
        }
    }

    private class ItemVH(
        itemView: View,
        private val imageLoader: ImageLoader,
        private val onEntryClick: (TvSearchEntry) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.resultIcon)
        private val title: TextView = itemView.findViewById(R.id.resultTitle)
        private val meta: TextView = itemView.findViewById(R.id.resultMeta)
        /**
         * The listeners read this field, so one set of listeners serves every entry bound to a
         * recycled holder. Before the first bind it is null and clicks do nothing.
         */
        private var bound: TvSearchEntry? = null
        private var pendingThumb: coil.request.Disposable? = null

        init {
            itemView.setOnClickListener {
                bound?.let(onEntryClick)
            }
            // Only the key release opens the entry and is consumed. The key press and other keys
            // pass through for normal focus movement.
            itemView.setOnKeyListener { _, keyCode, ev ->
                if (ev.action == KeyEvent.ACTION_UP &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                ) {
                    bound?.let(onEntryClick)
                    true
                } else {
                    false
                }
            }
            // Cancelling first stops animations from stacking when focus moves quickly. A focused
            // row grows to 1.06 and is raised by 4.
            itemView.setOnFocusChangeListener { v, hasFocus ->
                v.animate().cancel()
                v.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f)
                    .setDuration(120).start()
                v.translationZ = if (hasFocus) 4f else 0f
            }
        }

        fun bind(entry: TvSearchEntry) {
            bound = entry
            title.text = entry.title
            // When the category title is blank, a label based on the entry's kind is used instead.
            meta.text = entry.categoryTitle.ifBlank {
                when (entry.kind) {
                    TvSearchKind.LIVE -> "Live"
                    TvSearchKind.MOVIE -> "Movie"
                    TvSearchKind.SERIES -> "TV Shows"
                    TvSearchKind.EPISODE -> "Episode"
                }
            }
            loadThumb(entry.imageUrl, 342, 513)
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
        }

        private fun loadThumb(url: String, w: Int, h: Int) {
            val trimmed = url.trim()
            // A URL that does not start with http gets the placeholder. Any earlier request is
            // disposed so that a late load cannot replace the placeholder on a recycled view.
            if (!trimmed.startsWith("http", ignoreCase = true)) {
                pendingThumb?.dispose()
                pendingThumb = null
                icon.setImageResource(R.drawable.tile_background)
                return
            }
            val req = ImageRequest.Builder(itemView.context)
                .data(trimmed)
                .size(w, h)
                .memoryCachePolicy(coil.request.CachePolicy.ENABLED)
                .diskCachePolicy(coil.request.CachePolicy.ENABLED)
                .target(icon)
                .build()
            // The handle is kept so that a later bind to a non-http URL can cancel this load.
            pendingThumb = imageLoader.enqueue(req)
        }
    }

    companion object {
        /**
         * These view types are the values returned by getItemViewType and compared in
         * onCreateViewHolder.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }
}
