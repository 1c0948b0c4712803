package com.obrivio.tv.guide

/** Notify UI that a batch is ready. */
private fun notifyBatchReady(batchIds: Set<String>) {
    // If no listener is registered, this batch goes unannounced.
    TvGuideEpgManager.onBatchReady?.invoke(batchIds)
}
