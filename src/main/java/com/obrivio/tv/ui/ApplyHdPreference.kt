/*
 * Looks up an HD alternate stream for the episode and, if one is found, rewrites the launch
 * intent's stream URL before launching. The lookup runs on the IO dispatcher and any exception
 * becomes null, so fireLaunch runs in every case, with the original URL when nothing usable comes
 * back.
 */
package com.obrivio.tv.ui

import android.content.Intent
import com.obrivio.tv.data.VodUrlResolver
import com.obrivio.tv.ui.remote.InternalLogBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("unused")
internal suspend fun SeriesDetailsActivity.applyHdPreference(
    launchIntent: Intent,
    fireLaunch: () -> Any?,
    seasonNumber: Int,
    episodeNumber: Int
) {
    val alternate = withContext(Dispatchers.IO) {
        runCatching {
            VodUrlResolver.resolveHdFallbackSeriesEpisodeUrl(
                ctx = this@applyHdPreference,
                seriesName = seriesName,
                seasonNumber = seasonNumber,
                episodeNumber = episodeNumber,
                excludeIds = emptySet()
            )
        }.getOrNull()
    }
    // A blank URL counts as no result and leaves the existing extra untouched.
    if (alternate != null && alternate.url.isNotBlank()) {
        launchIntent.putExtra("extra_stream_url", alternate.url)
        InternalLogBuffer.log("PLAYBACK", "HD_PREFERRED series → ${alternate.url}")
    }
    fireLaunch()
}
