package com.obrivio.tv.ui

import android.widget.ImageView

/**
 * Named end‑of‑animation runnable used by [BackdropTarget] as:
 *   `.withEndAction(BackdropFadeEndRunnable(outgoing, activity, incoming))`
 *
 * Hides the outgoing image and starts the pan animation on the
 * incoming image.
 */
internal class BackdropFadeEndRunnable(
    private val outgoing: ImageView,
    private val activity: WhoWatchingActivity,
    private val incoming: ImageView
) : Runnable {
    override fun run() {
        outgoing.setAlpha(0f)
        activity.startPanAnimator(incoming)
    }
}
