/*
 * Fills the live part of RemoteCatalogStore from the cached guide entry, mapping cached categories
 * and channels to the store's types before a single updateLive call. With no cache entry the store
 * is left as it was, and any exception is logged rather than thrown.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.util.Log

import com.obrivio.tv.data.GuideCacheStore

object RemoteBootstrapper {
    private const val TAG = "RemoteBootstrapper"

    fun bootstrapFromCaches(context: Context) {
        runCatching {
            val entry = GuideCacheStore(context).get()
            if (entry != null) {
                val live = entry.categories.map { c -> RemoteCatalogStore.LiveCategory(c.id, c.name) }
                val chans = entry.channels.map { ch ->
                    RemoteCatalogStore.LiveChannel(ch.categoryId, ch.id, ch.name, ch.streamIcon)
                }
                RemoteCatalogStore.updateLive(live, chans)
                Log.i(TAG, "Bootstrapped LIVE: cats=${live.size} chans=${chans.size}")
            } else {
                Log.i(TAG, "No guide cache found; LIVE not bootstrapped yet.")
            }
        }.onFailure { e ->
            Log.w(TAG, "bootstrapFromCaches failed", e)
        }
    }
}
