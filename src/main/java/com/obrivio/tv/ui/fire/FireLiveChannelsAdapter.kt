/*
 * Turns a list of live channels into focusable text rows for a remote-driven list, with favorites
 * shown behind a star prefix. Diffing matches rows by channel id and compares them by full
 * equality, and stable ids come from the id's hash. Calling setDensity rebinds every row so the
 * sizes in applyDensity take effect. Focus, click, long-press and key events on each row go to the
 * constructor callbacks, together with the row's adapter position clamped to at least zero.
 */
package com.obrivio.tv.ui.fire

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.XtreamChannel

internal class FireLiveChannelsAdapter(
    private val isFavorite: (XtreamChannel) -> Boolean,
    private val onFocused: (XtreamChannel, Int) -> Unit,
    private val onClicked: (XtreamChannel, Int) -> Unit,
    private val onFavoriteToggle: (XtreamChannel, Int) -> Unit,
    private val onLeftBoundary: () -> Unit,
) : ListAdapter<XtreamChannel, FireLiveChannelsAdapter.ChannelVH>(DIFF) {
    /**
     * Null until setDensity is called, so applyDensity falls back to fixed defaults.
     */
    private var density: FireDensityConfig? = null

    init {
        setHasStableIds(true)
    }

    fun setDensity(config: FireDensityConfig) {
        density = config
        // Only the plain bind is overridden, so the "density" payload still causes a full rebind
        // of each row, which runs applyDensity again.
        if (itemCount > 0) notifyItemRangeChanged(0, itemCount, "density")
    }

    class ChannelVH(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelVH {
        val tv = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
            )
            applyDensity(this)
            isFocusable = true
            isFocusableInTouchMode = true
            setTextColor(Color.WHITE)
        }
        return ChannelVH(tv)
    }

    override fun onBindViewHolder(holder: ChannelVH, position: Int) {
        val c = getItem(position)
        val prefix = if (isFavorite(c)) "★ " else ""
        holder.textView.text = "$prefix${c.name}"
        applyDensity(holder.textView)

        holder.textView.setOnFocusChangeListener { v, hasFocus ->
            // Swap the row background to match the focus state
            v.background = buildChannelRowBackground(hasFocus)
            if (hasFocus) {
                // bindingAdapterPosition is NO_POSITION (-1) while the holder is detached, and
                // clamping turns that into 0.
                onFocused(c, holder.bindingAdapterPosition.coerceAtLeast(0))
            }
        }
        // Apply initial background so non-focused rows aren't transparent
        holder.textView.background = buildChannelRowBackground(holder.textView.hasFocus())
        holder.textView.setOnClickListener { onClicked(c, holder.bindingAdapterPosition.coerceAtLeast(0)) }
        holder.textView.setOnLongClickListener {
            onFavoriteToggle(c, holder.bindingAdapterPosition.coerceAtLeast(0))
            true
        }
        // DPAD handling for Fire TV remotes.
        holder.textView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val pos = holder.bindingAdapterPosition.coerceAtLeast(0)
            // LEFT is always consumed and reported through onLeftBoundary. UP is consumed only on
            // the first row and DOWN only on the last, so focus cannot leave the list vertically.
            // For example, with 5 rows, DOWN at position 4 returns true.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (pos >= 0) {
                        onLeftBoundary()
                    }
                    true
                }
                // Consume RIGHT on channel rows.
                KeyEvent.KEYCODE_DPAD_RIGHT -> true
                KeyEvent.KEYCODE_STAR,
                KeyEvent.KEYCODE_MENU -> {
                    onFavoriteToggle(c, pos)
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> pos <= 0
                KeyEvent.KEYCODE_DPAD_DOWN -> pos >= (itemCount - 1).coerceAtLeast(0)
                else -> false
            }
        }
    }

    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    private fun applyDensity(tv: TextView) {
        val d = density
        // For example, an actionButtonHeightPx of 30 becomes a minHeight of 44, and a vSpacingPx
        // of 20 is capped to 12. With no config, rows are 56 high with 14 by 12 padding and 16sp
        // text.
        tv.minHeight = d?.actionButtonHeightPx?.coerceAtLeast(44) ?: 56
        val hPad = d?.hSpacingPx?.coerceAtLeast(10) ?: 14
        val vPad = d?.vSpacingPx?.coerceAtMost(12) ?: 12
        tv.setPadding(hPad, vPad, hPad, vPad)
        tv.textSize = d?.rowTitleSp ?: 16f
    }

    /**
     * A new drawable is built on every bind and focus change, and focused rows get a 2px stroke
     * instead of 1px.
     */
    private fun buildChannelRowBackground(focused: Boolean): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = 20f
        setColor(if (focused) 0x2EFFFFFF else 0xD9111111.toInt())
        setStroke(if (focused) 2 else 1, if (focused) 0xFFFFFFFF.toInt() else 0x33111111)
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<XtreamChannel>() {
            // Contents compare by equality, so a change to any field of a channel rebinds its row.
            override fun areItemsTheSame(oldItem: XtreamChannel, newItem: XtreamChannel): Boolean =
                oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: XtreamChannel, newItem: XtreamChannel): Boolean =
                oldItem == newItem
        }
    }
}
