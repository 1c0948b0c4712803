package com.obrivio.tv.ui.premium

import com.obrivio.tv.ui.DVR.DvrActiveBeacon

/** Devices a movie could be cast to; empty if the lookup fails. */
internal fun PremiumMovieDetailsActivity.fetchCastDevices(): List<DvrActiveBeacon.Online> =
    try { DvrActiveBeacon.fetchOnline(this) } catch (_: Throwable) { emptyList() }

/**
 * Fetches the online devices for the Send-to-Device picker.
 * Returns an empty list on any failure.
 */
internal fun PremiumSeriesDetailsActivity.fetchCastDevices(): List<DvrActiveBeacon.Online> =
    runCatching { DvrActiveBeacon.fetchOnline(this) }.getOrElse { emptyList() }
