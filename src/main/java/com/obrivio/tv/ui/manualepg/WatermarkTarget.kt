package com.obrivio.tv.ui.manualepg

import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.target.Target

/** Coil target: shows the league logo as the faint screen watermark, only if still current. */
internal class WatermarkTarget(private val iv: ImageView, private val logo: String) : Target {
    override fun onStart(placeholder: Drawable?) {}
    override fun onSuccess(result: Drawable) {
        // Fading to 0.13 alpha keeps the logo faint; the tag check stops a stale logo replacing a
        // newer one.
        if (iv.tag == logo) { iv.setImageDrawable(result); iv.animate().alpha(0.13f).setDuration(240).start() }
    }
    override fun onError(error: Drawable?) {}
}
