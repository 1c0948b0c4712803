/*
 * Keeps one idle check pending on the main looper and restores D-pad focus when a screen rebinds.
 * `bind` stores a weak reference, arms the timer, runs any pending focus restore, then records an
 * interaction. Each `markInteraction` stamps the time and reposts `timeoutRunnable`, which
 * rechecks the bound activity and either reschedules or logs the timeout and starts a new cycle.
 * `rememberFocusForRestore` fills the pending fields and `restoreFocusIfPending` consumes them;
 * these fields, the reference, `armed` and the timestamp are shared state on one object.
 */
package com.obrivio.tv.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

/**
 * Tracks idle time of the currently bound activity.
 *
 * When IDLE_TIMEOUT_MS pass without interaction, the timeout is only logged
 * (no navigation); active playback counts as interaction. Also keeps pending
 * focus-restore state so remote/D-pad focus can be put back on rebind.
 */
object IdleStandbyManager {
    private const val TAG = "IdleStandbyManager"

    /** Idle period (3 minutes) after which the timeout check fires. */
    private const val IDLE_TIMEOUT_MS = 3L * 60L * 1000L

    private val handler = Handler(Looper.getMainLooper())
    private var currentActivityRef: WeakReference<Activity>? = null
    private var lastInteractionAtMs: Long = 0L
    /**
     * Gates both `scheduleCheck` and the runnable, so a check already posted before `unbind`
     * returns without acting.
     */
    private var armed = false

    /**
     * Keyed by activity class name: a restore runs only when an activity of that same class binds
     * next.
     */
    private var pendingRestoreClass: String? = null
    private var pendingRestoreViewId: Int = View.NO_ID
    private var pendingRestoreRecyclerId: Int = View.NO_ID
    private var pendingRestoreRecyclerPos: Int = RecyclerView.NO_POSITION

    /** Binds [activity] as the current screen, restores pending focus and starts the idle timer. */
    fun bind(activity: Activity) {
        currentActivityRef = WeakReference(activity)
        armed = true
        restoreFocusIfPending(activity)
        markInteraction(activity)
    }

    /** Stops tracking [activity] if it is the bound one, so no reference is kept. */
    fun unbind(activity: Activity) {
        // Unbinding an older activity after a newer one was bound leaves the newer one tracked.
        if (currentActivityRef?.get() == activity) {
            armed = false
            currentActivityRef = null
            handler.removeCallbacks(timeoutRunnable)
        }
    }

    fun markInteraction(activity: Activity) {
        // Any activity passed here becomes the bound one and re-arms tracking, even without a
        // prior `bind`.
        if (currentActivityRef?.get() != activity) {
            currentActivityRef = WeakReference(activity)
        }
        lastInteractionAtMs = SystemClock.elapsedRealtime()
        armed = true
        scheduleCheck()
    }

    private fun scheduleCheck() {
        // Removing first means each interaction pushes the deadline a full three minutes out
        // instead of stacking checks.
        handler.removeCallbacks(timeoutRunnable)
        if (!armed) return
        handler.postDelayed(timeoutRunnable, IDLE_TIMEOUT_MS)
    }

    private val timeoutRunnable = Runnable {
        if (!armed) return@Runnable
        val activity = currentActivityRef?.get() ?: return@Runnable
        if (activity.isFinishing || activity.isDestroyed) return@Runnable
        // These screens never reach the timeout; the check is just re-armed.
        if (activity is WhoWatchingActivity || activity is SplashActivity || activity is FirstRunActivity) {
            scheduleCheck()
            return@Runnable
        }

        // Playback counts as interaction, so while media plays the idle clock restarts on every
        // check.
        if (isMediaActivelyPlaying(activity)) {
            Log.i(TAG, "WHO_WATCHING_SUPPRESSED reason=active_playback activity=${activity.javaClass.simpleName}")
            markInteraction(activity)
            return@Runnable
        }

        val idleMs = SystemClock.elapsedRealtime() - lastInteractionAtMs
        // If less than the timeout has passed, for example 170000 ms, a fresh full 180000 ms check
        // is posted.
        if (idleMs < IDLE_TIMEOUT_MS) {
            scheduleCheck()
            return@Runnable
        }

        Log.i(TAG, "IDLE_TIMEOUT_OBSERVED activity=${activity.javaClass.simpleName} idleForMs=$idleMs (no-op)")
        // The timeout is only logged; re-marking restarts the cycle, so an idle screen logs once
        // every three minutes.
        markInteraction(activity)
    }

    private fun isMediaActivelyPlaying(activity: Activity): Boolean {
        return when (activity) {
            is PlayerActivity -> activity.isPlaybackActiveForIdle()
            is VodPlayerActivity -> true
            is LiveTvActivity -> {
                // Live screens count as playing whenever a current URL is set, without asking the
                // player.
                val url = LivePlaybackManager.propCurrentUrl()
                !url.isNullOrBlank()
            }
            is FireHomeActivity -> {
                val url = LivePlaybackManager.propCurrentUrl()
                !url.isNullOrBlank()
            }
            else -> {
                // Other screens need both a URL and `isPlaying()`; an exception from the player
                // counts as not playing.
                LivePlaybackManager.propCurrentUrl()?.isNotBlank() == true &&
                    runCatching { LivePlaybackManager.get(activity.applicationContext).isPlaying() }.getOrDefault(false)
            }
        }
    }

    private fun rememberFocusForRestore(activity: Activity) {
        val focus = activity.currentFocus ?: return
        val focusId = focus.id
        pendingRestoreClass = activity.javaClass.name
        pendingRestoreViewId = focusId
        pendingRestoreRecyclerId = View.NO_ID
        pendingRestoreRecyclerPos = RecyclerView.NO_POSITION
        // A focused view with an id is found again by `findViewById`, so the RecyclerView walk is
        // only for id-less views.
        if (focusId != View.NO_ID) return

        // Walk up to the enclosing RecyclerView and remember the adapter position of its direct child.
        var node: View? = focus
        while (node != null) {
            val parent = node.parent
            if (parent is RecyclerView) {
                // A RecyclerView without an id cannot be found later, so only the class and
                // `NO_ID` stay stored.
                if (parent.id == View.NO_ID) return
                pendingRestoreRecyclerId = parent.id
                pendingRestoreRecyclerPos =
                    parent.getChildAdapterPosition(node).coerceAtLeast(0)
                return
            }
            node = parent as? View
        }
    }

    private fun restoreFocusIfPending(activity: Activity) {
        val expectClass = pendingRestoreClass ?: return
        val viewId = pendingRestoreViewId
        if (expectClass != activity.javaClass.name) return

        // Posted so the lookup runs after the current main-thread message, once the bound activity
        // has gone further through setup.
        handler.post {
            runCatching {
                val target = if (viewId != View.NO_ID) activity.findViewById<View>(viewId) else null
                if (target != null && target.isFocusable) {
                    target.requestFocus()
                    return@runCatching
                }

                val recyclerId = pendingRestoreRecyclerId
                val recyclerPos = pendingRestoreRecyclerPos
                if (recyclerId != View.NO_ID && recyclerPos != RecyclerView.NO_POSITION) {
                    val recycler = activity.findViewById<RecyclerView>(recyclerId) ?: return@runCatching
                    // Scrolling comes first; the holder is looked up one post later, after the
                    // item view can exist.
                    recycler.post {
                        runCatching {
                            recycler.scrollToPosition(recyclerPos)
                            recycler.post {
                                val holder = recycler.findViewHolderForAdapterPosition(recyclerPos)
                                holder?.itemView?.requestFocus()
                            }
                        }
                    }
                }
            }
        }

        // Cleared on the first matching bind, so each remembered focus is restored at most once.
        pendingRestoreClass = null
        pendingRestoreViewId = View.NO_ID
        pendingRestoreRecyclerId = View.NO_ID
        pendingRestoreRecyclerPos = RecyclerView.NO_POSITION
    }
}
