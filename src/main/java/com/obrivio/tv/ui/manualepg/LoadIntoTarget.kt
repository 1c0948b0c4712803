package com.obrivio.tv.ui.manualepg

import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.target.Target

/** Sets the loaded image only while the view's tag still matches [url]. */
class LoadIntoTarget(private val iv: ImageView, private val url: String) : Target {
    override fun onStart(placeholder: Drawable?) {}
    override fun onError(error: Drawable?) {}
    override fun onSuccess(result: Drawable) {
        // The view may have been rebound to another URL, so a stale image must not replace the
        // current one.
        if (iv.tag == url) iv.setImageDrawable(result)
    }
}
