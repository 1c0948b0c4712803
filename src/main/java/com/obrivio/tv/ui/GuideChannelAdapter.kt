/*
 * Shows channels as focusable rows and tracks two separate highlights: the selected position,
 * which follows focus and clicks, and an activated channel, which is found by id. When a row gains
 * focus it becomes selected and onFocusChannel is called. A click selects the row and calls
 * onSelectChannel. Rows that are focused or selected are drawn enlarged and fully opaque, the rest
 * at normal size and 0.9 alpha, and focus changes animate between these looks over 120 ms.
 */
package com.obrivio.tv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R

class GuideChannelAdapter(
    private val onFocusChannel: (index: Int, channel: CurrentChannels.Channel) -> Unit,
    private val onSelectChannel: (index: Int, channel: CurrentChannels.Channel) -> Unit
) : RecyclerView.Adapter<GuideChannelAdapter.VH>() {
    private var items: List<CurrentChannels.Channel> = emptyList()
    private var activatedChannelId: String? = null
    private val focusedScale = 1.045f
    private val normalScale = 1.0f
    private val animDurationMs = 120L
    private val interp = DecelerateInterpolator()

    private var selectedIndex: Int = 0

    fun submitList(list: List<CurrentChannels.Channel>) {
        val oldItems = items
        items = list
        // Pulls the selection back inside the new list. With row 7 selected and 5 new items it
        // becomes 4, and an empty list gives 0.
        if (selectedIndex > items.lastIndex) selectedIndex = items.lastIndex.coerceAtLeast(0)
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldItems.size
            override fun getNewListSize(): Int = list.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition].id == list[newItemPosition].id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition] == list[newItemPosition]
            }
        }, false)
        result.dispatchUpdatesTo(this)
    }

    fun setSelectedIndex(index: Int) {
        // Clamps the index to the list, so an empty list gives 0.
        val safeIndex = index.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        if (safeIndex == selectedIndex) return
        val previous = selectedIndex
        selectedIndex = safeIndex
        // Only rows that exist are redrawn. With an empty list, index 0 is not a valid position.
        if (previous in items.indices) {
            notifyItemChanged(previous)
        }
        if (selectedIndex in items.indices) {
            notifyItemChanged(selectedIndex)
        }
    }

    fun getSelectedIndex(): Int = selectedIndex

    fun setActivatedChannel(channelId: String?) {
        // Trims the id and treats a blank one as null, so " 42 " matches id "42", and both "" and
        // null clear the activation.
        val normalized = channelId?.trim()?.ifBlank { null }
        if (normalized == activatedChannelId) return
        val previousId = activatedChannelId
        activatedChannelId = normalized
        var invalidated = false
        var previousIndex: Int? = null
        if (previousId != null) {
            // indexOfFirst returns -1 when the channel is not in the list, and takeIf turns that
            // into null.
            previousIndex = items.indexOfFirst { it.id == previousId }.takeIf { it >= 0 }
        }
        var newIndex: Int? = null
        if (normalized != null) {
            newIndex = items.indexOfFirst { it.id == normalized }.takeIf { it >= 0 }
        }
        previousIndex?.let {
            notifyItemChanged(it)
            invalidated = true
        }
        newIndex?.let {
            notifyItemChanged(it)
            invalidated = true
        }
        // Neither row is in the current list, so refresh everything.
        if (!invalidated) {
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_guide_channel, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = items[position]
        holder.name.text = ch.name
        // Stops any animation still running on a reused view, so it cannot overwrite the values
        // set just below.
        holder.itemView.animate().cancel()
        val isSelected = position == selectedIndex
        holder.itemView.isSelected = isSelected
        // The match is by id rather than position, so the activated row stays correct after the
        // list is reordered.
        holder.itemView.isActivated = activatedChannelId != null && ch.id == activatedChannelId
        // Binding applies the final look at once, without animation. The focus listener animates
        // only later changes.
        val emphasize = holder.itemView.hasFocus() || isSelected
        holder.itemView.alpha = if (emphasize) 1f else 0.9f
        holder.itemView.scaleX = if (emphasize) focusedScale else normalScale
        holder.itemView.scaleY = if (emphasize) focusedScale else normalScale
        // The listeners read the holder's current adapter position when they fire.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    // Focus drives the selection, and setSelectedIndex redraws both the old and
                    // the new row.
                    setSelectedIndex(pos)
                    onFocusChannel(pos, items[pos])
                }
            }
            v.animate().cancel()
            v.animate()
                .scaleX(if (hasFocus) focusedScale else normalScale)
                .scaleY(if (hasFocus) focusedScale else normalScale)
                .alpha(if (hasFocus || v.isSelected) 1f else 0.9f)
                .setDuration(animDurationMs)
                .setInterpolator(interp)
                .start()
        }
        holder.itemView.setOnClickListener {
            val pos = holder.adapterPosition
            // A holder whose position is being updated reports NO_POSITION, and the click is
            // ignored then.
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            setSelectedIndex(pos)
            onSelectChannel(pos, items[pos])
        }
    }

    override fun getItemCount(): Int = items.size

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.guideChannelName)
    }
}
