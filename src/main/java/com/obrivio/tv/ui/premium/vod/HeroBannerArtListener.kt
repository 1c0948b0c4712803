/*
 * Image-load listener that, once art loads successfully, adjusts the view's hero art layout;
 * start, cancel and error are ignored.
 */
package com.obrivio.tv.ui.premium.vod

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

internal class HeroBannerArtListener(
    private val featured: Boolean,
    private val view: PremiumVodView,
    private val bd: String,
) : ImageRequest.Listener {
    override fun onSuccess(req: ImageRequest, r: SuccessResult) {
        // Featured items get the top-crop banner treatment; others pass bd to the card hero-art
        // setup.
        if (featured) view.applyBannerTopCrop() else view.applyCardHeroArt(bd)
    }
    override fun onCancel(req: ImageRequest) {}
    override fun onError(req: ImageRequest, res: ErrorResult) {}
    override fun onStart(req: ImageRequest) {}
}
