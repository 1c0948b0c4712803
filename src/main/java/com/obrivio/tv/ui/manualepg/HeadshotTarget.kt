package com.obrivio.tv.ui.manualepg

import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.target.Target

/** Coil target: set the drawable only when the ImageView hasn't been recycled to another row. */
internal class HeadshotTarget(private val iv: ImageView, private val url: String) : Target {
    /**
     * Loading and failure leave the view as it is, with no placeholder or error image.
     */
    override fun onStart(placeholder: Drawable?) {}
    override fun onSuccess(result: Drawable) { if (iv.tag == url) iv.setImageDrawable(result) }
    override fun onError(error: Drawable?) {}
}
