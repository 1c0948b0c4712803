/*
 * Counts cached live channels, movies and series for the primary provider on the IO dispatcher and
 * writes a summary, or a prompt to browse, into the given text view.
 */
package com.obrivio.tv.ui

import android.widget.TextView
import com.obrivio.tv.data.PerProviderLiveCache
import com.obrivio.tv.data.PerProviderVodCache
import com.obrivio.tv.data.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updatePrimaryStats(
    statsText: TextView,
    activity: CredentialsActivity,
    primary: Provider
) {
    // Both caches are built inside the IO block, so their construction and all three counts stay
    // off the caller's thread.
    val (liveCount, movieCount, seriesCount) = withContext(Dispatchers.IO) {
        val live = PerProviderLiveCache(activity)
        val vod = PerProviderVodCache(activity)
        Triple(
            live.countChannels(primary.id),
            vod.countItems(primary.id, PerProviderVodCache.Mode.MOVIES),
            vod.countItems(primary.id, PerProviderVodCache.Mode.SERIES)
        )
    }
    // The prompt needs all three counts at zero or below; one positive count shows all three, e.g.
    // 1234, 0, 5 gives 1,234 channels, 0 movies, 5 series.
    val text = if (liveCount <= 0 && movieCount <= 0 && seriesCount <= 0) {
        "No content cached yet — tap Browse to fetch"
    } else {
        "%,d channels  •  %,d movies  •  %,d series".format(
            liveCount, movieCount, seriesCount
        )
    }
    statsText.text = text
}
