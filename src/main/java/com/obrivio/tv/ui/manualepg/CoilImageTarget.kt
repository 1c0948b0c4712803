package com.obrivio.tv.ui.manualepg

import android.widget.ImageView
import coil.target.Target

/**
 * Coil target that draws the loaded image only while the view's tag still equals the requested
 * tag.
 */
private class CoilImageTarget(
    private val iv: ImageView,
    private val tag: String
) : Target {
    override fun onSuccess(result: android.graphics.drawable.Drawable) {
        // Only draw if the row hasn’t been recycled
        if (iv.tag == tag) iv.setImageDrawable(result)
    }
    override fun onError(error: android.graphics.drawable.Drawable?) {
        // Keep placeholder on failure
    }
    override fun onStart(placeholder: android.graphics.drawable.Drawable?) { /* no-op */ }
}
