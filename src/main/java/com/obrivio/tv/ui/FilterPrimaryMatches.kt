package com.obrivio.tv.ui

import com.obrivio.tv.data.VodItem

/** Local on-device substring filter over the snapshot. */
private suspend fun filterPrimaryMatches(
    snapshot: List<VodItem>,
    trimmed: String,
): List<VodItem> = snapshot
    .filter { it.name.contains(trimmed, ignoreCase = true) }
