/*
 * Shows live categories as a list of tab rows, one TextView per category, and reports focus and
 * clicks through the two constructor callbacks. Selection is tracked by category id, so
 * setSelectedId repaints only the old and new rows. Sizing comes from an optional density config
 * that is applied on creation and again on every bind. Backgrounds are rebuilt on bind and on each
 * focus change, and a key listener keeps D-pad focus inside the list.
 */
package com.obrivio.tv.ui.fire

import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.XtreamCategory

internal class FireLiveTabsAdapter(
    private val onFocused: (XtreamCategory, Int) -> Unit,
    private val onSelected: (XtreamCategory, Int) -> Unit
) : ListAdapter<XtreamCategory, FireLiveTabsAdapter.TabVH>(DIFF) {

    private var density: FireDensityConfig? = null
    private var selectedId: String = ""

    class TabVH(val textView: TextView) : RecyclerView.ViewHolder(textView)

    init {
        setHasStableIds(true)
    }

    fun setDensity(config: FireDensityConfig) {
        density = config
        if (itemCount > 0) {
            // Rebinds every current row so that applyDensity runs with the new config.
            notifyItemRangeChanged(0, itemCount, PAYLOAD_DENSITY)
        }
    }

    fun setSelectedId(id: String) {
        // The old position must be found before selectedId changes, or the previously highlighted
        // row would never be repainted; a position of -1 (id not in the list) is skipped.
        val oldPos = currentList.indexOfFirst { it.id == selectedId }
        selectedId = id
        val newPos = currentList.indexOfFirst { it.id == selectedId }
        if (oldPos >= 0) notifyItemChanged(oldPos)
        if (newPos >= 0) notifyItemChanged(newPos)
    }

    fun selectedPosition(): Int {
        // Falls back to 0 when no row has the selected id, including when the list is empty.
        return currentList.indexOfFirst { it.id == selectedId }.takeIf { it >= 0 } ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabVH {
        val tv = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            applyDensity(this)
            isFocusable = true
            isFocusableInTouchMode = true
        }
        return TabVH(tv)
    }

    override fun onBindViewHolder(holder: TabVH, position: Int) {
        val item = getItem(position)
        holder.textView.text = item.name
        applyDensity(holder.textView)

        val isSelected = item.id == selectedId
        // Uses the focus state at bind time; the focus listener below handles later changes.
        holder.textView.background = buildCategoryRowBackground(
            focused = holder.textView.hasFocus(),
            selected = isSelected
        )
        holder.textView.setTextColor(
            if (isSelected) 0xFFFFFFFF.toInt() else 0xE6FFFFFF.toInt()
        )
        holder.textView.isFocusable = true
        holder.textView.isFocusableInTouchMode = true
        // Swallow D-pad up/down at the list edges so focus stays inside the tabs.
        holder.textView.setOnKeyListener { _, keyCode, event ->
            if (event.action != android.view.KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // bindingAdapterPosition is -1 when the holder is detached, and coercing it makes that
            // count as the first row.
            val pos = holder.bindingAdapterPosition.coerceAtLeast(0)
            when (keyCode) {
                // Returning true consumes the key: with 5 rows, DOWN at position 4 gives 4 >= 4
                // and is swallowed, while at position 3 it passes through.
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> pos >= (itemCount - 1).coerceAtLeast(0)
                android.view.KeyEvent.KEYCODE_DPAD_UP -> pos <= 0
                else -> false
            }
        }

        holder.textView.setOnClickListener {
            // The item is the one captured at bind time, but the position is read when the click
            // happens.
            onSelected(item, holder.bindingAdapterPosition.coerceAtLeast(0))
        }
        holder.textView.setOnFocusChangeListener { view, hasFocus ->
            view.background = buildCategoryRowBackground(hasFocus, item.id == selectedId)
            if (hasFocus) {
                onFocused(item, holder.bindingAdapterPosition.coerceAtLeast(0))
            }
        }
    }

    override fun getItemId(position: Int): Long {
        // Derived from the category id, which is the same identity that areItemsTheSame uses.
        return getItem(position).id.hashCode().toLong()
    }

    private fun applyDensity(tv: TextView) {
        val spec = density
        // With a config, height is at least 42 px, horizontal padding at least 8 and vertical
        // padding at most 8; without one they are 44, 10 and 6.
        tv.minHeight = spec?.actionButtonHeightPx?.coerceAtLeast(42) ?: 44
        val hPad = spec?.hSpacingPx?.coerceAtLeast(8) ?: 10
        val vPad = (spec?.vSpacingPx?.coerceAtMost(8) ?: 6)
        tv.setPadding(hPad, vPad, hPad, vPad)
        // rowTitleSp 18 gives 16 sp, and with no config the size is 14.
        tv.textSize = (spec?.rowTitleSp ?: 16f) - 2f
    }

    private fun buildCategoryRowBackground(focused: Boolean, selected: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 18f
            // Picks one of four fills, and the focused-and-selected case is checked first.
            setColor(
                when {
                    focused && selected -> 0x3AF5C542
                    focused -> 0x2AFFFFFF
                    selected -> 0x261A1A1A
                    else -> 0xCC101010.toInt()
                }
            )
            // In the stroke, focus wins over selection.
            setStroke(
                2,
                when {
                    focused -> 0xFFFFFFFF.toInt()
                    selected -> 0x88F5C542.toInt()
                    else -> 0x33111111
                }
            )
        }
    }

    companion object {
        private const val PAYLOAD_DENSITY = "density"
        private val DIFF = object : DiffUtil.ItemCallback<XtreamCategory>() {
            override fun areItemsTheSame(oldItem: XtreamCategory, newItem: XtreamCategory): Boolean =
                oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: XtreamCategory, newItem: XtreamCategory): Boolean =
                oldItem == newItem
        }
    }
}
