/*
 * Image-load listener whose only action is on success, where it finishes hero art styling on the
 * view.
 */
package com.obrivio.tv.ui.premium.vod

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

internal class HeroCardArtListener(
    private val featured: Boolean,
    private val view: PremiumVodView,
    private val bd: String,
) : ImageRequest.Listener {
    override fun onSuccess(req: ImageRequest, r: SuccessResult) {
        // Featured selects the banner top crop; otherwise bd is handed to the card hero-art setup.
        if (featured) view.applyBannerTopCrop() else view.applyCardHeroArt(bd)
    }
    override fun onCancel(req: ImageRequest) {}
    override fun onError(req: ImageRequest, res: ErrorResult) {}
    override fun onStart(req: ImageRequest) {}
}
