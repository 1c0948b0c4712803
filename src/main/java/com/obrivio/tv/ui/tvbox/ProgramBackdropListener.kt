package com.obrivio.tv.ui.tvbox

import android.view.View
import android.widget.ImageView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * On success the second image is dimmed; on error the first is cleared and hidden so no stale
 * backdrop stays.
 */
class ProgramBackdropListener(
    private val first: android.widget.ImageView,
    private val second: android.widget.ImageView
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) = Unit
    override fun onCancel(request: ImageRequest) = Unit
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        second.alpha = 0.34f
    }
    override fun onError(request: ImageRequest, result: ErrorResult) {
        first.setImageDrawable(null)
        first.alpha = 0f
        first.visibility = View.GONE
    }
}
