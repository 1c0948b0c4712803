package com.obrivio.tv.ui.tvbox

/**
 * Shows the synopsis and loads the poster. Bails if the dialog was dismissed
 * while off-thread work was in flight.
 */
internal suspend fun offerReminderSetSynopsisAndPoster(
    dlg: android.app.Dialog,
    descText: String?,
    descView: android.widget.TextView,
    posterUrl: String?,
    activity: TvBoxHomeActivity,
    posterView: android.widget.ImageView,
) {
    if (!dlg.isShowing) return
    // A null or blank synopsis leaves the view's visibility as it was.
    if (!descText.isNullOrBlank()) {
        descView.text = descText
        descView.visibility = android.view.View.VISIBLE
    }
    // No request is made without a URL; the view only changes if the load succeeds.
    if (!posterUrl.isNullOrBlank()) {
        val req = coil.request.ImageRequest.Builder(activity)
            .data(posterUrl)
            .target(PosterTarget(posterView))
            .build()
        coil.Coil.imageLoader(activity).enqueue(req)
    }
}
