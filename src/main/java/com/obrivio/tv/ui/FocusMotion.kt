/*
 * Animates a view's scale, and alpha if given, toward its focused or normal target, or sets the
 * targets at once when reduceMotion is on.
 */
package com.obrivio.tv.ui

import android.animation.TimeInterpolator
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.DecelerateInterpolator
import com.obrivio.tv.HudsonTvApp

object FocusMotion {
    private const val DEFAULT_MS = 110L
    private val interp = DecelerateInterpolator()

    /** Skip animations on low-end hardware. */
    val reduceMotion: Boolean
        get() = HudsonTvApp.lowEndHardware

    fun applyScale(
        view: View,
        focused: Boolean,
        focusedScale: Float,
        normalScale: Float = 1.0f,
        focusedAlpha: Float? = null,
        normalAlpha: Float? = null,
        durationMs: Long = DEFAULT_MS,
    ) {
        // Cancelling first means an older animation from a quick focus change cannot finish after
        // this one and leave the wrong scale.
        view.animate().cancel()
        val targetScale = if (focused) focusedScale else normalScale
        // A null alpha target leaves the view's alpha untouched in both branches.
        val targetAlpha = if (focused) focusedAlpha else normalAlpha
        if (reduceMotion) {
            view.scaleX = targetScale
            view.scaleY = targetScale
            if (targetAlpha != null) view.alpha = targetAlpha
            return
        }
        val anim =
            view.animate()
                .scaleX(targetScale)
                .scaleY(targetScale)
                .setDuration(durationMs)
                .setInterpolator(interp)
        if (targetAlpha != null) anim.alpha(targetAlpha)
        anim.start()
    }
}
