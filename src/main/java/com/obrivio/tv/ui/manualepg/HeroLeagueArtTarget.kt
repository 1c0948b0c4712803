package com.obrivio.tv.ui.manualepg

import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.target.Target

/** Coil target for the hero's league art — fades it in only if this ImageView
 *  still shows the same URL. */
internal class HeroLeagueArtTarget(private val iv: ImageView, private val url: String) : Target {
    override fun onStart(placeholder: Drawable?) {}
    override fun onSuccess(result: Drawable) {
        if (iv.tag == url) {
            iv.setImageDrawable(result)
            // The fade stops at 0.9 alpha over 220 ms, so the art stays slightly see-through.
            iv.animate().alpha(0.9f).setDuration(220).start()
        }
    }
    override fun onError(error: Drawable?) {}
}
