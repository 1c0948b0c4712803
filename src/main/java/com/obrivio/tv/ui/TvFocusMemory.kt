/*
 * Stores one focus snapshot per dataset and list pair and later puts D-pad focus back on the same
 * RecyclerView item. capture walks up from the focused view to the RecyclerView's direct child and
 * records its adapter position, plus its item id when the adapter reports one. restore picks a
 * target position from that snapshot and focuses the row if it is bound. Otherwise it scrolls to
 * the row and retries once on the next layout change, then once more via post. All state lives in
 * one in-memory map, so snapshots last only as long as this instance.
 */
package com.obrivio.tv.ui

import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Remembers focus positions per (datasetKey + listKey). Uses stable IDs where available.
 */
class TvFocusMemory {
    data class FocusSnapshot(
        val datasetKey: String,
        val listKey: String,
        val stableId: Long?,
        val position: Int?,
        val timeMs: Long = SystemClock.elapsedRealtime()
    )

    /**
     * Keyed by key(). A later capture for the same pair replaces the earlier snapshot.
     */
    private val map = HashMap<String, FocusSnapshot>()

    private fun key(datasetKey: String, listKey: String): String = "${datasetKey}|${listKey}"

    fun clear(datasetKey: String? = null, listKey: String? = null) {
        if (datasetKey == null && listKey == null) {
            map.clear()
            return
        }
        val it = map.entries.iterator()
        while (it.hasNext()) {
            val k = it.next().key
            // Each stored key is split back at the separator, and a null filter argument matches
            // any value, so clear("movies") removes both "movies|row1" and "movies|row2".
            val (d, l) = k.split("|").let { p -> p.getOrNull(0) to p.getOrNull(1) }
            if ((datasetKey == null || d == datasetKey) && (listKey == null || l == listKey)) {
                it.remove()
            }
        }
    }

    fun capture(
        datasetKey: String,
        listKey: String,
        rv: RecyclerView
    ) {
        // Returns without touching the map when nothing inside rv has focus or the position is
        // unknown, so the previous snapshot survives.
        val focused = rv.findFocus() ?: return
        val child = findDirectChild(rv, focused) ?: return
        val pos = rv.getChildAdapterPosition(child).takeIf { it != RecyclerView.NO_POSITION } ?: return
        // Exceptions from getItemId are swallowed and NO_ID becomes null, which leaves restore to
        // fall back on the saved position.
        val stableId = try {
            rv.adapter?.getItemId(pos)?.takeIf { it != RecyclerView.NO_ID }
        } catch (_: Throwable) {
            null
        }
        map[key(datasetKey, listKey)] = FocusSnapshot(
            datasetKey = datasetKey,
            listKey = listKey,
            stableId = stableId,
            position = pos
        )
    }

    /**
     * Attempts to restore focus for this list.
     * If the row isn't currently attached, we bind a scroll to position and try focus again on next layout.
     */
    fun restore(
        datasetKey: String,
        listKey: String,
        rv: RecyclerView,
        resolvePositionForStableId: ((Long) -> Int)? = null,
        smoothScroll: Boolean = false
    ): Boolean {
        val snap = map[key(datasetKey, listKey)] ?: return false
        val adapter = rv.adapter ?: return false

        // A resolved stable id wins, and a negative result falls back to the saved position. The
        // clamp keeps the index in range: a saved position of 12 in a 5-item list becomes 4, and
        // an empty adapter gives 0.
        val targetPos = when {
            snap.stableId != null && resolvePositionForStableId != null -> {
                val p = resolvePositionForStableId(snap.stableId)
                if (p == RecyclerView.NO_POSITION || p < 0) {
                    snap.position ?: 0
                } else p
            }
            snap.position != null -> snap.position
            else -> 0
        }.coerceIn(0, (adapter.itemCount - 1).coerceAtLeast(0))

        // Try immediate focus
        val vh = rv.findViewHolderForAdapterPosition(targetPos)
        if (vh != null) {
            vh.itemView.requestFocus()
            return true
        }

        // Scroll and try again after layout / post
        if (smoothScroll) {
            rv.smoothScrollToPosition(targetPos)
        } else {
            rv.scrollToPosition(targetPos)
        }

        val listener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // Removed first so the retry runs only once.
                rv.removeOnLayoutChangeListener(this)
                val h = rv.findViewHolderForAdapterPosition(targetPos)
                if (h != null) {
                    h.itemView.requestFocus()
                } else {
                    // final safety: request focus via post
                    rv.post {
                        rv.findViewHolderForAdapterPosition(targetPos)?.itemView?.requestFocus()
                    }
                }
            }
        }

        rv.addOnLayoutChangeListener(listener)
        // True means a scroll and retry were scheduled, not that focus actually landed.
        return true
    }

    fun captureOnDatasetSwitch(
        fromDatasetKey: String,
        listKey: String,
        rv: RecyclerView
    ) {
        // Minimal helper; call before you change datasets.
        capture(fromDatasetKey, listKey, rv)
    }

    private fun findDirectChild(rv: RecyclerView, view: View?): View? {
        var v = view
        // Stops with null when the parent chain ends at a non-View root without reaching rv.
        while (v != null && v.parent is View) {
            if (v.parent == rv) return v
            v = v.parent as View
        }
        return null
    }
}
