/*
 * Repeatedly flushes pending sync with true, skipping rounds while playback is active, until
 * started turns false.
 */
package com.obrivio.tv.ui.remote

import kotlinx.coroutines.delay

/**
 * 起動後 **10分** 経過ののちは **10分** 間隔で、アクティブ再生中は取得しない。
 */
private suspend fun runPeriodicPull() {
    // Returns at once if not started, and the first flush comes only after 600,000 ms.
    if (!PlaybackLanSyncManager.started.get()) return
    delay(600_000L)
    while (true) {
        PlaybackLanSyncManager.appContext?.let { c ->
            if (!PlaybackLanSyncManager.playbackActive.get()) {
                PlaybackLanSyncManager.flushPending(
                    c,
                    true,
                )
            }
        }
        // Stopping during the wait still allows one more attempt before this check ends the loop.
        if (!PlaybackLanSyncManager.started.get()) return
        delay(600_000L)
    }
}
