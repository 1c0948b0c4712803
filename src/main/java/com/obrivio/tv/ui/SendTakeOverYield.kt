package com.obrivio.tv.ui

import com.obrivio.tv.data.HouseholdWatch
import com.obrivio.tv.ui.DVR.DvrActiveBeacon

/**
 * Send a takeover yield to the holder's device.
 */
internal fun PlayerActivity.sendTakeOverYield(holder: HouseholdWatch.Watcher) {
    // Addressed to the holder's device, carrying this device's name as sender.
    HouseholdWatch.sendYield(this, holder.deviceId, DvrActiveBeacon.deviceName(this))
}
