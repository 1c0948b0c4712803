/*
 * Keeps series-info responses in a process-wide memory cache keyed by trimmed series id, holding
 * at most 24 entries in least-recently-used order and treating entries older than six hours as
 * absent. get and put are synchronized on the object. prewarm checks the cache through has, and on
 * a miss it fetches on the IO dispatcher and stores the result with put, silently dropping any
 * failure.
 */
package com.obrivio.tv.ui

import android.util.LruCache
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SeriesInfoMemoryCache {
    /**
     * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val TTL_MS = 6L * 60L * 60L * 1000L
    private const val MAX_ENTRIES = 24

    private data class Entry(
        val atMs: Long,
        val response: XtreamClient.SeriesInfoResponse
    )

    private val cache = LruCache<String, Entry>(MAX_ENTRIES)

    @Synchronized
    fun get(seriesId: String): XtreamClient.SeriesInfoResponse? {
        val key = seriesId.trim()
        if (key.isBlank()) return null

        val hit = cache.get(key) ?: return null
        /**
         * Expired entries are removed on read, so has evicts them too; an entry exactly TTL_MS old
         * is still returned.
         */
        if (System.currentTimeMillis() - hit.atMs > TTL_MS) {
            cache.remove(key)
            return null
        }

        return hit.response
    }

    @Synchronized
    fun put(seriesId: String, response: XtreamClient.SeriesInfoResponse) {
        val key = seriesId.trim()
        if (key.isBlank()) return
        cache.put(key, Entry(System.currentTimeMillis(), response))
    }

    fun has(seriesId: String): Boolean = get(seriesId) != null

    fun prewarm(
        seriesId: String,
        baseUrl: String,
        username: String,
        password: String,
        scope: CoroutineScope
    ) {
        val key = seriesId.trim()
        if (key.isBlank() || baseUrl.isBlank() || username.isBlank() || password.isBlank()) return
        if (has(key)) return

        scope.launch(Dispatchers.IO) {
            runCatching {
                val client = XtreamClient(baseUrl, username, password)
                client.getSeriesInfoWithDetails(key).getOrThrow()
            }.onSuccess { response ->
                put(key, response)
            }
        }
    }
}
