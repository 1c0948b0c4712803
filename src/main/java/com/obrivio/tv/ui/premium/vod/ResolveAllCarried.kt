package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodItem

/**
 * Resolves every collection item to its provider row, keeping the carried
 * index ↔ resolved row mapping (an item that fails to resolve is null).
 */
internal suspend fun CollectionDetailActivity.resolveAllCarried(): List<Pair<Int, VodItem?>> =
    collection.items.mapIndexed { carried, item ->
        carried to runCatching { CollectionResolver.resolveCarried(this, item) }.getOrNull()
    }
