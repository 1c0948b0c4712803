/*
 * Applies a poster URL to one player view.
 */
package com.obrivio.tv.ui.DVR

import com.obrivio.tv.ui.widget.BrandedPlayerView

class PlayCloudPosterUpdate(
    private val activity: DvrRecordingsActivity,
    private val bp: BrandedPlayerView,
    private val art: String,
) {

    fun run() {
        // Skipped unless this view is still the activity's cloudPlayer; setPoster errors are
        // swallowed.
        if (activity.cloudPlayer === bp) runCatching { bp.setPoster(art) }
    }
}
