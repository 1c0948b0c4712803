package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodItem

/** Items for the rail of the currently picked mood. */
internal fun PremiumVodView.loadMoodRailItems(): List<VodItem> = moodRailItems(currentMoodKey())
