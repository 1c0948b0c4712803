package com.obrivio.tv.ui

import kotlin.ranges.coerceAtMost

/** Resolve the batch that follows the current item. */
suspend fun TrailerModeActivity.resolveNextBatch() = resolveBatch(idx + 1, (idx + 6).coerceAtMost(queue.size))
