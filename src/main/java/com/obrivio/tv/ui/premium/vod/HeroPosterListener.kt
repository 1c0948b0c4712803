/*
 * Image-load listener for hero art with a poster fallback: success applies banner or card styling,
 * and a failed load of a non-featured item retries once by loading the poster into view.heroArt.
 */
package com.obrivio.tv.ui.premium.vod

import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

internal class HeroPosterListener(
    private val featured: Boolean,
    private val poster: String?,
    private val url: String?,
    private val view: PremiumVodView,
    private val featuredOnSuccess: Boolean,
    private val urlOnSuccess: String,
) : ImageRequest.Listener {
    override fun onSuccess(req: ImageRequest, r: SuccessResult) {
        // The success path reads featuredOnSuccess and urlOnSuccess, which are separate from the
        // featured and url values that govern the error fallback.
        if (featuredOnSuccess) view.applyBannerTopCrop() else view.applyCardHeroArt(urlOnSuccess)
    }
    override fun onCancel(req: ImageRequest) {}
    override fun onStart(req: ImageRequest) {}
    override fun onError(req: ImageRequest, res: ErrorResult) {
        if (featured) return
        val p = poster ?: return
        // No retry when the poster is missing or equals url.
        if (p == url) return
        val heroArt = view.heroArt
        val heroLoad = Coil.imageLoader(heroArt.context)
        val heroReq = ImageRequest.Builder(heroArt.context)
            .data(p)
            .target(heroArt)
            .crossfade(220)
        // On low-RAM devices the fallback is requested at 960x540 rather than full size.
        if (view.lowRam) heroReq.size(960, 540)
        // This nested listener ignores errors, so a failed fallback triggers no further retries.
        heroReq.listener(object : ImageRequest.Listener {
                override fun onSuccess(req: ImageRequest, r: SuccessResult) {
                    view.applyCardHeroArt(p)
                }
                override fun onCancel(req: ImageRequest) {}
                override fun onError(req: ImageRequest, res: ErrorResult) {}
                override fun onStart(req: ImageRequest) {}
            })
        heroLoad.enqueue(heroReq.build())
    }
}
