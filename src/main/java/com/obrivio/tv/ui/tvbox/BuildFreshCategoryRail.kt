package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.GuideCacheEntry

/**
 * Builds the category rail from the resolved cache entry, or returns null if that fails.
 */
internal suspend fun TvBoxGuideFragment.buildFreshCategoryRail(resolvedCache: GuideCacheEntry): List<TvBoxGuideFragment.CategoryItem>? {
    // Reset the per-session id snapshots before rebuilding.
    TvBoxGuideFragment.sessionWrestlingIds = null
    TvBoxGuideFragment.sessionSportsMatchIds = null
    // Any exception thrown while building becomes null, so callers must treat null as a failed
    // build.
    return runCatching { buildCategoryRailModel(resolvedCache) }.getOrNull()
}
