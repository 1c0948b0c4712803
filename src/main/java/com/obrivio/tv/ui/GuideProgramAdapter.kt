/*
 * Shows plain title strings as focusable rows. Each row's minimum height and text size are scaled
 * by the factors set in setLayoutConfig. Every bind applies the current scales and resets the row
 * to its unfocused look. Focus changes are passed to FocusMotion.applyScale with this adapter's
 * scale, alpha and duration values.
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

class GuideProgramAdapter : RecyclerView.Adapter<GuideProgramAdapter.VH>() {
    private var items: List<String> = emptyList()
    private var rowHeightScale: Float = 1f
    private var textScale: Float = 1f
    private val focusedScale = 1.025f
    private val normalScale = 1.0f
    private val animDurationMs = 110L
    private val interp = DecelerateInterpolator()

    fun submitList(list: List<String>) {
        val oldItems = items
        items = list
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldItems.size
            override fun getNewListSize(): Int = list.size
            override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
                // Rows are matched by the text itself, so two identical titles count as the same
                // item.
                return oldItems[oldPos] == list[newPos]
            }
            override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
                return oldItems[oldPos] == list[newPos]
            }
        }, false)
        result.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_guide_program, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Runs on every bind, so reused holders also pick up the current scales.
        holder.applyLayout(rowHeightScale, textScale)
        holder.title.text = items[position]
        holder.itemView.animate().cancel()
        holder.itemView.scaleX = normalScale
        holder.itemView.scaleY = normalScale
        // The unfocused look, which matches the normal values given to FocusMotion below.
        holder.itemView.alpha = 0.92f
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            FocusMotion.applyScale(
                v,
                hasFocus,
                focusedScale,
                normalScale,
                1f,
                0.92f,
                animDurationMs
            )
        }
    }

    override fun getItemCount(): Int = items.size

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.guideProgramTitle)
        fun applyLayout(rowHeightScale: Float, textScale: Float) {
            val dp = itemView.resources.displayMetrics.density
            val baseMinHeight = 28f * dp
            // The minimum height is 48 dp times the scale, with a floor of 28 dp. At density 2 and
            // scale 1 this is 96 px, and at scale 0.6 it is 57 px.
            val compactHeight = (rowHeightScale * 48f * dp).toInt().coerceAtLeast(baseMinHeight.toInt())
            itemView.minimumHeight = compactHeight
            // 14 sp times the scale, so a scale of 1.4 gives 19.6 sp.
            title.textSize = 14f * textScale
        }
    }

    fun setLayoutConfig(rowHeightScale: Float, textScale: Float) {
        // The raw arguments are compared with the stored values, which have already been clamped.
        if (this.rowHeightScale == rowHeightScale && this.textScale == textScale) {
            return
        }
        this.rowHeightScale = rowHeightScale.coerceIn(0.6f, 1.4f)
        this.textScale = textScale.coerceIn(0.6f, 1.4f)
        // Rebinds every row so applyLayout runs with the new values.
        notifyItemRangeChanged(0, itemCount)
    }
}
