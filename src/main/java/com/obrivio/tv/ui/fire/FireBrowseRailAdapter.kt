/*
 * Shows a vertical rail of browse categories, one focusable TextView per category, and marks one
 * category as selected. submit replaces the list and records the selected id, and a DiffUtil pass
 * rebinds only rows whose data or selected status changed. Each bind sets the row's label and
 * colours through applyState, then installs focus and click listeners. Those listeners report the
 * row's category to the two callbacks from the constructor. A row's colours are also redrawn
 * whenever its focus changes.
 */
package com.obrivio.tv.ui.fire

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/** Adapter for the browse-mode category rail. Single-select highlight + OK handler. */
class FireBrowseRailAdapter(
    private val onCategoryFocused: (FireBrowseCategory) -> Unit,
    private val onCategoryClicked: (FireBrowseCategory) -> Unit
) : RecyclerView.Adapter<FireBrowseRailAdapter.BrowseCategoryVH>() {
    /**
     * Holds the list from the last submit call; it is changed only there.
     */
    private val items = mutableListOf<FireBrowseCategory>()
    /** Id of the currently selected (highlighted) category. */
    private var activeId: String = "__all__"

    init {
        // Stable ids come from getItemId, which hashes each category id.
        setHasStableIds(true)
    }

    fun submit(newItems: List<FireBrowseCategory>, selectedCategoryId: String) {
        val oldActiveId = activeId
        activeId = selectedCategoryId
        // Copied before clearing so the diff callback still sees the old rows after items is
        // refilled.
        val oldSnapshot = items.toList()
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldSnapshot.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                oldSnapshot[oldItemPosition].id == newItems[newItemPosition].id
            // A row also counts as changed when its selected status flips. If the selection moves
            // from A to B, A goes from true to false and B from false to true, so both rows are
            // rebound and redrawn even when their data is equal.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                oldSnapshot[oldItemPosition] == newItems[newItemPosition] &&
                    (oldSnapshot[oldItemPosition].id == oldActiveId) ==
                    (newItems[newItemPosition].id == selectedCategoryId)
        }, true)
        items.clear()
        items.addAll(newItems)
        // Called after items is refilled, so any rebinding reads the new list.
        diff.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrowseCategoryVH {
        // Converts dp sizes to pixels; at density 2, the 44dp minimum height becomes 88px.
        val dp = parent.resources.displayMetrics.density
        val view = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = (4f * dp).toInt()
            }
            minHeight = (44f * dp).toInt()
            gravity = Gravity.CENTER_VERTICAL
            setPadding((12f * dp).toInt(), (8f * dp).toInt(), (8f * dp).toInt(), (8f * dp).toInt())
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 13f
            isFocusable = true
            isFocusableInTouchMode = true
        }
        return BrowseCategoryVH(view)
    }

    override fun onBindViewHolder(holder: BrowseCategoryVH, position: Int) {
        val item = items[position]
        val isActive = item.id == activeId
        // The selected category gets a leading marker so it stands out in the rail.
        holder.text.text = if (isActive) "▶  ${item.title}" else "  ${item.title}"
        // Uses the view's current focus, because a recycled row may already hold focus when it is
        // rebound.
        applyState(holder, isActive, holder.text.isFocused)
        // Captures this bind's item and selected flag; setting it again on each bind replaces the
        // listener from the row's previous item.
        val focusListener = View.OnFocusChangeListener { _, hasFocus ->
            applyState(holder, isActive, hasFocus)
            if (hasFocus) onCategoryFocused(item)
        }
        holder.text.onFocusChangeListener = focusListener
        holder.text.setOnClickListener { onCategoryClicked(item) }
    }

    private fun applyState(vh: BrowseCategoryVH, isActive: Boolean, isFocused: Boolean) {
        val dp = vh.text.resources.displayMetrics.density
        val radius = 8f * dp
        // Visual states:
        //   active + focused   → strong gold fill + dark text
        //   inactive + focused → translucent white fill + dark text
        //   active (no focus)  → faint gold fill + gold text
        //   inactive           → transparent fill + muted white text
        val fillArgb = when {
            isFocused && isActive -> 0xBBFFD54A.toInt()
            isFocused -> 0x55FFFFFF
            isActive -> 0x33FFD54A
            else -> 0x00000000
        }
        val textArgb = when {
            isFocused -> 0xFF111111.toInt()
            isActive -> 0xFFFFD54A.toInt()
            else -> 0xCCFFFFFF.toInt()
        }
        // A new drawable is built on every state change, so rows never share one background.
        vh.text.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(fillArgb)
        }
        vh.text.setTextColor(textArgb)
        // Rows that are neither focused nor selected are dimmed on top of their translucent text
        // colour.
        vh.text.alpha = if (isFocused || isActive) 1f else 0.8f
    }

    override fun getItemCount(): Int = items.size
    /**
     * A position outside the list yields -1, RecyclerView's no-id value.
     */
    override fun getItemId(position: Int): Long = items.getOrNull(position)?.id?.hashCode()?.toLong() ?: -1L

    class BrowseCategoryVH(val text: TextView) : RecyclerView.ViewHolder(text)
}
