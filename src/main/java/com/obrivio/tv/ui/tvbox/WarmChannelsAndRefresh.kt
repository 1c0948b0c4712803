package com.obrivio.tv.ui.tvbox

import android.content.Context
import com.obrivio.tv.guide.TvGuideEpgManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Warm the given channel IDs, then — on the Main dispatcher — tell the
 * Fragment to refresh the guide while keeping focus. Failures in either
 * step are ignored.
 */
internal suspend fun warmChannelsAndRefresh(
    warmCtx: android.content.Context?,
    warmIds: List<String>,
    fragment: TvBoxGuideFragment
) {
    try {
        // A null warmCtx throws at !! and is swallowed, so the refresh below still runs.
        TvGuideEpgManager.warmChannels(warmCtx!!, warmIds)
    } catch (e: Throwable) {}

    // The refresh always runs on the Main dispatcher.
    withContext(Dispatchers.Main) {
        try { fragment.refreshEpgPreservingFocus() } catch (e: Throwable) {}
    }
}
