/*
 * Receives a loaded backdrop image and animates it onto one of two stacked ImageViews, flipping
 * activity.showingPrimary after every successful load. When initial is set, the image fades in and
 * the pan starts only after the fade ends; otherwise both views crossfade and the pan starts at
 * once.
 */
package com.obrivio.tv.ui

import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import coil.target.Target

internal class BackdropTarget(
    private val incoming: ImageView,
    private val initial: Boolean,
    private val outgoing: ImageView,
    private val activity: WhoWatchingActivity
) : Target {
    override fun onSuccess(result: Drawable) {
        incoming.setImageDrawable(result)

        // Prepare incoming for motion; it starts invisible
        incoming.translationX = -24f
        // Alpha is zeroed before the view is made visible, so the new image never shows at full
        // opacity before its fade begins.
        incoming.setAlpha(0f)
        incoming.visibility = View.VISIBLE

        if (initial) {
            // First image: fade in, then hide outgoing and start the pan
            incoming.animate().cancel()
            incoming.animate().alpha(1f).setDuration(1200).setInterpolator(DecelerateInterpolator()).withEndAction(
                BackdropFadeEndRunnable(outgoing, activity, incoming)).start()
        } else {
            // Crossfade incoming over outgoing
            incoming.animate().cancel()
            outgoing.animate().cancel()
            incoming.animate().alpha(1f).setDuration(1200).setInterpolator(DecelerateInterpolator()).start()
            outgoing.animate().alpha(0f).setDuration(1200).setInterpolator(DecelerateInterpolator()).start()
            activity.startPanAnimator(incoming)
        }

        // Toggle for next cycle
        activity.showingPrimary = !activity.showingPrimary
    }

    /**
     * A failed load does nothing, so both views and showingPrimary stay as they were.
     */
    override fun onError(error: Drawable?) {}

    override fun onStart(placeholder: Drawable?) {}
}
