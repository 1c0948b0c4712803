package com.obrivio.tv.ui.manualepg

import android.graphics.drawable.Drawable

import coil.target.Target

/** Coil target that fades the current backdrop out once the image for [url] has loaded. */
class HeroBackdropTarget(
    private val url: String,
    private val activity: ScheduleSearchActivity,
) : Target {
    /**
     * Placeholder and failure are ignored, so the current backdrop stays visible until a new image
     * loads.
     */
    override fun onStart(placeholder: Drawable?) {}
    override fun onError(error: Drawable?) {}
    override fun onSuccess(result: Drawable) {
        if (url != activity.heroShownUrl) return // a newer item already owns the backdrop
        activity.heroBackdrop.animate().alpha(0f).setDuration(140)
            .withEndAction(HeroBackdropFadeIn(activity, result)).start()
    }
}
