/*
 * Shows a focusable, clickable list of categories for a TV remote and tracks one selected category
 * by its id. Each view holder sends clicks and Enter or center key-ups to onClick, and when it
 * gains focus it marks its category selected and calls onFocus. A selection change re-binds only
 * the old and new rows with a payload, so only the selected state is refreshed and the title is
 * left alone.
 */
package com.obrivio.tv.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.data.XtreamCategory

internal class VodCategoryAdapter(
    private val onClick: (XtreamCategory) -> Unit,
    private val onFocus: (XtreamCategory) -> Unit,
) : ListAdapter<XtreamCategory, VodCategoryAdapter.VH>(DIFF) {

    companion object {
        private const val PAYLOAD_SELECTION = "payload_selection"

        private val DIFF = object : DiffUtil.ItemCallback<XtreamCategory>() {
            override fun areItemsTheSame(a: XtreamCategory, b: XtreamCategory) = a.id == b.id
            override fun areContentsTheSame(a: XtreamCategory, b: XtreamCategory) = a == b
        }
    }

    init { setHasStableIds(true) }

    /**
     * The stable id is the hash of the category id, or of the name when the id is blank, so two
     * blank-id categories with equal names get the same id.
     */
    override fun getItemId(position: Int): Long = getItem(position).id.ifBlank { getItem(position).name }.hashCode().toLong()

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val root: View = v.findViewById(R.id.catRoot)
        private val title: TextView = v.findViewById(R.id.catTitle)
        private var bound: XtreamCategory? = null

        init {
            root.isFocusable = true
            root.isFocusableInTouchMode = true
            root.isClickable = true
            root.setOnClickListener { bound?.let(onClick) }
            // Losing focus does not clear the selection; it only refreshes this row's visuals, so
            // the last focused category stays selected.
            root.setOnFocusChangeListener { _, hasFocus ->
                val cat = bound ?: return@setOnFocusChangeListener
                if (hasFocus) {
                    setSelectedId(cat.id)
                    onFocus(cat)
                }
                applySelectionVisuals()
            }
            // 160 = KEYCODE_NUMPAD_ENTER
            root.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP &&
                    (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == 160)
                ) {
                    // Only the key-up is consumed; key-down events fall through and return false.
                    bound?.let(onClick)
                    true
                } else false
            }
        }

        fun bind(cat: XtreamCategory) {
            bound = cat
            title.text = cat.name
            applySelectionVisuals()
        }

        fun applySelectionVisuals() {
            val cat = bound ?: return
            root.isSelected = (cat.id == selectedId)
        }
    }

    private var selectedId: String? = null

    /**
     * Both positions are found before notifying; an id missing from the current list still updates
     * selectedId but refreshes no row, and null clears the selection.
     */
    fun setSelectedId(id: String?) {
        if (id == selectedId) return
        val oldPos = selectedId?.let { findPosById(it) } ?: -1
        selectedId = id
        val newPos = id?.let { findPosById(it) } ?: -1
        if (oldPos != -1) notifyItemChanged(oldPos, PAYLOAD_SELECTION)
        if (newPos != -1) notifyItemChanged(newPos, PAYLOAD_SELECTION)
    }

    private fun findPosById(id: String): Int {
        val list = currentList
        for (i in list.indices) if (list[i].id == id) return i
        return -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_vod_category, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // A selection payload skips bind and only toggles isSelected; any other payload falls back
        // to the full bind.
        if (payloads.contains(PAYLOAD_SELECTION)) {
            holder.applySelectionVisuals()
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }
}
