package com.obrivio.tv.ui

/** Resolve the items that follow the first one right away. */
suspend fun TrailerModeActivity.resolveFirstBatch() = resolveBatch(1, 6)
