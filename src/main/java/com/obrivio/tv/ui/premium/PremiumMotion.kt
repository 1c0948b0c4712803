/*
 * Holds one easing curve, two durations and fade helpers that other premium views share for their
 * animations.
 */
package com.obrivio.tv.ui.premium

import android.view.View
import android.view.animation.PathInterpolator

/** Shared motion language — one easing curve, restrained durations. */
object PremiumMotion {
    /** Easing curve: cubic-bezier(.22, .9, .3, 1) */
    val EASE: PathInterpolator = PathInterpolator(0.22f, 0.9f, 0.3f, 1.0f)

    const val DUR_FOCUS = 150L
    const val DUR_PANEL = 200L

    fun fadeIn(view: View, duration: Long = DUR_PANEL) {
        // Canceling first stops a running fadeOut before its end action would hide the view.
        view.animate().cancel()
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(duration).setInterpolator(EASE).start()
    }

    fun fadeOut(view: View, duration: Long = DUR_PANEL, onEnd: (() -> Unit)? = null) {
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(duration).setInterpolator(EASE)
            .withEndAction {
                view.visibility = View.GONE
                // Alpha returns to 1 once hidden, so a later plain visibility change shows the
                // view fully opaque.
                view.alpha = 1f
                onEnd?.invoke()
            }.start()
    }
}
