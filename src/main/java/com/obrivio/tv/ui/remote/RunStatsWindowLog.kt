/*
 * Every 60,000 ms this takes a snapshot of the manager's request and byte counters, zeroes them,
 * and writes them to the internal log with the current leader.
 */
package com.obrivio.tv.ui.remote

import kotlinx.coroutines.delay

/** 1分間の requestCount / 送受バイト / 現リーダーを [InternalLogBuffer] に出し、ウィンドウをリセットする。 */
private suspend fun runStatsWindowLog() {
    // Returns at once when not started, so the first report comes only a full minute after start.
    if (!PlaybackLanSyncManager.started.get()) return
    delay(60_000L)
    while (true) {
        val req = PlaybackLanSyncManager.reqCountWindow
        val s = PlaybackLanSyncManager.bytesSentWindow
        val r = PlaybackLanSyncManager.bytesRecvWindow
        // Zeroing right after the read starts the next window, so each line covers one interval.
        PlaybackLanSyncManager.reqCountWindow = 0L
        PlaybackLanSyncManager.bytesSentWindow = 0L
        PlaybackLanSyncManager.bytesRecvWindow = 0L
        val leader = PlaybackLanSyncManager.currentLeaderDeviceId(PlaybackLanSyncManager.appContext)
        InternalLogBuffer.log("SYNC", "[SYNC] requestCount/minute=$req bytesSent=$s bytesReceived=$r leader=$leader")
        // Stopping during the wait still allows one more report before this check ends the loop.
        if (!PlaybackLanSyncManager.started.get()) return
        delay(60_000L)
    }
}
