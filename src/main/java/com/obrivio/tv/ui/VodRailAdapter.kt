/*
 * Lays out titled rows, each holding its own horizontal poster list, and passes the same click,
 * focus and favorite callbacks down to every row. All rows share one recycled view pool, so poster
 * views can move between rails.
 */
package com.obrivio.tv.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.databinding.ItemVodRailBinding

class VodRailAdapter(
    private val recycledViewPool: RecyclerView.RecycledViewPool,
    private val onClick: (VodItem) -> Unit,
    private val onFocus: (VodItem) -> Unit,
    private val isFavorite: (VodItem) -> Boolean
) : RecyclerView.Adapter<VodRailAdapter.VodRailViewHolder>() {

    private val items = mutableListOf<VodRail>()

    init {
        setHasStableIds(true)
    }

    fun submitList(list: List<VodRail>) {
        items.clear()
        items.addAll(list)
        // Replaces the whole list and redraws every row; the title-based stable ids let
        // RecyclerView keep each row's view matched to its rail.
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        val title = items[position].title
        return title.hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VodRailViewHolder {
        val binding = ItemVodRailBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VodRailViewHolder(binding)
    }

    override fun onBindViewHolder(holder: VodRailViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Inner so each row can reach the outer pool and callbacks; every holder builds one poster
     * adapter and keeps it across rebinds.
     */
    inner class VodRailViewHolder(
        private val binding: ItemVodRailBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        private val adapter = VodPosterAdapter(onClick, onFocus, isFavorite)

        init {
            binding.vodRailList.layoutManager =
                LinearLayoutManager(binding.root.context, LinearLayoutManager.HORIZONTAL, false)
            binding.vodRailList.adapter = adapter
            binding.vodRailList.setRecycledViewPool(recycledViewPool)
            binding.vodRailList.setHasFixedSize(true)
        }

        fun bind(rail: VodRail) {
            binding.vodRailTitle.text = rail.title
            // Rebinding a reused row to another rail diffs the new items against the previous
            // rail's posters.
            adapter.submitList(rail.items)
        }
    }
}
