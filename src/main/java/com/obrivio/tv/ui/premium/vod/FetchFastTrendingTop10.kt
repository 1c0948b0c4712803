/*
 * Builds the fast trending top-ten shelf, or returns null if building throws.
 */
package com.obrivio.tv.ui.premium.vod

internal fun PremiumVodView.fetchFastTrendingTop10(): PremiumVodView.Shelf? =
    runCatching { fastTrendingTop10Shelf() }.getOrNull()
