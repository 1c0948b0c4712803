/*
 * Loads the live catalog from one of two sources. With all Xtream credentials present it loads the
 * merged catalog and publishes its alternate URLs. Otherwise it downloads an M3U playlist and
 * parses it. Both paths return categories and channels wrapped in a Result.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.LiveAlternateUrls
import com.obrivio.tv.data.MergedLiveCatalog
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.network.M3uParser
import com.obrivio.tv.network.XtreamClient

import okhttp3.Request

internal suspend fun LiveTvActivity.fetchLiveCatalog(
    baseUrl: String,
    username: String,
    password: String,
    m3uUrl: String,
): Result<Pair<List<XtreamCategory>, List<XtreamChannel>>> {
    // All three values must be non-blank, so a blank password alone sends the call down the M3U
    // path even when baseUrl is set.
    val xt = baseUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
    if (!xt) {
        if (m3uUrl.isBlank()) return Result.failure(IllegalStateException("Configure Xtream or M3U source"))
        // The M3U fetch is not wrapped: network and parse errors propagate to the caller.
        val req = Request.Builder().url(m3uUrl).build()
        val body = XtreamClient.sharedHttpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return Result.failure(IllegalStateException("HTTP ${resp.code}"))
            resp.body?.string() ?: ""
        }
        val channels = M3uParser.parse(body)
        // The playlist gives no separate category list, so each distinct categoryId becomes a
        // category whose id and name are the same string.
        val cats = channels.map { it.categoryId }.distinct().map { XtreamCategory(it, it) }
        return Result.success(Pair(cats, channels))
    }
    return try {
        val merged = MergedLiveCatalog.load(applicationContext)
        // An empty merge is treated as a failure so that nothing is published for it.
        if (merged.channels.isEmpty()) {
            Result.failure(IllegalStateException("Merge returned no channels"))
        } else {
            LiveAlternateUrls.publish(merged)
            Result.success(Pair(merged.categories, merged.channels))
        }
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
