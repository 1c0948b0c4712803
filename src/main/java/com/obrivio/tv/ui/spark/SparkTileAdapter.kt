/*
 * Supplies the tile views for one horizontal row inside an outer RecyclerView of rows. Every
 * tile's focus, click, long-press and D-pad events are wired to lambdas supplied by the owner.
 * submitItems replaces the items as a whole. Each bind re-registers all listeners for the new item
 * and closes the options popup. The row index is found at event time by walking up from the tile
 * to the outer RecyclerView, and the favourite, watch-later and classic states are read through
 * the is* lambdas each time the options are drawn rather than kept here.
 */
package com.obrivio.tv.ui.spark

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.obrivio.tv.databinding.ItemSparkTileBinding
import com.obrivio.tv.ui.fire.FireContentItem

/**
 * Tiles of one Spark row (SparkRowsAdapter.RowHolder keeps one per row). Focus reports the item
 * and its (row, column); Left from the first column asks for the rail, Up from the first row for
 * the banner; a long press opens the tile's favourite / watch later / classic options.
 */
class SparkTileAdapter(
    private val onTileFocused: (FireContentItem) -> Unit,
    private val onTilePositionFocused: (Int, Int) -> Unit,
    private val onTileClicked: (FireContentItem) -> Unit,
    private val onRequestRailFocus: () -> Unit,
    private val onRequestBannerFocus: () -> Unit,
    private val onToggleFavorite: (FireContentItem) -> Unit,
    private val onToggleWatchLater: (FireContentItem) -> Unit,
    private val onToggleClassic: (FireContentItem) -> Unit,
    private val isFavorite: (FireContentItem) -> Boolean,
    private val isWatchLater: (FireContentItem) -> Boolean,
    private val isClassic: (FireContentItem) -> Boolean
) : RecyclerView.Adapter<SparkTileAdapter.TileHolder>() {

    /**
     * This is the caller's own list, assigned without a copy, and it is replaced whole by
     * submitItems.
     */
    private var items: List<FireContentItem> = emptyList()

    fun submitItems(newItems: List<FireContentItem>) {
        items = newItems
        // Rebinds every tile, since no per-item difference is computed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileHolder =
        TileHolder(ItemSparkTileBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: TileHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class TileHolder(private val binding: ItemSparkTileBinding) : RecyclerView.ViewHolder(binding.root) {

        /** Index of this tile's row in the outer rows list, or -1 when it is not attached. */
        private fun rowIndex(): Int {
            // The tile's parent is the row's own RecyclerView. Its ancestors are walked up to the
            // outer rows RecyclerView. Example: a tile in the third row gives 2.
            val rowRecycler = itemView.parent as? View ?: return -1
            var outer = rowRecycler.parent
            while (outer != null && outer !is RecyclerView) outer = outer.parent
            val rows = outer as? RecyclerView ?: return -1
            // bindingAdapterPosition can itself be NO_POSITION (-1) while the layout changes, so
            // callers get -1 in that case as well.
            return rows.findContainingViewHolder(rowRecycler)?.bindingAdapterPosition ?: -1
        }

        private fun renderOptions(item: FireContentItem) {
            // isActivated drives the selected look of each option. It is recomputed when the popup
            // opens and after every toggle, so the popup shows the current state.
            binding.sparkTileOptionFav.isActivated = isFavorite(item)
            binding.sparkTileOptionLater.isActivated = isWatchLater(item)
            binding.sparkTileOptionClassic.isActivated = isClassic(item)
        }

        fun bind(item: FireContentItem) {
            binding.sparkTileTitle.text = item.title
            binding.sparkTileMeta.text = item.year
            // A blank URL is passed as null, so Coil has no data to fetch for that tile.
            binding.sparkTileImage.load(item.imageUrl.ifBlank { null })
            binding.sparkTileWatchedBadge.visibility = if (item.isWatched) View.VISIBLE else View.GONE
            // A recycled holder may still have had its popup open for a previous item, so every
            // bind starts with the popup closed.
            binding.sparkTileActionPopup.visibility = View.GONE
            itemView.isFocusable = true
            itemView.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) return@setOnFocusChangeListener
                onTileFocused(item)
                // The column is read when focus arrives, so it matches the tile's current position
                // even after the items have shifted.
                onTilePositionFocused(rowIndex(), bindingAdapterPosition)
            }
            itemView.setOnClickListener { onTileClicked(item) }
            // A long press toggles the popup: the first press shows it and the next one hides it.
            // Returning true consumes the press so no click follows.
            itemView.setOnLongClickListener {
                renderOptions(item)
                binding.sparkTileActionPopup.visibility =
                    if (binding.sparkTileActionPopup.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                true
            }
            // Each toggle calls the owner and then re-renders the options, so the highlight
            // changes at once while the popup stays open.
            binding.sparkTileOptionFav.setOnClickListener { onToggleFavorite(item); renderOptions(item) }
            binding.sparkTileOptionLater.setOnClickListener { onToggleWatchLater(item); renderOptions(item) }
            binding.sparkTileOptionClassic.setOnClickListener { onToggleClassic(item); renderOptions(item) }
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when {
                    // Left on column 0 and Up on row 0 are consumed and handed to the rail and the
                    // banner. Any other key returns false, so normal focus search moves between
                    // tiles. rowIndex is computed only for Up.
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT && bindingAdapterPosition == 0 -> { onRequestRailFocus(); true }
                    keyCode == KeyEvent.KEYCODE_DPAD_UP && rowIndex() == 0 -> { onRequestBannerFocus(); true }
                    else -> false
                }
            }
        }
    }
}
