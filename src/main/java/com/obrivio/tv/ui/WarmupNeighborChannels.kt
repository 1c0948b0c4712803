package com.obrivio.tv.ui

import com.obrivio.tv.network.XtreamClient
import okhttp3.Request

/**
 * HEAD-warmup a list of neighbor URLs through the shared OkHttpClient.
 * Blank URLs are skipped. Best-effort: any failure is silently dropped.
 */
internal suspend fun warmupNeighborChannels(urls: List<String>) {
    // URLs are warmed one after another, in list order.
    for (url in urls) {
        if (url.isBlank()) continue
        runCatching {
            // A malformed URL throws here; the outer runCatching drops it and moves to the next
            // URL.
            val request = Request.Builder().url(url).head().build()
            val call = XtreamClient.sharedHttpClient.newCall(request)
            // Opening + closing the connection lets OkHttp resolve the host,
            // connect, and keep the socket in its connection pool.
            runCatching { call.execute().close() }
        }
    }
}
