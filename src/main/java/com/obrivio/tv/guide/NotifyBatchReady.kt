package com.obrivio.tv.guide

/**
 * Passes the ids of a finished batch to the onBatchReady listener, if one is set.
 */
fun notifyBatchReady(batchIds: Set<String>) {
    // With no listener set, the ids are silently dropped.
    TvGuideEpgManager.onBatchReady?.invoke(batchIds)
}
