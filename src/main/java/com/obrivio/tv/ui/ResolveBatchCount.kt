package com.obrivio.tv.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Resolve a range of the queue in parallel and report how many items ended up
// with a non-blank resolvedUrl.
internal suspend fun CoroutineScope.resolveBatchCount(activity: TrailerModeActivity, start: Int, end: Int): Int {
    if (start >= end.coerceAtMost(activity.queue.size)) return 0
    // Clamping end keeps a batch near the tail within the queue.
    val slice = activity.queue.subList(start, end.coerceAtMost(activity.queue.size))
    slice.map { async { activity.safeResolveItem(it) } }.awaitAll()
    // Counted after awaitAll, so every item has finished resolving.
    return slice.count { !it.resolvedUrl.isNullOrBlank() }
}
