package com.obrivio.tv.ui.fire

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Horizontal gap between the tiles of a row. The gap can change with the density, so a row reuses
 * one decoration and sets [spacingPx] instead of adding another.
 */
class MutableHorizontalItemDecoration(var spacingPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every tile but the first gets the gap on its left, so the row starts flush.
        val position = parent.getChildAdapterPosition(view)
        outRect.left = if (position > 0) spacingPx else 0
    }
}
