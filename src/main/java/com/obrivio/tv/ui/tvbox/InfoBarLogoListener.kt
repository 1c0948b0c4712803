package com.obrivio.tv.ui.tvbox

/**
 * Listener Coil that reloads the logo with the fallback URL (static) if the primary (icon) fails.
 */
class InfoBarLogoListener(
    private val staticUrl: String?,
    private val iconUrl: String?,
    private val activity: TvBoxHomeActivity
) : coil.request.ImageRequest.Listener {
    override fun onStart(request: coil.request.ImageRequest) {}
    override fun onSuccess(
        request: coil.request.ImageRequest,
        result: coil.request.SuccessResult
    ) = Unit
    override fun onError(
        request: coil.request.ImageRequest,
        result: coil.request.ErrorResult
    ) {
        // Solo probar el fallback si existe y es distinto del primary que acaba de fallar
        if (staticUrl == null || staticUrl == iconUrl) return
        with(activity) {
            // The tag is set before enqueueing, so it names the URL now being loaded into the
            // view.
            chLogo.tag = staticUrl
            // This fallback request has no listener, so if the static URL also fails, loading
            // stops here.
            coil.Coil.imageLoader(chLogo.context).enqueue(
            coil.request.ImageRequest.Builder(chLogo.context)
                .data(staticUrl)
                .target(chLogo)
                .crossfade(true)
                .build()
        )
        }
    }
    override fun onCancel(request: coil.request.ImageRequest) {}
}
