package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.admin.AdminHeartbeat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Heartbeat failures are swallowed. The status line is re-rendered one second later either way.
 */
internal suspend fun TvBoxHomeActivity.refreshActivationOverlay() {
    // Force a heartbeat immediately so the activation state is refreshed
    // right now.
    runCatching { AdminHeartbeat.sendHeartbeatNow(this@refreshActivationOverlay) }
    // Re-render the cloud status line a moment after the heartbeat
    // returns so the overlay reflects the fresh server response.
    delay(1000)
    // Rendering touches views, so it is switched onto the main thread.
    withContext(Dispatchers.Main) {
        this@refreshActivationOverlay.renderCloudStatusLine()
    }
}
