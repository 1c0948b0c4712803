/*
 * Coil listener for the series title logo: if the logo image fails to load, it hides the logo view
 * and shows the text title instead.
 */
package com.obrivio.tv.ui

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

class SeriesLogoListener(private val activity: SeriesDetailsActivity) : ImageRequest.Listener {
        override fun onSuccess(request: ImageRequest, result: SuccessResult) { /* no-op */ }
        override fun onError(request: ImageRequest, result: ErrorResult) {
            activity.binding.titleLogo.visibility = android.view.View.GONE
            activity.binding.title.visibility = android.view.View.VISIBLE
        }
        override fun onCancel(request: ImageRequest) {}
        override fun onStart(request: ImageRequest) {}
    }
