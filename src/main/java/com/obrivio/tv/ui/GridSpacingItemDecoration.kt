/*
 * Gives grid cells spacing that splits evenly between columns, and gives zero offsets under other
 * layout managers or for views without an adapter position.
 */
package com.obrivio.tv.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.ranges.coerceAtLeast

class GridSpacingItemDecoration(
    private val spacingPx: Int,
    private val includeEdge: Boolean = true,
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        val lm = parent.layoutManager as? GridLayoutManager ?: run {
            outRect.set(0, 0, 0, 0)
            return
        }
        val spanCount = lm.spanCount.coerceAtLeast(1)
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0)
            return
        }
        // Column comes from position alone, so this assumes each item takes one span.
        val column = position % spanCount
        if (includeEdge) {
            // With spacing 12 and 3 columns: column 0 gets left 12, right 4; column 1 gets 8 and
            // 8; column 2 gets 4 and 12, so each cell loses 16 and the outer edges get the full
            // 12.
            outRect.left = spacingPx - column * spacingPx / spanCount
            outRect.right = (column + 1) * spacingPx / spanCount
            if (position < spanCount) outRect.top = spacingPx
            outRect.bottom = spacingPx
        } else {
            // With spacing 12 and 3 columns: left/right are 0/8, 4/4 and 8/0, so the outer edges
            // stay flush, and only rows after the first get top spacing.
            outRect.left = column * spacingPx / spanCount
            outRect.right = spacingPx - (column + 1) * spacingPx / spanCount
            if (position >= spanCount) outRect.top = spacingPx
        }
    }
}
