package com.obrivio.tv.ui.manualepg

import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.target.Target

/** Coil target: match logo — guarded against the recycled ImageView taking another row's logo. */
internal class LogoTarget(private val iv: ImageView, private val logo: String, private val pad: Int) : Target {
    override fun onStart(placeholder: Drawable?) {}
    override fun onSuccess(result: Drawable) {
        if (iv.tag != logo) return
        // Pad the loaded logo inside its slot.
        iv.setPadding(pad, pad, pad, pad)
        iv.setImageDrawable(result)
    }
    override fun onError(error: Drawable?) {}
}
