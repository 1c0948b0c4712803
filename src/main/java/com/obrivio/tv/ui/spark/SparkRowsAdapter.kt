/*
 * Shows a vertical list of titled rows, each holding its own horizontal list of content tiles.
 * submitRows swaps in a new row list and uses a DiffUtil pass so only changed rows are rebound.
 * Each RowHolder owns one SparkTileAdapter, built from the same focus, click, toggle and state
 * callbacks, and hands it the row's items on every bind. Row identity comes from the row type plus
 * title, used by both the stable ids and the diff.
 */
package com.obrivio.tv.ui.spark

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.ui.fire.FireContentItem
import com.obrivio.tv.ui.fire.FireRowSection

internal class SparkRowsAdapter(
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
) : RecyclerView.Adapter<SparkRowsAdapter.RowHolder>() {

    /**
     * The adapter's own copy of the rows; it changes only inside submitRows.
     */
    private val rows = mutableListOf<FireRowSection>()

    init {
        // Stable ids come from getItemId, whose key (type and title) matches the one used by
        // areItemsTheSame.
        setHasStableIds(true)
    }

    fun submitRows(newRows: List<FireRowSection>) {
        // Skips the diff when every row and item already matches, so resubmitting equal data
        // causes no rebinds and no scroll reset in bind.
        if (rowsEquivalent(rows, newRows)) return
        // The callback reads this snapshot, so the diff does not depend on the later clear and
        // addAll of rows.
        val oldRows = rows.toList()
        // Passing false turns off move detection, so a reordered row shows up as a removal plus an
        // insertion.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldRows.size
            override fun getNewListSize(): Int = newRows.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldRows[oldItemPosition].type == newRows[newItemPosition].type &&
                    oldRows[oldItemPosition].title == newRows[newItemPosition].title
            // Every item is compared by type, id and watched state; rows matching on all are not
            // rebound.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                rowsEquivalent(listOf(oldRows[oldItemPosition]), listOf(newRows[newItemPosition]))
        }, false)
        // The rows are replaced before dispatch so that rebinds triggered by dispatchUpdatesTo
        // read the new data.
        rows.clear()
        rows.addAll(newRows)
        diff.dispatchUpdatesTo(this)
    }

    /**
     * A String hashCode widened to Long. Two rows with the same type and title get the same id.
     */
    override fun getItemId(position: Int): Long = "${rows[position].type.name}:${rows[position].title}".hashCode().toLong()

    /**
     * Compares the lists position by position: row type, title and item count first, then the
     * items pairwise. Other item fields are not checked. Example: the same single row with its
     * third item's isWatched flipped returns false, so that row is rebound.
     */
    private fun rowsEquivalent(oldRows: List<FireRowSection>, newRows: List<FireRowSection>): Boolean {
        if (oldRows.size != newRows.size) return false
        for (index in oldRows.indices) {
            val old = oldRows[index]
            val fresh = newRows[index]
            if (old.type != fresh.type || old.title != fresh.title || old.items.size != fresh.items.size) return false
            // forEach is inline, so return false here exits rowsEquivalent itself, not only the
            // lambda.
            old.items.zip(fresh.items).forEach { (left, right) ->
                if (left.type != right.type || left.id != right.id || left.isWatched != right.isWatched) return false
            }
        }
        return true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_spark_row, parent, false)
        return RowHolder(
            view,
            onTileFocused,
            onTileClicked,
            onTilePositionFocused,
            onRequestRailFocus,
            onRequestBannerFocus,
            onToggleFavorite,
            onToggleWatchLater,
            onToggleClassic,
            isFavorite,
            isWatchLater,
            isClassic
        )
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        holder.bind(rows[position])
    }

    override fun getItemCount(): Int = rows.size

    class RowHolder(
        itemView: View,
        private val onTileFocused: (FireContentItem) -> Unit,
        private val onTileClicked: (FireContentItem) -> Unit,
        private val onTilePositionFocused: (Int, Int) -> Unit,
        private val onRequestRailFocus: () -> Unit,
        private val onRequestBannerFocus: () -> Unit,
        private val onToggleFavorite: (FireContentItem) -> Unit,
        private val onToggleWatchLater: (FireContentItem) -> Unit,
        private val onToggleClassic: (FireContentItem) -> Unit,
        private val isFavorite: (FireContentItem) -> Boolean,
        private val isWatchLater: (FireContentItem) -> Boolean,
        private val isClassic: (FireContentItem) -> Boolean
    ) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.sparkRowTitle)
        private val recycler: RecyclerView = itemView.findViewById(R.id.sparkRowRecycler)
        /**
         * Created once per holder and reused for every row bound into it.
         */
        private val tileAdapter = SparkTileAdapter(
            onTileFocused,
            onTilePositionFocused,
            onTileClicked,
            onRequestRailFocus,
            onRequestBannerFocus,
            onToggleFavorite,
            onToggleWatchLater,
            onToggleClassic,
            isFavorite,
            isWatchLater,
            isClassic
        )

        init {
            recycler.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            // With no item animator, tile changes appear at once without animation.
            recycler.itemAnimator = null
            recycler.adapter = tileAdapter
        }

        fun bind(row: FireRowSection) {
            // A recycled holder may still be scrolled from its previous row, so the tile list
            // restarts at the first tile.
            recycler.scrollToPosition(0)
            title.text = row.title
            tileAdapter.submitItems(row.items)
        }
    }
}
