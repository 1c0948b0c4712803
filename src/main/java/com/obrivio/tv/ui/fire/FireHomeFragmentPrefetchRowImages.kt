/*
 * Prefetches tile images for up to sixteen row items (eight while startup settles), each on its
 * own IO coroutine, awaiting all.
 */
package com.obrivio.tv.ui.fire

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun FireHomeFragment.prefetchRowImages(row: FireRowSection, scope: CoroutineScope) {
    row.items.take(if (isStartupSettling()) 8 else 16).map { item ->
        scope.launch(Dispatchers.IO) { prefetchRowImage(item, this) }
    }.forEach { it.join() }
}
