/*
 * Shows live channel search results as focusable text rows and updates them with DiffUtil as new
 * results arrive. submit compares the previous list against the new one, by the ids recorded at
 * the last submit and then by name and now-playing title, swaps the data in and dispatches only
 * the changes. Rows show the channel name, plus nowTitle's text when present, and forward clicks
 * to onClick.
 */
package com.obrivio.tv.ui.fire

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.obrivio.tv.data.XtreamChannel

/**
 * Live-search result adapter.
 *
 * [submit] uses [DiffUtil] so only changed items are rebound while the user is
 * typing.
 */
private class LiveSearchResultAdapter(
    private val nowTitle: (XtreamChannel) -> String,
    private val onClick: (XtreamChannel) -> Unit,
) : RecyclerView.Adapter<LiveSearchResultAdapter.VH>() {

    class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

    private val items: MutableList<XtreamChannel> = mutableListOf()

    init {
        setHasStableIds(true)
    }

    fun submit(newItems: List<XtreamChannel>) {
        val oldItems = items.toList()
        // Old ids come from lastSubmittedIds, which is set at the end of the previous submit,
        // rather than being read from oldItems.
        val oldIds = lastSubmittedIds

        val newIds = newItems.map { it.id }
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = newItems.size

            override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
                return oldIds.getOrNull(oldPos) == newIds.getOrNull(newPos)
            }

            override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
                val o = oldItems[oldPos]
                val n = newItems[newPos]
                return o.id == n.id &&
                    o.name == n.name &&
                    nowTitle(o) == nowTitle(n)
            }
        })

        // The backing list and ids are swapped before dispatchUpdatesTo, so the adapter already
        // reports the new item count when the notifications run.
        items.clear()
        items.addAll(newItems)
        lastSubmittedIds = newIds
        diff.dispatchUpdatesTo(this)
    }

    override fun getItemId(position: Int): Long {
        val id = items.getOrNull(position)?.id
        // The stable id is the hash of the channel id, and a null id yields NO_ID.
        return if (id != null) id.hashCode().toLong() else RecyclerView.NO_ID
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val tv = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            setPadding(22, 16, 22, 16)
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 15f
            isFocusable = true
            isFocusableInTouchMode = true
        }
        return VH(tv)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = items[position]
        val now = nowTitle(ch).trim()

        // For example, the name News with a now title of Weather shows "News  •  Weather", while a
        // blank title shows only News.
        holder.tv.text = if (now.isNotBlank()) "${ch.name}  •  $now" else ch.name

        holder.tv.setOnClickListener { onClick(ch) }
        holder.tv.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundColor(if (hasFocus) 0x33FFFFFF else 0x00000000)
        }
    }

    override fun getItemCount(): Int = items.size

    private var lastSubmittedIds: List<String?> = emptyList()
}
