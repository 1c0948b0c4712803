/*
 * Loads metadata for the next row's leading items on parallel IO coroutines, one while startup
 * settles, otherwise three, then waits.
 */
package com.obrivio.tv.ui.fire

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun FireHomeFragment.prefetchNextRowMetadata(next: FireRowSection, scope: CoroutineScope) {
    next.items.take(if (isStartupSettling()) 1 else 3).map { item ->
        scope.launch(Dispatchers.IO) { prefetchTmdbItem(item, this) }
    }.forEach { it.join() }
}
