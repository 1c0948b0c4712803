package com.obrivio.tv.ui.manualepg

/** Fresh popular list; empty on failure. */
internal suspend fun loadFreshPops(activity: ScheduleSearchActivity): List<SeasonPassDiscover.PopShow> {
    // Any exception from popular yields an empty list instead of propagating.
    return runCatching { SeasonPassDiscover.popular(activity) }.getOrDefault(emptyList())
}
