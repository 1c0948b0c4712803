/*
 * Diffs a saved snapshot of DVR rows against the adapter's current items. The adapter must already
 * hold the new rows when the diff runs.
 */
package com.obrivio.tv.ui

import androidx.recyclerview.widget.DiffUtil

import com.obrivio.tv.ui.LiveTvActivity.DvrPanelAdapter
import com.obrivio.tv.ui.LiveTvActivity.DvrRow

internal class DvrRowDiffCallback(private val oldItems: List<DvrRow>, private val adapter: DvrPanelAdapter) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldItems.size
    override fun getNewListSize(): Int = adapter.items.size
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldItems[oldItemPosition].id == adapter.items[newItemPosition].id
    /**
     * A row whose id matches but which is not equal to its old version is rebound rather than
     * moved.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldItems[oldItemPosition] == adapter.items[newItemPosition]
}
