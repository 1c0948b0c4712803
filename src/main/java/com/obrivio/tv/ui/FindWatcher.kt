package com.obrivio.tv.ui

import com.obrivio.tv.data.HouseholdWatch
import com.obrivio.tv.ui.DVR.DvrActiveBeacon

/** Looks up the current watcher on the target device. Null when there is none or the lookup fails. */
internal fun PlayerActivity.findWatcher(target: DvrActiveBeacon.Online): HouseholdWatch.Watcher? =
    runCatching { HouseholdWatch.getWatcher(this, target.deviceId) }.getOrNull()
