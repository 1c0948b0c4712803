/*
 * Adds equal gaps between the cells of a GridLayoutManager grid, and with includeEdge also around
 * its outer border, by splitting spacingPx between the two sides of each cell.
 */
package com.obrivio.tv.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Simple uniform spacing for GridLayoutManager.
 */
class TvGridSpacingDecoration(
    private val spacingPx: Int,
    private val includeEdge: Boolean = true
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: android.view.View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val lm = parent.layoutManager as? GridLayoutManager ?: return
        val span = lm.spanCount.coerceAtLeast(1)
        val pos = parent.getChildAdapterPosition(view)
        if (pos == RecyclerView.NO_POSITION) return

        // The column is pos % span, so every item is treated as one span wide.
        val column = pos % span

        if (includeEdge) {
            // spacing on all sides
            outRect.left = spacingPx - column * spacingPx / span
            outRect.right = (column + 1) * spacingPx / span
            // top only for first row
            if (pos < span) outRect.top = spacingPx
            outRect.bottom = spacingPx
        } else {
            // only between cells
            outRect.left = column * spacingPx / span
            outRect.right = spacingPx - (column + 1) * spacingPx / span
            if (pos >= span) outRect.top = spacingPx
        }
    }
}
