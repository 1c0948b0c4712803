/*
 * Reserved category ids, plus a helper that scrolls to a valid position and focuses its view one
 * layout pass later.
 */
package com.obrivio.tv.ui

import androidx.recyclerview.widget.RecyclerView

object VodLibraryUi {
    const val CAT_FAVORITES_ID = "__favorites__"
    const val CAT_CONTINUE_ID = "__continue__"

    fun RecyclerView.focusSelectedItemOrFirst(selectedPos: Int?) {
        post {
            val count = adapter?.itemCount ?: 0
            if (count <= 0) return@post
            // A null or out-of-range position falls back to 0, e.g. 7 with 5 items.
            val pos = if (selectedPos != null && (0 until count).contains(selectedPos)) selectedPos else 0
            scrollToPosition(pos)
            post {
                findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
            }
        }
    }
}
