/*
 * Fetches VOD categories and streams from an Xtream server at the same time. Both outcomes are
 * folded into one Result that holds the pair or the first failure.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Parallel catalog fetch for VOD lists. */
private suspend fun CoroutineScope.loadVodFastResult(
    baseUrl: String,
    username: String,
    password: String,
): Result<Pair<List<XtreamCategory>, List<VodItem>>> {
    // Blank credentials fail at once, before any client is built.
    if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) {
        return Result.failure(IllegalStateException("Configure Xtream credentials in Settings"))
    }
    val client = XtreamClient(baseUrl, username, password)
    // Both requests start before either is awaited, so they run in parallel in the caller's scope.
    val catsDeferred = async { client.getVodCategories() }
    val itemsDeferred = async { client.getVodStreams() }
    val cats = catsDeferred.await()
    val items = itemsDeferred.await()
    return if (cats.isSuccess && items.isSuccess) {
        Result.success(cats.getOrThrow() to items.getOrThrow())
    } else {
        // A category error wins over a stream error. The generic exception is only a fallback.
        Result.failure(
            cats.exceptionOrNull() ?: items.exceptionOrNull() ?: IllegalStateException("Failed to load VOD"),
        )
    }
}
