/*
 * Looks up a poster URL for the cloud recording's title and, when one is found, applies it on the
 * main thread.
 */
package com.obrivio.tv.ui.DVR

import com.obrivio.tv.ui.widget.BrandedPlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlayCloudPosterLoader(
    private val activity: DvrRecordingsActivity,
    private val rec: CloudUploader.CloudRec,
    private val bp: BrandedPlayerView,
) {

    suspend fun run() {
        // A thrown lookup error or null result both end the load quietly.
        val art = runCatching { DvrArtwork.posterUrlForTitle(activity, rec.title) }.getOrNull()
            ?: return
        withContext(Dispatchers.Main) { PlayCloudPosterUpdate(activity, bp, art).run() }
    }
}
