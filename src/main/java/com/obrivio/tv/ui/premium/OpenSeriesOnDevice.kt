package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.HouseholdWatch
import com.obrivio.tv.ui.DVR.DvrActiveBeacon

/**
 * Tells the chosen device to open this series, passing along this
 * device's name through the household-watch broker.
 */
internal fun PremiumSeriesDetailsActivity.openSeriesOnDevice(target: DvrActiveBeacon.Online) {
    // The last argument is this device's own name; the target is addressed only by deviceId.
    HouseholdWatch.sendOpenSeries(this, target.deviceId, seriesId, seriesName, categoryId, DvrActiveBeacon.deviceName(this))
}
