package com.obrivio.tv.ui.tvbox

import android.graphics.drawable.Drawable
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.ViewSizeResolver
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.ui.widget.ChannelLogoFallback

/**
 * Coil listener that retries a failed channel-logo load with the fallback
 * CDN URL for the channel name, using the fallback drawable as placeholder
 * and error image.
 */
class ChannelLogoListener(
    private val channel: com.obrivio.tv.data.XtreamChannel,
    private val holder: TvBoxGuideFragment.ChannelAdapter.VH,
    private val fallbackDrawable: Drawable
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {}
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
    override fun onCancel(request: ImageRequest) {}
    override fun onError(request: ImageRequest, result: ErrorResult) {
        // When no fallback URL exists for this channel name, the failed load is left as is.
        val cdn = ChannelLogoFallback.cdnUrlFor(channel.name) ?: return
        val ctx = holder.logo.context
        val req = ImageRequest.Builder(ctx)
            .data(cdn)
            .target(holder.logo)
            .apply {
                size(ViewSizeResolver(holder.logo))
                placeholder(fallbackDrawable)
                error(fallbackDrawable)
            }
            .build()
        // The retry carries no listener, so a failing fallback URL ends on the fallback drawable
        // instead of retrying again.
        Coil.imageLoader(ctx).enqueue(req)
    }
}
