/*
 * Returns the featured banner items, or an empty list if loading throws.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodItem

internal fun PremiumVodView.buildFeaturedBanner(): List<VodItem> =
    runCatching { featuredBanner() }.getOrDefault(emptyList())
