/*
 * Refreshes the live channel snapshot and the sports notifier, ignoring errors from either.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.SportsNotifier

internal fun SportsActivity.refreshLiveAndNotifier() {
    // Warm the upcoming-game notifier too.
    runCatching { LiveChannelSnapshot.ensureLoaded(applicationContext) }
    // Each call is wrapped separately, so a snapshot failure does not skip the notifier refresh.
    runCatching { SportsNotifier.refresh(applicationContext) }
}
