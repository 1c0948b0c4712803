package com.obrivio.tv.ui.tvbox

/** Pulsación inmediata al admin; los errores se ignoran. */
internal suspend fun TvBoxHomeActivity.sendHeartbeatNowSafely() {
    // runCatching catches every Throwable, including cancellation, so callers never see a failure.
    runCatching {
        com.obrivio.tv.admin.AdminHeartbeat.sendHeartbeatNow(this)
    }
}
