package com.obrivio.tv.ui.manualepg

import android.graphics.drawable.Drawable

/**
 * Runs after the backdrop has faded out: swaps in the loaded image, starts the drift
 * and fades the backdrop back in.
 */
internal class HeroBackdropFadeIn(
    private val activity: ScheduleSearchActivity,
    private val drawable: Drawable,
) : Runnable {
    override fun run() {
        // The swap happens while alpha is 0, so the image change is never seen mid-fade.
        activity.heroBackdrop.setImageDrawable(drawable)
        activity.startHeroDrift()
        activity.heroBackdrop.animate().alpha(1f).setDuration(320).start()
    }
}
