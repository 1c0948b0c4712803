package com.obrivio.tv.ui

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * If the TMDB logo fails to load, fall back to the text title.
 */
class TitleLogoFallbackListener(private val activity: SeriesDetailsActivity) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {}
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
    /**
     * Hiding the logo and showing the text title keeps exactly one title visible. The other
     * callbacks leave the layout unchanged.
     */
    override fun onError(request: ImageRequest, result: ErrorResult) {
        activity.binding.titleLogo.visibility = View.GONE
        activity.binding.title.visibility = View.VISIBLE
    }
    override fun onCancel(request: ImageRequest) {}
}
