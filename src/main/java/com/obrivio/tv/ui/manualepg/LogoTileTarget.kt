package com.obrivio.tv.ui.manualepg

import android.graphics.drawable.Drawable
import android.widget.ImageView

import coil.target.Target

// ---- logo tiles: logo swapped in on load; the view's tag guards recycling ----
internal class LogoTileTarget(private val iv: ImageView, private val logo: String) : Target {
    override fun onStart(placeholder: Drawable?) {}
    override fun onError(error: Drawable?) {}
    override fun onSuccess(result: Drawable) {
        // A recycled view carries a new tag, so a late load for an older logo is dropped.
        if (iv.tag == logo) iv.setImageDrawable(result)
    }
}
