/*
 * Gives DiffUtil the old and new category chip lists, matching chips by id and comparing them in
 * full with equals. The new list is read from adapter.items during the diff, so the adapter must
 * already hold it.
 */
package com.obrivio.tv.ui

import androidx.recyclerview.widget.DiffUtil

import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.ui.LiveTvActivity.CategoryChipAdapter

internal class CategoryChipDiffCallback(private val oldItems: List<XtreamCategory>, private val adapter: CategoryChipAdapter) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldItems.size
    override fun getNewListSize(): Int = adapter.items.size
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Identity is the id alone, so a category whose other fields change is updated in place
        // rather than removed and reinserted.
        return oldItems[oldItemPosition].id == adapter.items[newItemPosition].id
    }
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldItems[oldItemPosition] == adapter.items[newItemPosition]
}
