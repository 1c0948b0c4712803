/*
 * Shows search results as rows with a title, a metadata line, a description and a remote image,
 * and reports focus, click, long press and key events back through the constructor callbacks.
 * submit diffs the new list against the current one, replaces the backing list and then dispatches
 * the changes. Item identity is the pair of type and id, used both by the diff and by the stable
 * ids. The Coil loader is fetched once, when the first view holder is created, and is reused for
 * every bind after that.
 */
package com.obrivio.tv.ui.fire

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest

import com.obrivio.tv.R

internal class FireSearchResultsAdapter(
    private val layoutRes: Int,
    private val imageSlot: FireImageSlot,
    private val onItemFocused: (FireContentItem) -> Unit,
    private val onItemClicked: (FireContentItem) -> Unit,
    private val onItemLongPressed: (View, FireContentItem) -> Boolean,
    private val onMoveBackToKeyboard: () -> Unit
) : RecyclerView.Adapter<FireSearchResultsAdapter.SearchVH>() {

    /**
     * Backing list that positions index into; only submit replaces its contents.
     */
    private val items = mutableListOf<FireContentItem>()
    private var imageLoader: ImageLoader? = null
    private var density = FireDensityConfig(
        0.94f, 4, 4, 1280, 48, 260, 146, 16, 20, 14.0f, 12.0f, 16.0f, 44, 8, 14.0f,
        false, 22, 3, 10, 3
    )

    init {
        setHasStableIds(true)
    }

    fun setDensity(config: FireDensityConfig) {
        // Compared with equals; an equal config skips a rebind, and any other config marks every
        // row as changed.
        if (density == config) return
        density = config
        notifyItemRangeChanged(0, itemCount)
    }

    fun submit(newItems: List<FireContentItem>, onCommitted: (() -> Unit)? = null) {
        // Copies the current rows so the diff callback reads a fixed old list.
        val oldItems = items.toList()
        // Passing true enables move detection, so reordered results are reported as moves.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldItems.size
            override fun getNewListSize(): Int = newItems.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val old = oldItems[oldItemPosition]
                val new = newItems[newItemPosition]
                // The same id under a different type counts as a different item, which matches
                // getItemId.
                return old.type == new.type && old.id == new.id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Only a change in full equality makes DiffUtil rebind a row it already matched.
                return oldItems[oldItemPosition] == newItems[newItemPosition]
            }
        }, true)

        // The list must already hold the new rows before updates are dispatched, because
        // RecyclerView reads itemCount and rebinds from it.
        items.clear()
        items.addAll(newItems)
        diff.dispatchUpdatesTo(this)
        // Runs synchronously right after the updates are dispatched, before any layout pass.
        onCommitted?.invoke()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchVH {
        if (imageLoader == null) {
            imageLoader = FireImageLoaderProvider.get(parent.context)
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return SearchVH(view)
    }

    override fun onBindViewHolder(holder: SearchVH, position: Int) {
        val item = items[position]
        holder.title.text = item.title

        val typeLabel = when (item.type) {
            FireContentType.MOVIE -> "Movie"
            FireContentType.SERIES -> "TV Shows"
            FireContentType.LIVE -> "Live"
        }
        // For example, year "2021", SERIES and "3 Seasons" give "2021 • TV Shows • 3 Seasons"; a
        // blank year or runtime is dropped along with its separator.
        holder.meta.text = listOfNotNull(
            item.year.ifBlank { null },
            typeLabel,
            item.runtimeOrSeasons.ifBlank { null }
        ).joinToString(" • ")
        holder.meta.visibility = if (holder.meta.text.isNullOrBlank()) View.GONE else View.VISIBLE
        // Falls back to sourceOverview, and then to a fixed placeholder, when each earlier text is
        // blank.
        holder.overview.text = item.overview.ifBlank { item.sourceOverview.ifBlank { "No description available." } }

        val layout = holder.itemView.layoutParams as RecyclerView.LayoutParams

        // The row is forced to full width on every bind, whatever the inflated layout specifies.
        layout.width = ViewGroup.LayoutParams.MATCH_PARENT
        holder.itemView.layoutParams = layout

        val imagePlan = FireImagePolicy.choose(item, imageSlot)
        val url = imagePlan.url
        holder.image.scaleType = ImageView.ScaleType.CENTER_CROP
        holder.image.setBackgroundResource(R.drawable.fire_tile_image_frame)

        // Only URLs starting with "http" (any case) are loaded; poster slots request 160x240 and
        // all other slots 320x180.
        if (url.startsWith("http", ignoreCase = true)) {
            imageLoader?.enqueue(
                ImageRequest.Builder(holder.itemView.context)
                    .data(url)
                    .size(
                        if (imageSlot == FireImageSlot.POSTER_ONLY_9X16) 160 else 320,
                        if (imageSlot == FireImageSlot.POSTER_ONLY_9X16) 240 else 180
                    )
                    .memoryCacheKey(imagePlan.cacheKey)
                    .diskCacheKey(imagePlan.cacheKey)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .crossfade(false)
                    .allowHardware(false)
                    .target(holder.image)
                    .build()
            )
        } else {
            holder.image.setImageDrawable(null)
            // This solid colour replaces the frame drawable set just above.
            holder.image.setBackgroundColor(0xFF1B1B1B.toInt())
        }

        // Listeners are reset on every bind, so each one captures the item currently bound to this
        // row.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                onItemFocused(item)
            }
        }

        holder.itemView.setOnClickListener {
            onItemClicked(item)
        }

        holder.itemView.setOnLongClickListener {
            onItemLongPressed(it, item)
        }

        holder.itemView.setOnKeyListener { v, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            return@setOnKeyListener when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Up from the first row hands focus back to the keyboard; on any other row,
                    // returning false leaves the move to normal focus search.
                    if (holder.bindingAdapterPosition == 0) {
                        onMoveBackToKeyboard()
                        true
                    } else {
                        false
                    }
                }

                KeyEvent.KEYCODE_MENU -> {
                    // The Menu key acts like a long press, and the callback's result decides
                    // whether the key is consumed.
                    onItemLongPressed(v, item)
                }

                else -> false
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long {
        // An out-of-range position gets NO_ID rather than an exception.
        val item = items.getOrNull(position) ?: return RecyclerView.NO_ID
        // The id is the 32-bit hash of a key such as "MOVIE:42", widened to a Long, so two
        // different keys can map to the same id.
        return "${item.type.name}:${item.id}".hashCode().toLong()
    }

    /**
     * Caches the four child views; the inflated layout must contain every one of these ids.
     */
    class SearchVH(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.fireSearchResultImage)
        val title: TextView = view.findViewById(R.id.fireSearchResultTitle)
        val meta: TextView = view.findViewById(R.id.fireSearchResultMeta)
        val overview: TextView = view.findViewById(R.id.fireSearchResultOverview)
    }
}
