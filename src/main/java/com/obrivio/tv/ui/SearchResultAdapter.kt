/*
 * Shows search results in a RecyclerView list. ListAdapter compares each new list with Diff.
 * onCreateViewHolder inflates item_search_result into a VH that holds the click callback, and
 * onBindViewHolder passes the item at each position to VH.bind.
 */
package com.obrivio.tv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R

class SearchResultAdapter(
    private val onClick: (SearchResult) -> Unit
) : ListAdapter<SearchResult, SearchResultAdapter.VH>(Diff) {

    class VH(itemView: View, private val onClick: (SearchResult) -> Unit) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.resultIcon)
        private val title: TextView = itemView.findViewById(R.id.resultTitle)
        private val meta: TextView = itemView.findViewById(R.id.resultMeta)

        /**
         * Null until the first bind, so a click before any bind does nothing.
         */
        private var bound: SearchResult? = null

        init {
            // Set once per holder rather than in bind. It reads bound when the click happens, so a
            // recycled holder reports the result it was last bound to.
            itemView.setOnClickListener { bound?.let(onClick) }
        }

        fun bind(item: SearchResult) {
            bound = item
            title.text = item.title
            meta.text = item.subtitle
            // The when lists every SearchResultType, so adding a type stops this from compiling
            // until that type gets an icon.
            icon.setImageResource(
                when (item.type) {
                    SearchResultType.LIVE -> android.R.drawable.ic_menu_view
                    SearchResultType.MOVIE -> android.R.drawable.ic_media_play
                    SearchResultType.SERIES -> android.R.drawable.ic_menu_slideshow
                }
            )

            // TV focus
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
        return VH(view, onClick)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    private object Diff : DiffUtil.ItemCallback<SearchResult>() {
        override fun areItemsTheSame(oldItem: SearchResult, newItem: SearchResult): Boolean {
            // Two results count as the same row only when both type and id match. A movie and a
            // series with the same id stay as separate rows.
            return oldItem.type == newItem.type && oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: SearchResult, newItem: SearchResult): Boolean {
            // Relies on the result's own equals, and any difference it reports causes that row to
            // be rebound.
            return oldItem == newItem
        }
    }
}
