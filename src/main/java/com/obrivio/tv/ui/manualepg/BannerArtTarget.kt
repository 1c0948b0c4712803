/*
 * Routes one Coil load result to two possibly different ImageViews: success paints one, failure
 * hides the other, each only while that view's tag still matches its URL.
 */
package com.obrivio.tv.ui.manualepg

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import coil.target.Target

/** Coil target: shows the loaded poster, or hides the ImageView on error. */
internal class BannerArtTarget(
    private val errorView: ImageView, private val errorUrl: String,
    private val successView: ImageView, private val successUrl: String,
) : Target {
    override fun onStart(placeholder: Drawable?) {}
    override fun onSuccess(result: Drawable) {
        if (successView.tag == successUrl) successView.setImageDrawable(result)
    }
    override fun onError(error: Drawable?) {
        // GONE removes the view from layout, so a failed poster leaves no empty gap.
        if (errorView.tag == errorUrl) errorView.visibility = View.GONE
    }
}
