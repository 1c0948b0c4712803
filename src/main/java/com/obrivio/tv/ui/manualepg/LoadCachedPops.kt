package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.LiveChannelSnapshot

/** Cached catalog after making sure live channels are loaded; empty on failure. */
internal suspend fun loadCachedPops(activity: ScheduleSearchActivity): List<SeasonPassDiscover.PopShow> {
    // A failed channel load is ignored, and the cached catalog is read anyway.
    runCatching { LiveChannelSnapshot.ensureLoaded(activity) }
    return runCatching { SeasonPassDiscover.cached(activity) }.getOrDefault(emptyList())
}
