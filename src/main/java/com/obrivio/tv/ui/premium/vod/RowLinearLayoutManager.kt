package com.obrivio.tv.ui.premium.vod

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager

/** Row manager that scrolls to a neighbor that isn't laid out yet instead of losing focus. */
internal class RowLinearLayoutManager(
    private val view: PremiumVodView,
    private val row: PremiumVodView.RowVH,
    context: Context,
) : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
    /**
     * Prefetches fewer cards when the heap is constrained.
     */
    init { setInitialPrefetchItemCount(if (view.heapConstrained) 2 else 4) }

    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        // DOWN from the Discover row goes to the pinned mood selector when it is showing;
        // otherwise normal focus search applies.
        if (direction == View.FOCUS_DOWN && row.isDiscoverRow && view.moodPinnedUnderDiscover) {
            // A selector that is detached or hidden is skipped, and normal search applies.
            view.moodSelectorView
                ?.takeIf { it.isAttachedToWindow && it.isShown }
                ?.let { return it }
        }
        if (direction != View.FOCUS_RIGHT && direction != View.FOCUS_LEFT) {
            return super.onInterceptFocusSearch(focused, direction)
        }
        val p = getPosition(focused)
        // The focused view is not an adapter item here.
        if (p == android.widget.ListView.INVALID_POSITION) return super.onInterceptFocusSearch(focused, direction)
        val target = if (direction == View.FOCUS_RIGHT) p + 1 else p - 1
        // At the left edge, default search lets focus leave the row.
        if (target < 0) return super.onInterceptFocusSearch(focused, direction)
        if (target >= itemCount) return focused // right edge: stay, don't jump
        // A neighbor that is not laid out yet is scrolled in while focus stays put. The next press
        // then finds it attached.
        return findViewByPosition(target) ?: run {
            scrollToPosition(target)
            focused
        }
    }
}
