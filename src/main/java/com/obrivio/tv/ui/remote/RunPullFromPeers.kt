/*
 * Non-suspending entry point that starts a digest-gated pull using the application context.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.util.Log

/** プロファイル選択などで **即時** 同期（digest 比較で遅れていれば peer から取得）。 */
internal fun runPullFromPeers(context: Context) {
    val ctx = context.applicationContext
    // When sync is disabled it returns before pulling or logging.
    if (!PlaybackLanSyncManager.isSyncEnabled(ctx)) {
        return
    }
    // The local digest is handed over so pullFromPeersIfBehind can compare it with the peers.
    val mine = PlaybackLanSyncManager.localDigest(ctx)
    PlaybackLanSyncManager.pullFromPeersIfBehind(ctx, mine)
    // The count is read after the pull call returns.
    Log.i("PlaybackLanSync", "SYNC_PULL_ON_PROFILE_SELECT peers=${PlaybackLanSyncManager.peers.size}")
}
