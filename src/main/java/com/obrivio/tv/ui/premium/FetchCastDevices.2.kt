package com.obrivio.tv.ui.premium

import com.obrivio.tv.ui.DVR.DvrActiveBeacon

/**
 * Fetches the online devices for the Send-to-Device picker.
 * Returns an empty list on any failure.
 */
internal fun PremiumSeriesDetailsActivity.fetchCastDevices(): List<DvrActiveBeacon.Online> =
    runCatching { DvrActiveBeacon.fetchOnline(this) }.getOrElse { emptyList() }
