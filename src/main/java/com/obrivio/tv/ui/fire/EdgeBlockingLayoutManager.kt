package com.obrivio.tv.ui.fire

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Blocks focus from escaping past the first/last item in a vertical
 * RecyclerView. At an edge it returns the currently-focused view instead of
 * searching further, so focus stays where it is.
 */
class EdgeBlockingLayoutManager(context: Context) : LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {

    /**
     * At the first or last position, returning the focused view keeps focus in place. Left and
     * right searches fall through to the default.
     */
    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        val total = itemCount
        // With no items, nothing counts as an edge, so the default search applies.
        if (total <= 0) return super.onInterceptFocusSearch(focused, direction)

        // A focused view outside any item view has no position, so the default search applies.
        val host = findContainingItemView(focused) ?: return super.onInterceptFocusSearch(focused, direction)
        val pos = getPosition(host)

        val atEdge = when (direction) {
            View.FOCUS_UP -> pos <= 0
            View.FOCUS_DOWN -> pos >= total - 1
            else -> false
        }
        return if (atEdge) focused else super.onInterceptFocusSearch(focused, direction)
    }
}
