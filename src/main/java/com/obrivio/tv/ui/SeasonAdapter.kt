/*
 * Shows a list of seasons and tracks one selected position, styling rows by selection and focus.
 * submitList replaces the whole list and clamps the selection. Clicking a row moves selectedIndex,
 * rebinds the old and new rows so their look updates, and then passes the season to onClick. Item
 * ids are derived from each season's name.
 */
package com.obrivio.tv.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.SeriesSeason
import com.obrivio.tv.databinding.ItemSeasonBinding

class SeasonAdapter(private val onClick: (SeriesSeason) -> Unit) :
    RecyclerView.Adapter<SeasonAdapter.SeasonViewHolder>() {

    init {
        setHasStableIds(true)
    }

    private val items: MutableList<SeriesSeason> = mutableListOf()
    /**
     * Starts at the first row, and submitList keeps it inside the list bounds.
     */
    private var selectedIndex: Int = 0

    fun submitList(list: List<SeriesSeason>) {
        items.clear()
        items.addAll(list)
        // Example: a selection of 5 with a new list of 3 becomes 2. With an empty list the upper
        // bound is raised to 0, because coerceIn throws when max is below min.
        selectedIndex = selectedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
        val binding = ItemSeasonBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SeasonViewHolder(binding)
    }

    override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
        holder.bind(items[position], position == selectedIndex)
    }

    override fun getItemId(position: Int): Long = items[position].name.hashCode().toLong()

    override fun getItemCount(): Int = items.size

    inner class SeasonViewHolder(private val binding: ItemSeasonBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: SeriesSeason, selected: Boolean) {
            binding.seasonName.text = item.name
            // Applies the current focus as well, since a recycled view may still hold it.
            applyVisualState(selected, binding.root.hasFocus())
            binding.root.setOnClickListener {
                val prev = selectedIndex
                selectedIndex = bindingAdapterPosition
                // Rebinding both rows refreshes their selected flag, because each row's listeners
                // captured the value of selected from its last bind.
                if (prev != selectedIndex) notifyItemChanged(prev)
                notifyItemChanged(selectedIndex)
                onClick(item)
            }
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                applyVisualState(selected, hasFocus)
            }
        }

        private fun applyVisualState(selected: Boolean, hasFocus: Boolean) {
            binding.root.isSelected = selected
            // A row that is neither selected nor focused dims to 0.7. Focus also enlarges the row
            // by 3%.
            binding.root.alpha = if (selected || hasFocus) 1f else 0.7f
            binding.root.scaleX = if (hasFocus) 1.03f else 1f
            binding.root.scaleY = if (hasFocus) 1.03f else 1f
        }
    }
}
