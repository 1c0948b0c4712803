/*
 * Coil listener that retries the Quick Menu channel logo with the static URL when the icon URL
 * fails to load; the other callbacks do nothing.
 */
package com.obrivio.tv.ui.tvbox

/**
 * Listener Coil análogo a [InfoBarLogoListener] pero para el logo del Quick Menu.
 */
class QuickMenuLogoListener(
    private val qmStaticUrl: String?,
    private val qmIconUrl: String?,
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
        // Skip the retry when there is no fallback or it equals the URL that just failed.
        if (qmStaticUrl == null || qmStaticUrl == qmIconUrl) return
        with(activity) {
            qmChLogo.tag = qmStaticUrl
            // The retry request has no listener, so a failed fallback is not retried again.
            coil.Coil.imageLoader(qmChLogo.context).enqueue(
            coil.request.ImageRequest.Builder(qmChLogo.context)
                .data(qmStaticUrl)
                .target(qmChLogo)
                .crossfade(true)
                .build()
        )
        }
    }
    override fun onCancel(request: coil.request.ImageRequest) {}
}
