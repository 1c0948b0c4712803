package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.ui.remote.InternalLogBuffer
import kotlinx.coroutines.delay

/**
 * After [delayMs], reloads the channels once if the fragment is still added, in live mode,
 * and no channels have been loaded.
 */
internal suspend fun TvBoxGuideFragment.healChannelsAfterDelay(delayMs: Long) {
    delay(delayMs)
    // Recheck after the delay, since the fragment may have detached, switched mode or loaded
    // channels meanwhile.
    if (isAdded && allChannels.isEmpty() && currentMode == TvBoxGuideFragment.GuideMode.LIVE) {
        // The attempt count is only read here and never incremented.
        InternalLogBuffer.log("GUIDE_HEAL", "Self-heal retry #$channelHealAttempts — reloading channels")
        loadData()
    }
}
