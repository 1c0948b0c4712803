/*
 * Loops while the manager is started, restarting peer discovery every 900,000 ms.
 */
package com.obrivio.tv.ui.remote

import kotlinx.coroutines.delay

/**
 * 新しい peer を拾う。**15分**間隔。
 */
private suspend fun runPeriodicDiscovery() {
    while (PlaybackLanSyncManager.started.get()) {
        delay(900_000L)
        // A null appContext skips only this round, and the loop keeps waiting.
        val c = PlaybackLanSyncManager.appContext ?: continue
        PlaybackLanSyncManager.startDiscovery(c)
    }
}
