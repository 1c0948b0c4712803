/*
 * Coil target that ignores the start and error events and, on success, shows the poster by fading
 * it in from transparent over 250 ms.
 */
package com.obrivio.tv.ui.tvbox

internal class PosterTarget(private val poster: android.widget.ImageView) : coil.target.Target {
    override fun onStart(placeholder: android.graphics.drawable.Drawable?) = Unit
    override fun onError(error: android.graphics.drawable.Drawable?) = Unit
    override fun onSuccess(result: android.graphics.drawable.Drawable) {
        poster.setImageDrawable(result)
        poster.visibility = android.view.View.VISIBLE
        poster.alpha = 0f
        poster.animate().alpha(1f).setDuration(250).start()
    }
}
