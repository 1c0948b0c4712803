/*
 * Calls the view's load and swallows any exception, so callers never see a failure.
 */
package com.obrivio.tv.ui.premium.vod

internal suspend fun loadRetry(view: PremiumVodView) {
    runCatching { view.load() }
}
