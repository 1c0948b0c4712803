package com.obrivio.tv.ui

import android.content.Context

/**
 * Local-only result: the catalog intersected with the local movie and
 * series keys.
 */
internal suspend fun ActorResultsOverlay.loadLocalIntersection(
    ctx: Context,
    localM: Set<String>,
    localS: Set<String>
): ActorResultsOverlay.Loaded = intersectCatalog(ctx, localM, localS)
