/*
 * Diffs live search results against the adapter's current list, which must already hold the new
 * results when DiffUtil calls back.
 */
package com.obrivio.tv.ui

import androidx.recyclerview.widget.DiffUtil

import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.ui.LiveTvActivity.LiveSearchResultAdapter

internal class LiveSearchDiffCallback(private val oldItems: List<XtreamChannel>, private val adapter: LiveSearchResultAdapter) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldItems.size
    override fun getNewListSize(): Int = adapter.items.size
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition].id == adapter.items[newItemPosition].id
    }
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Only id and name are compared, so a change to any other channel field does not rebind a
        // visible result row.
        return oldItems[oldItemPosition].id == adapter.items[newItemPosition].id && oldItems[oldItemPosition].name == adapter.items[newItemPosition].name
    }
}
