/*
 * Handles Coil poster results: an error clears and hides the poster image, success sets the frame
 * image to low alpha, and start and cancel do nothing.
 */
package com.obrivio.tv.ui.tvbox

import android.view.View
import android.widget.ImageView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

internal class PosterLoadListener(
    private val posterImage: ImageView,
    private val posterFrame: ImageView,
) : ImageRequest.Listener {
    override fun onCancel(request: ImageRequest) {}

    override fun onError(request: ImageRequest, result: ErrorResult) {
        posterImage.setImageDrawable(null)
        posterImage.alpha = 0f
        // GONE also removes the poster from layout, which alpha alone does not.
        posterImage.visibility = View.GONE
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        posterFrame.alpha = 0.28f
    }

    override fun onStart(request: ImageRequest) {}
}
