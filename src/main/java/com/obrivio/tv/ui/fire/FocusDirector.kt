package com.obrivio.tv.ui.fire

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Centralized focus director for all remote/DPAD navigation.
 *
 * HOW TO USE:
 * 1. Create one instance per fragment/activity screen:
 *      val focusDirector = FocusDirector(viewLifecycleOwner.lifecycle)
 *
 * 2. Replace raw focus calls:
 *      - RecyclerView focus: focusDirector.requestFocus(recycler, idx) { view -> ... }
 *      - Cross-row (nested): focusDirector.requestNestedFocus(outerRv, 2, { vh -> inner rv }, 0)
 *
 * LIFECYCLE:
 *   - Constructor registers [this] as a DefaultLifecycleObserver on [lifecycle].
 *   - onDestroy() automatically calls cancelPending() and removes itself as an observer.
 *
 * GUARANTEES:
 * - At most ONE layout-change listener active at a time; a new request cancels the previous one.
 * - ViewHolder resolved via a layout-change listener, with a timeout fallback.
 * - focusInFlight flag lets callers know if a focus chain is still pending.
 * - Safe to call from nested adapters: only pass the IMMEDIATE RecyclerView to target.
 */
class FocusDirector(
    lifecycle: Lifecycle,
) : DefaultLifecycleObserver {

    companion object {
        private const val TAG = "FocusDirector"
        /**
         * If no layout pass arrives within this many milliseconds, the timeout removes the
         * listener and tries the ViewHolder lookup once more.
         */
        private const val LAYOUT_TIMEOUT_MS = 200L
    }

    /** Main-thread handler used for timeout fallbacks and deferred callbacks. */
    private val handler = Handler(Looper.getMainLooper())

    /** True while a focus chain is in flight. Cleared when focus lands or fails. */
    @Volatile var focusInFlight: Boolean = false
        private set

    // ---- Deterministic listener ownership ----
    // Only ONE pending layout listener is maintained at any time.
    // A new call to requestFocus() cancels the previous one.
    private var pendingLayoutListener: View.OnLayoutChangeListener? = null
    private var pendingRecycler: RecyclerView? = null
    private var pendingTag: String? = null

    init {
        // Observe the lifecycle so onDestroy() fires automatically.
        lifecycle.addObserver(this)
    }

    // ---- DefaultLifecycleObserver ----

    /**
     * Called when the lifecycle owner reaches DESTROYED state.
     *
     * Cancels all pending focus work and removes this director from the
     * observer list.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        cancelPending()
        owner.lifecycle.removeObserver(this)
    }

    /**
     * Request focus on [position] in [recycler].
     *
     * The flow is driven by a [View.OnLayoutChangeListener]:
     * - On the next layout pass, we check if the ViewHolder is bound.
     * - Only ONE listener exists at a time. Previous ones are removed.
     * - A 200ms timeout handler acts as a safety net.
     *
     * @param recycler   The IMMEDIATE RecyclerView that hosts the target item.
     *                   For nested rows, pass the INNER recycler, not the outer one.
     * @param position   Desired adapter position.
     * @param smooth     If true, uses TvSmoothScroller. Pass false if already at the row.
     * @param tag        Human-readable label for logging. Identifies the chain.
     * @param onFocused  Called with the focused View once it lands.
     */
    fun requestFocus(
        recycler: RecyclerView,
        position: Int,
        smooth: Boolean = true,
        tag: String = "",
        onFocused: ((View) -> Unit)? = null,
    ) {
        // Runs first so an earlier request's listener, timeout and posted retry can never focus a
        // stale target; it also leaves focusInFlight false when this call returns early.
        cancelPending()
        val adapter = recycler.adapter ?: return
        // An empty or missing adapter returns without starting a chain.
        if (adapter.itemCount <= 0) return
        // Out-of-range positions are clamped: with 5 items, 12 becomes 4 and -3 becomes 0.
        val safePos = position.coerceIn(0, adapter.itemCount - 1)

        focusInFlight = true
        pendingTag = tag

        // Fast path: ViewHolder already bound — focus immediately.
        val existing = recycler.findViewHolderForAdapterPosition(safePos)
        // This path returns before any listener or timeout is registered.
        if (existing != null) {
            applyFocus(existing.itemView, tag, onFocused)
            return
        }

        // Scroll to position first, then wait for layout.
        val lm = recycler.layoutManager as? LinearLayoutManager
        if (smooth && lm != null) {
            val scroller = TvSmoothScroller(recycler.context).apply { targetPosition = safePos }
            lm.startSmoothScroll(scroller)
        } else {
            // Without a LinearLayoutManager nothing is scrolled; the code only waits for the next
            // layout.
            lm?.scrollToPositionWithOffset(safePos, 0)
        }

        // Single deterministic layout change listener.
        val listener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
            ) {
                // Remove self immediately — one-shot.
                recycler.removeOnLayoutChangeListener(this)
                // Clearing the references makes the timeout's identity check fail, so it becomes a
                // no-op once the listener has fired.
                cleanupListenerRefs()

                val holder = recycler.findViewHolderForAdapterPosition(safePos)
                if (holder != null) {
                    applyFocus(holder.itemView, tag, onFocused)
                } else {
                    // Extra safety: post one more to catch late binding.
                    handler.post {
                        val h = recycler.findViewHolderForAdapterPosition(safePos)
                        if (h != null) applyFocus(h.itemView, tag, onFocused)
                        else {
                            focusInFlight = false
                            Log.w(TAG, "FocusDirector: ViewHolder not found for pos=$safePos tag=$tag")
                        }
                    }
                }
            }
        }
        pendingLayoutListener = listener
        pendingRecycler = recycler
        recycler.addOnLayoutChangeListener(listener)

        // Timeout safety net — removes listener and resets flag if nothing fires.
        val timeout = Runnable {
            // The timeout does nothing if the listener already fired or a newer request replaced
            // it.
            if (pendingLayoutListener === listener) {
                recycler.removeOnLayoutChangeListener(listener)
                cleanupListenerRefs()
                val h = recycler.findViewHolderForAdapterPosition(safePos)
                if (h != null) applyFocus(h.itemView, tag, onFocused)
                else if (smooth && lm != null) {
                    // A smooth scroll does not relayout the recycler; jump to the item and wait for that layout.
                    requestFocus(recycler, safePos, false, tag, onFocused)
                } else {
                    focusInFlight = false
                }
            }
        }
        handler.postDelayed(timeout, LAYOUT_TIMEOUT_MS)
    }

    /**
     * Convenience: request focus on an item inside a NESTED (two-level) RecyclerView.
     *
     * Step 1: scrolls [outerRecycler] to [rowIndex]. Once the row is focused, [innerRecyclerProvider]
     *         is called with its ViewHolder to retrieve the immediate inner recycler.
     * Step 2: requests focus on [tileIndex] inside the inner recycler.
     *
     * The [innerRecyclerProvider] lambda receives the outer-row ViewHolder; it must
     * return the actual RecyclerView for that row (or null to abort).
     */
    fun requestNestedFocus(
        outerRecycler: RecyclerView,
        rowIndex: Int,
        innerRecyclerProvider: (RecyclerView.ViewHolder) -> RecyclerView?,
        tileIndex: Int,
        smooth: Boolean = true,
        tag: String = "",
        onFocused: ((View) -> Unit)? = null,
    ) {
        // The outer callback ignores its view and looks the row up again. The inner requestFocus
        // cancels the outer chain's leftovers. A null holder or inner recycler ends the chain with
        // focusInFlight already false.
        requestFocus(outerRecycler, rowIndex, smooth, "$tag/outer") { _ ->
            val holder = outerRecycler.findViewHolderForAdapterPosition(
                rowIndex.coerceIn(0, maxOf(0, (outerRecycler.adapter?.itemCount ?: 1) - 1))
            )
            if (holder != null) {
                val inner = innerRecyclerProvider(holder)
                if (inner != null) {
                    requestFocus(inner, tileIndex, smooth, "$tag/inner", onFocused)
                }
            }
        }
    }

    /** Cancel any in-flight focus chain and clean up listeners. */
    fun cancelPending() {
        // A null token clears every runnable on this private handler, including timeouts and
        // posted retries.
        handler.removeCallbacksAndMessages(null)
        pendingLayoutListener?.let { listener ->
            pendingRecycler?.removeOnLayoutChangeListener(listener)
        }
        cleanupListenerRefs()
        focusInFlight = false
    }

    // ---- internal ----

    private fun applyFocus(view: View, tag: String, callback: ((View) -> Unit)?) {
        view.requestFocus()
        // The flag clears whether or not view.requestFocus() succeeded.
        focusInFlight = false
        pendingTag = null
        // The callback runs after the flag is cleared, so a chained requestFocus from inside it
        // can set the flag again.
        callback?.invoke(view)
    }

    private fun cleanupListenerRefs() {
        pendingLayoutListener = null
        pendingRecycler = null
    }
}
