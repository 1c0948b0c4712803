/*
 * Looks up a synopsis and a poster URL for the offer-reminder dialog, turning lookup failures into
 * null, then applies both on the main dispatcher through offerReminderSetSynopsisAndPoster.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.ui.DVR.DvrArtwork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves EPG synopsis / poster URL for the offer-reminder dialog and applies results on Main.
 */
internal suspend fun offerReminderAutoSwitchArtwork(
    startMs: Long,
    programTitle: String,
    ch: XtreamChannel,
    activity: TvBoxHomeActivity,
    streamId: String,
    dlg: android.app.Dialog,
    descView: android.widget.TextView,
    posterView: android.widget.ImageView,
) {
    // A startMs of zero or less skips the EPG lookup, a window of startMs to startMs + 1 picks the
    // program airing at that instant, and a blank description counts as none.
    val descText = if (startMs > 0L) {
        runCatching {
            EpgDatabase.get(activity)
                .programsInWindow(streamId, startMs, startMs + 1L)
                .firstOrNull()
                ?.description
                ?.takeIf { it.isNotBlank() }
        }.getOrNull()
    } else null
    val titlePoster = programTitle.takeIf { it.isNotBlank() }
        ?.let { runCatching { DvrArtwork.posterUrlForTitle(activity, it) }.getOrNull() }
    // Artwork found by title wins, and the channel's non-blank stream icon is used when the title
    // is blank or that lookup fails or returns null.
    val posterUrl = titlePoster ?: ch.streamIcon?.takeIf { it.isNotBlank() }

    withContext(Dispatchers.Main) {
        offerReminderSetSynopsisAndPoster(
            dlg = dlg,
            descText = descText,
            descView = descView,
            posterUrl = posterUrl,
            activity = activity,
            posterView = posterView,
        )
    }
}
