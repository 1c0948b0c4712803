/*
 * Feeds one horizontal row of content tiles and, when continuation is on and the row has items,
 * adds one synthetic "More" tile after the last item. updateSection diffs the old list plus its
 * trailing tile against the new one, replaces the backing list, then dispatches the changes.
 * itemAt resolves every position, including that extra slot, for binding, ids and diffing. Binding
 * sizes tiles from the current density config, loads artwork through a shared image loader fetched
 * on first use, and routes click, long-press, focus and D-pad events to the constructor callbacks.
 */
package com.obrivio.tv.ui.fire

import android.content.res.ColorStateList
import android.util.Log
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

/**
 * rowIndex and totalRows are read on each key press, so reassigning them changes last-row blocking
 * without a rebind.
 */
internal class FireTileAdapter(
    private var section: FireRowSection,
    items: List<FireContentItem>,
    private var showContinuation: Boolean,
    private val onItemFocused: (FireRowSection, FireContentItem, Int) -> Unit,
    private val onItemClicked: (FireRowSection, FireContentItem, Int) -> Unit,
    private val onItemLongPressed: (View, FireRowSection, FireContentItem, Int) -> Boolean,
    private val onRequestRailFocus: () -> Unit,
    private val onContinueRequested: (FireRowSection) -> Unit,
    var rowIndex: Int = 0,
    var totalRows: Int = 1
) : RecyclerView.Adapter<FireTileAdapter.TileVH>() {
    /**
     * Set on the first onCreateViewHolder; while null, image requests are skipped silently.
     */
    private var imageLoader: ImageLoader? = null
    /**
     * Used until setDensity is called; its values are read only when a tile is bound.
     */
    private var density: FireDensityConfig = FireDensityConfig(
        0.94f, 4, 4, 1280, 48, 260, 146, 16, 20, 14.0f, 12.0f, 16.0f, 44, 8, 14.0f,
        false, 22, 3, 10, 3
    )
    /**
     * A private copy, so the clear and addAll in updateSection never touch the caller's list.
     */
    private val items = items.toMutableList()

    init {
        // Ids come from getItemId; two items with the same type and id get the same id.
        setHasStableIds(true)
    }

    fun setDensity(config: FireDensityConfig) {
        // Does not notify, so tiles already on screen keep their old sizes until they are rebound.
        density = config
    }

    fun updateSection(newSection: FireRowSection, canContinue: Boolean) {
        // Snapshot of the pre-update contents for the diff callback to compare against.
        val oldList = items.toList()
        val newList = newSection.items
        section = newSection
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            // Both sizes count the trailing tile under their own flags, e.g. 3 old items with
            // continuation give 4, and 5 new items without it give 5.
            override fun getOldListSize(): Int = oldList.size + if (showContinuation && oldList.isNotEmpty()) 1 else 0
            override fun getNewListSize(): Int = newList.size + if (canContinue && newList.isNotEmpty()) 1 else 0

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = itemAt(oldList, oldItemPosition, showContinuation)
                val newItem = itemAt(newList, newItemPosition, canContinue)
                // The trailing tile always has the same id and takes its type from the first item,
                // so it matches across updates when that type stays the same.
                return oldItem.type == newItem.type && oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = itemAt(oldList, oldItemPosition, showContinuation)
                val newItem = itemAt(newList, newItemPosition, canContinue)
                return oldItem == newItem
            }
        }, true)
        // The state must be replaced before dispatching, because dispatch triggers getItemCount
        // and rebinds that read it.
        items.clear()
        items.addAll(newList)
        showContinuation = canContinue
        diff.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileVH {
        if (imageLoader == null) imageLoader = FireImageLoaderProvider.get(parent.context)
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_fire_tile, parent, false)
        return TileVH(view)
    }

    override fun onBindViewHolder(holder: TileVH, position: Int) {
        val item = itemAt(items, position, showContinuation)
        // The continue tile is recognised only by its reserved id.
        val isContinueTile = item.id == CONTINUE_TILE_ID
        holder.title.text = item.title
        holder.title.textSize = density.tileTitleSp
        // Every view property is set on both branches, because recycled holders keep their state
        // from earlier binds.
        holder.watchedBadge.visibility = if (!isContinueTile && item.isWatched) View.VISIBLE else View.GONE
        val ratingText = item.rating.trim()
        if (isContinueTile || ratingText.isBlank()) {
            holder.ratingBadge.visibility = View.GONE
        } else {
            holder.ratingBadge.visibility = View.VISIBLE
            holder.ratingBadge.text = "★ $ratingText"
        }
        if (isContinueTile) {
            holder.meta.visibility = View.VISIBLE
            holder.meta.maxLines = 2
            holder.meta.text = "More in this row"
            holder.meta.alpha = 0.95f
        } else {
            holder.meta.visibility = View.GONE
            holder.meta.maxLines = 1
        }

        // The cast assumes the parent is a RecyclerView.
        val lp = holder.itemView.layoutParams as RecyclerView.LayoutParams
        lp.width = density.tileWidthPx
        lp.marginEnd = 0
        holder.itemView.layoutParams = lp

        // A 6dp margin on each side, e.g. at density 2.0 it is 24px, so a 260px tile gets a
        // 236px-wide image.
        val marginPx = (6 * holder.itemView.resources.displayMetrics.density).toInt() * 2
        holder.image.layoutParams = holder.image.layoutParams.apply {
            width = (density.tileWidthPx - marginPx).coerceAtLeast(1)
            height = density.tileHeightPx
        }

        // The listeners are replaced on each bind and capture this bind's item. The position is
        // read when the event fires, and NO_POSITION (-1) is clamped to 0.
        holder.itemView.setOnClickListener {
            if (isContinueTile) {
                onContinueRequested(section)
            } else {
                onItemClicked(section, item, holder.bindingAdapterPosition.coerceAtLeast(0))
            }
        }
        holder.itemView.setOnLongClickListener { view ->
            if (isContinueTile) return@setOnLongClickListener false
            onItemLongPressed(view, section, item, holder.bindingAdapterPosition.coerceAtLeast(0))
        }
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120).start()
                if (!isContinueTile) {
                    // Focus on the continue tile scales it but is not reported.
                    onItemFocused(section, item, holder.bindingAdapterPosition.coerceAtLeast(0))
                }
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
            }
        }
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val pos = holder.bindingAdapterPosition.coerceAtLeast(0)
            if (FireFocusController.shouldMoveToRail(keyCode, pos)) {
                Log.d("FIRE_HOME", "EDGE_KEY_FOCUS direction=LEFT row=${section.type} index=$pos target=rail")
                onRequestRailFocus()
                return@setOnKeyListener true
            }
            // itemCount includes the continue tile, so the row end is that tile when it is shown.
            if (FireFocusController.shouldBlockAtRowEnd(keyCode, pos, (itemCount - 1).coerceAtLeast(0))) {
                Log.d("FIRE_HOME", "EDGE_KEY_BLOCK direction=RIGHT row=${section.type} index=$pos")
                return@setOnKeyListener true
            }
            if (FireFocusController.shouldBlockAtLastRow(keyCode, rowIndex, (totalRows - 1).coerceAtLeast(0))) {
                Log.d("FIRE_HOME", "EDGE_KEY_BLOCK direction=DOWN rowIndex=$rowIndex")
                return@setOnKeyListener true
            }
            // Enter-type keys on the continue tile are consumed here, so no click is also
            // dispatched for them.
            if (isContinueTile && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                onContinueRequested(section)
                return@setOnKeyListener true
            }
            false
        }

        if (isContinueTile) {
            holder.image.scaleType = ImageView.ScaleType.CENTER
            holder.image.setBackgroundColor(0xFF111111.toInt())
            // Pad is 18% of the height with a minimum of 18px, e.g. a 146px height gives 26px.
            val pad = (density.tileHeightPx * 0.18f).toInt().coerceAtLeast(18)
            holder.image.setPadding(pad, pad, pad, pad)
            holder.image.setImageResource(R.drawable.ic_fire_more_24)
            holder.image.imageTintList = ColorStateList.valueOf(0xFFFFFFFF.toInt())
        } else {
            holder.image.scaleType = ImageView.ScaleType.FIT_CENTER
            holder.image.setBackgroundResource(R.drawable.tile_background_translucent)
            holder.image.setPadding(0, 0, 0, 0)
            holder.image.imageTintList = null
        }

        val tileChoice = FireImagePolicy.choose(item, FireImageSlot.TILE_16X9)
        val posterChoice = FireImagePolicy.choose(item, FireImageSlot.POSTER_ONLY_9X16)
        // Prefers the 16:9 tile URL and falls back to the poster URL when the tile URL is blank.
        val imageUrl = if (isContinueTile) "" else tileChoice.url.ifBlank { posterChoice.url }
        // Only URLs starting with "http" are requested. Anything else gets the matte background
        // instead.
        if (!isContinueTile && imageUrl.startsWith("http", ignoreCase = true)) {
            imageLoader?.enqueue(
                ImageRequest.Builder(holder.itemView.context)
                    .data(imageUrl)
                    .size(if (posterChoice.url == imageUrl) 312 else 480, if (posterChoice.url == imageUrl) 468 else 270)
                    .memoryCacheKey(if (posterChoice.url == imageUrl) posterChoice.cacheKey else tileChoice.cacheKey)
                    .diskCacheKey(if (posterChoice.url == imageUrl) posterChoice.cacheKey else tileChoice.cacheKey)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .crossfade(false)
                    .target(holder.image)
                    .build()
            )
        } else if (!isContinueTile) {
            // Clears the image left over from a recycled bind.
            holder.image.setImageDrawable(null)
            holder.image.setBackgroundResource(R.drawable.fire_image_matte)
        }
        // The logo is always hidden and the title always shown, whatever the tile kind.
        holder.logo.visibility = View.GONE
        holder.title.visibility = View.VISIBLE
    }

    /**
     * Adds one only when continuation is on and the list is non-empty, so an empty row has no
     * tiles at all.
     */
    override fun getItemCount(): Int = items.size + if (showContinuation && items.isNotEmpty()) 1 else 0
    override fun getItemId(position: Int): Long {
        val item = itemAt(items, position, showContinuation)
        // The string hash is only 32 bits, so different type and id pairs can map to the same id.
        return "${item.type.name}:${item.id}".hashCode().toLong()
    }

    // The position right after the last item maps to a synthetic "load more" tile.
    private fun itemAt(source: List<FireContentItem>, position: Int, withContinuation: Boolean): FireContentItem {
        // Any position other than the exact continuation slot is indexed directly, so a position
        // past the end throws.
        if (!(withContinuation && source.isNotEmpty() && position == source.size)) {
            return source[position]
        }
        // An empty source falls back to MOVIE, though the count methods never expose the slot for
        // an empty list.
        val continuationType = source.firstOrNull()?.type ?: FireContentType.MOVIE
        return FireContentItem(
            id = CONTINUE_TILE_ID,
            title = "More",
            type = continuationType,
            overview = "Load more in this row"
        )
    }

    /**
     * Looks up each child view once per holder, so binding avoids repeated findViewById calls.
     */
    class TileVH(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.fireTileImage)
        val watchedBadge: View = view.findViewById(R.id.fireTileWatchedBadge)
        val ratingBadge: TextView = view.findViewById(R.id.fireTileRating)
        val logo: ImageView = view.findViewById(R.id.fireTileLogo)
        val title: TextView = view.findViewById(R.id.fireTileTitle)
        val meta: TextView = view.findViewById(R.id.fireTileMeta)
    }

    companion object {
        /**
         * Any real item whose id equals this value is treated as the continue tile.
         */
        private const val CONTINUE_TILE_ID = "__continue__"
    }
}
