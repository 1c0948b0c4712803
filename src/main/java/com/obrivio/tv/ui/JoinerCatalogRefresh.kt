/*
 * Fetches the movie and series catalogs in parallel and saves each to the local VOD cache under
 * "movies" or "series". Each catalog is handled on its own, so one failing does not stop the other
 * from being saved. The outcomes are only logged.
 */
package com.obrivio.tv.ui

import android.util.Log
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Refreshes the cached movie and series catalogs for a watch-party joiner. */
internal suspend fun CoroutineScope.refreshJoinerCatalog(
    activity: PlayerActivity,
    baseUrl: String,
    username: String,
    password: String,
) {
    // Only the first 40 characters of the URL and 4 of the username are logged.
    Log.i(
        "HudsonWP",
        "JOINER_CATALOG_REFRESH_START base=${baseUrl.take(40)} user=${username.take(4)}***",
    )
    val cacheStore = VodCacheStore(activity)
    val client = XtreamClient(baseUrl, username, password)
    val moviesJob = async {
        val cats = client.getVodCategories()
        val streams = client.getVodStreams()
        // Nothing is written for this catalog unless both the category and stream fetches
        // succeeded.
        if (cats.isSuccess && streams.isSuccess) {
            // A failed save yields false instead of failing the scope.
            runCatching {
                cacheStore.save("movies", cats.getOrThrow(), streams.getOrThrow())
            }.isSuccess
        } else {
            false
        }
    }
    val seriesJob = async {
        val cats = client.getSeriesCategories()
        val series = client.getSeries()
        if (cats.isSuccess && series.isSuccess) {
            runCatching {
                cacheStore.save("series", cats.getOrThrow(), series.getOrThrow())
            }.isSuccess
        } else {
            false
        }
    }
    val movies = moviesJob.await()
    val seriesOk = seriesJob.await()
    Log.i("HudsonWP", "JOINER_CATALOG_REFRESH_DONE movies=$movies series=$seriesOk")
}
