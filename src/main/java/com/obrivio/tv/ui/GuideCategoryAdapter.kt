/*
 * Shows categories in a RecyclerView with one row highlighted as the selection. submitList swaps
 * in a new list and animates the changes by matching category ids. setSelectedIndex moves the
 * highlight, redraws the old and new rows, and can report the choice through onSelected. The
 * selection stays where it is across list updates unless it falls past the end of the new list, in
 * which case it goes back to the first row.
 */
package com.obrivio.tv.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.databinding.ItemGuideCategoryBinding

class GuideCategoryAdapter(
    private val onSelected: (index: Int, category: XtreamCategory) -> Unit
) : RecyclerView.Adapter<GuideCategoryAdapter.GuideCategoryViewHolder>() {

    private val items = mutableListOf<XtreamCategory>()
    private var selectedIndex = 0

    init {
        setHasStableIds(true)
    }

    fun submitList(list: List<XtreamCategory>) {
        // Copy the list, because items is changed in place below and the diff callback still needs
        // the old contents.
        val oldItems = items.toList()
        items.clear()
        items.addAll(list)
        // Worked out before the reset. It is true only when a non-empty list shrinks below the
        // selection: with row 5 selected and 3 new items, the selection goes to 0. An empty list
        // also resets the selection to 0, but there is nothing to redraw.
        val selectionReset = selectedIndex >= items.size && items.isNotEmpty()
        if (selectedIndex >= items.size) selectedIndex = 0
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldItems.size
            override fun getNewListSize(): Int = items.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition].id == items[newItemPosition].id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition] == items[newItemPosition]
            }
        }, false).dispatchUpdatesTo(this)
        // The diff redraws only rows whose category changed, and the selected flag is not part of
        // that comparison, so row 0 has to be redrawn here to show its new highlight.
        if (selectionReset) notifyItemChanged(0)
    }

    fun setSelectedIndex(index: Int, notifySelection: Boolean = true) {
        if (items.isEmpty()) return
        // Keeps the index in range: 10 with 4 items becomes 3, and -2 becomes 0.
        val safeIndex = index.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        // Choosing the row that is already selected does nothing, and onSelected is not called.
        if (safeIndex == selectedIndex) return
        val previous = selectedIndex
        selectedIndex = safeIndex
        notifyItemChanged(previous)
        notifyItemChanged(selectedIndex)
        if (notifySelection) {
            items.getOrNull(selectedIndex)?.let { category ->
                onSelected(selectedIndex, category)
            }
        }
    }

    fun getSelectedIndex(): Int = selectedIndex

    fun getSelectedCategory(): XtreamCategory? = items.getOrNull(selectedIndex)

    override fun getItemCount(): Int = items.size

    /**
     * Stable ids come from the hash of the category id, so a row keeps its identity when the list
     * is reordered.
     */
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuideCategoryViewHolder {
        val binding = ItemGuideCategoryBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return GuideCategoryViewHolder(binding)
    }

    override fun onBindViewHolder(holder: GuideCategoryViewHolder, position: Int) {
        holder.bind(items[position], position == selectedIndex)
    }

    inner class GuideCategoryViewHolder(
        private val binding: ItemGuideCategoryBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: XtreamCategory, selected: Boolean) {
            binding.categoryTitle.text = item.name
            binding.root.isSelected = selected
        }
    }
}
