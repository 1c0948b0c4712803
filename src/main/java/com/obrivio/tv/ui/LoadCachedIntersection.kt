package com.obrivio.tv.ui

import android.content.Context

/**
 * Rebuilds the catalog result from the movie and series keys of a cached
 * actor entry.
 */
internal suspend fun ActorResultsOverlay.loadCachedIntersection(
    ctx: Context,
    hit: ActorResultsOverlay.ActorCache.Entry
): ActorResultsOverlay.Loaded = intersectCatalog(ctx, hit.movieKeys, hit.seriesKeys)
