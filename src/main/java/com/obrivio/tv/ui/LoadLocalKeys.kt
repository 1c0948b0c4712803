package com.obrivio.tv.ui

/**
 * Local index keys for the cleaned actor name, as (movie keys, series keys).
 */
internal suspend fun ActorResultsOverlay.loadLocalKeys(clean: String): Pair<Set<String>, Set<String>>? =
    localKeys(clean)
