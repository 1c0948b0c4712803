package com.obrivio.tv

import com.obrivio.tv.share.ShareDirectory

/**
 * Sync this device's share directory entry.
 * Failures are silently caught.
 */
internal suspend fun syncShareDirectory(app: HudsonTvApp) {
    // The result is dropped, so callers continue whatever the sync outcome.
    runCatching { ShareDirectory.syncSelf(app) }
}
