package com.obrivio.tv.ui

import android.content.Context

/**
 * Full-mode result: the catalog intersected with the union of the local
 * and live movie keys and the union of the local and live series keys.
 */
internal suspend fun ActorResultsOverlay.loadFullIntersection(
    ctx: Context,
    localM: Set<String>,
    liveM: Set<String>,
    localS: Set<String>,
    liveS: Set<String>
): ActorResultsOverlay.Loaded = intersectCatalog(ctx, localM + liveM, localS + liveS)
