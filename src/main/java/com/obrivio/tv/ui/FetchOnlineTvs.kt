package com.obrivio.tv.ui

import com.obrivio.tv.ui.DVR.DvrActiveBeacon

/** The household's TVs currently reported online; empty when the lookup fails. */
internal fun PlayerActivity.fetchOnlineTvs(): List<DvrActiveBeacon.Online> =
    try {
        DvrActiveBeacon.fetchOnline(this)
    } catch (t: Throwable) {
        // Catching Throwable means any failure reads as no TVs online instead of crashing.
        emptyList()
    }
