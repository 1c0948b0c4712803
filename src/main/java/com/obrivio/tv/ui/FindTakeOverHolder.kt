package com.obrivio.tv.ui

import com.obrivio.tv.data.HouseholdWatch

/** The household watcher we'd take over from — the first other device watching, else null. */
internal fun PlayerActivity.findTakeOverHolder(): HouseholdWatch.Watcher? =
    runCatching { HouseholdWatch.othersWatching(this) }.getOrDefault(emptyList()).firstOrNull()
