/*
 * A RecyclerView adapter that shows a list of channels, marks one channel id as selected and
 * scales row height and text on request. submitChannels replaces the list, with plain range
 * inserts when the old list was empty or with a DiffUtil diff otherwise, and then refreshes the
 * old and new selected rows. onBindViewHolder sizes the row, asks the constructor lambdas for lock
 * state and meta text, and wires click, long-click and focus listeners that report the channel
 * with its current position. selectedId is shared by binding, clicks and setSelectedId, while
 * setLayoutConfig rebinds every row when the scales change.
 */
package com.obrivio.tv.ui

import android.view.LayoutInflater
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.data.XtreamChannel

class ChannelAdapter(
    private val onSearchClick: () -> Unit,
    private val onClick: (XtreamChannel, Int) -> Unit,
    private val onFocus: (XtreamChannel) -> Unit,
    private val onLongClick: (XtreamChannel, Int) -> Unit,
    private val isLocked: (XtreamChannel) -> Boolean,
    private val metaProvider: (XtreamChannel) -> String
) : RecyclerView.Adapter<ChannelAdapter.ChannelVH>() {

    private val items = mutableListOf<XtreamChannel>()
    /**
     * Id of the row drawn as activated; it may match no item, and binding then marks nothing.
     */
    private var selectedId: String? = null
    private var rowHeightScale: Float = 1f
    private var textScale: Float = 1f
    private var compactMode: Boolean = false

    init {
        // Ids come from getItemId, which hashes each channel id, so rows keep their identity
        // across list changes.
        setHasStableIds(true)
    }

    fun submitChannels(list: List<XtreamChannel>, showSearchRow: Boolean) {
        // Snapshot taken because items is overwritten below, and the old selected position is
        // still looked up in the old order afterwards.
        val oldList = items.toList()
        val oldSelection = selectedId
        if (oldList.isEmpty()) {
            val oldCount = items.size
            items.clear()
            items.addAll(list)
            // If the selected channel is gone, selection falls back to the first channel, or to
            // null when the new list is empty.
            if (selectedId != null && items.none { it.id == selectedId }) {
                selectedId = items.firstOrNull()?.id
            }
            if (oldCount > 0) notifyItemRangeRemoved(0, oldCount)
            if (items.isNotEmpty()) {
                notifyItemRangeInserted(0, items.size)
            }
            return
        }

        // Passing true asks DiffUtil to also detect moves, so reordered channels animate as moves
        // rather than as a remove plus an insert.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldList.size
            override fun getNewListSize(): Int = list.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldList[oldItemPosition].id == list[newItemPosition].id
            }

            // Selection and meta text are not compared here, so those changes are refreshed by the
            // explicit notifications below and by notifyChannelMetaChanged.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = oldList[oldItemPosition]
                val newItem = list[newItemPosition]
                return oldItem.id == newItem.id &&
                        oldItem.name == newItem.name &&
                        oldItem.streamIcon == newItem.streamIcon &&
                        oldItem.streamId == newItem.streamId &&
                        oldItem.categoryId == newItem.categoryId
            }
        }, true)

        // Items are replaced before dispatching so that rebinds triggered by the updates read the
        // new list.
        items.clear()
        items.addAll(list)
        if (selectedId != null && items.none { it.id == selectedId }) {
            selectedId = items.firstOrNull()?.id
        }
        diff.dispatchUpdatesTo(this)

        // Example: the selected channel sat at old index 3 and was removed, so selection moves to
        // the new index 0, and rows 3 and 0 are both notified.
        val oldSelectedPos = oldSelection?.let { id ->
            oldList.indexOfFirst { it.id == id }.takeIf { it >= 0 }
        }
        val newSelectedPos = selectedId?.let { id ->
            items.indexOfFirst { it.id == id }.takeIf { it >= 0 }
        }
        if (oldSelectedPos != null) notifyItemChanged(oldSelectedPos)
        if (newSelectedPos != null && newSelectedPos != oldSelectedPos) notifyItemChanged(newSelectedPos)
    }

    fun setSelectedId(selectedId: String?) {
        // A null argument is ignored, so selection cannot be cleared through this method.
        if (selectedId == null) return
        val old = this.selectedId
        if (old == selectedId) return
        this.selectedId = selectedId
        if (old != null) {
            val oldIndex = items.indexOfFirst { it.id == old }
            if (oldIndex >= 0) notifyItemChanged(oldIndex)
        }
        val newIndex = items.indexOfFirst { it.id == selectedId }
        if (newIndex >= 0) notifyItemChanged(newIndex)
    }

    /**
     * Returns the live backing list, so a later submitChannels changes what callers already hold.
     */
    fun getItems(): List<XtreamChannel> = items

    fun notifyChannelMetaChanged(channelId: String) {
        if (channelId.isBlank()) return
        val idx = items.indexOfFirst { it.id == channelId }
        if (idx >= 0) {
            notifyItemChanged(idx)
        }
    }

    /**
     * Channel rows map one-to-one to adapter positions; anything out of range gives -1.
     */
    fun channelIndexForAdapterPosition(adapterPos: Int): Int {
        return if (adapterPos in items.indices) adapterPos else -1
    }

    override fun getItemId(position: Int): Long {
        // Falls back to the position when it is out of range or the channel has no id.
        val item = items.getOrNull(position) ?: return position.toLong()
        return item.id?.hashCode()?.toLong() ?: position.toLong()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_channel, parent, false)
        // Rows take focus so that key navigation can move between them and fire the focus
        // listener.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        return ChannelVH(view)
    }

    override fun onBindViewHolder(holder: ChannelVH, position: Int) {
        val channel = items.getOrNull(position) ?: return
        holder.applyLayout(rowHeightScale, textScale, compactMode)
        val locked = isLocked(channel)
        val meta = metaProvider(channel)
        val isSelected = channel.id == selectedId

        holder.bind(channel, isSelected, locked, meta)
        holder.itemView.setOnClickListener {
            // The position is read when the event fires rather than captured at bind time, because
            // rows can move after binding; NO_POSITION means the row is being removed.
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // Selection is updated before the caller is told, so the clicked row redraws as
            // activated.
            setSelectedId(channel.id)
            onClick(channel, pos)
        }
        holder.itemView.setOnLongClickListener {
            val pos = holder.bindingAdapterPosition
            // Returns true even for a detached row, so the long press is consumed and no click
            // follows.
            if (pos == RecyclerView.NO_POSITION) return@setOnLongClickListener true
            onLongClick(channel, pos)
            true
        }
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            holder.setFocused(hasFocus, isSelected)
            if (hasFocus) {
                holder.itemView.playSoundEffect(SoundEffectConstants.CLICK)
                onFocus(channel)
            }
        }
        // Syncs the pointer for a view that already holds focus when it is rebound.
        holder.setFocused(holder.itemView.isFocused, isSelected)
    }

    fun setLayoutConfig(rowHeightScale: Float, textScale: Float, compactMode: Boolean) {
        if (this.rowHeightScale == rowHeightScale && this.textScale == textScale && this.compactMode == compactMode) {
            return
        }
        // Values are clamped to 0.6–1.4; for example, 2f is stored as 1.4f.
        this.rowHeightScale = rowHeightScale.coerceIn(0.6f, 1.4f)
        this.textScale = textScale.coerceIn(0.6f, 1.4f)
        this.compactMode = compactMode
        if (items.isNotEmpty()) {
            // The "layout" payload still goes through the full onBindViewHolder, which reapplies
            // layout and rebinds the content.
            notifyItemRangeChanged(0, items.size, "layout")
        }
    }

    // For channel rows, adapter position == list index.
    fun adapterPositionForChannelIndex(channelIndex: Int): Int {
        return channelIndex
    }

    class ChannelVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Lookups are nullable, so a layout without one of these ids simply skips that part.
         */
        private val pointer: TextView? = itemView.findViewById(R.id.channelPointer)
        private val title: TextView? = itemView.findViewById(R.id.channelTitle)
        private val meta: TextView? = itemView.findViewById(R.id.channelMeta)

        fun bind(channel: XtreamChannel, selectedPlaying: Boolean, locked: Boolean, metaText: String) {
            title?.text = channel.name
            meta?.let { meta ->
                meta.text = metaText
                meta.visibility = if (metaText.isBlank()) View.GONE else View.VISIBLE
            }
            // Locked channels stay visible but are dimmed.
            itemView.alpha = if (locked) 0.72f else 1f
            itemView.isActivated = selectedPlaying
        }

        fun setFocused(hasFocus: Boolean, selectedPlaying: Boolean) {
            // INVISIBLE rather than GONE keeps the pointer's space, so titles do not shift as
            // focus moves.
            pointer?.visibility = if (hasFocus || selectedPlaying) View.VISIBLE else View.INVISIBLE
            itemView.isActivated = selectedPlaying
        }

        fun applyLayout(rowHeightScale: Float, textScale: Float, compactMode: Boolean) {
            val density = itemView.resources.displayMetrics.density
            val baseHeightDp = if (compactMode) 44f else 52f
            // Example at density 2: normal mode with scale 1 gives 52 × 1 × 2 = 104 px; compact
            // mode with scale 0.6 gives 52 px, which is raised to the 68 px floor.
            val heightPx = (baseHeightDp * rowHeightScale * density).toInt().coerceAtLeast((34f * density).toInt())
            itemView.minimumHeight = heightPx
            // Height is set to wrap content so that minimumHeight acts as a floor and taller
            // content can still grow the row.
            itemView.layoutParams = itemView.layoutParams?.also { it.height = ViewGroup.LayoutParams.WRAP_CONTENT }
            // The TextView textSize setter takes sp, so the text follows the user's font scale as
            // well as textScale.
            title?.textSize = (if (compactMode) 14f else 15f) * textScale
            meta?.textSize = (if (compactMode) 11f else 12f) * textScale
            pointer?.textSize = 14f * textScale
        }
    }
}
