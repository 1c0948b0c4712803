/*
 * Fills RemoteDataProvider with movie and series listings from the local VOD cache on a background
 * IO coroutine. For each kind the cached categories become remote category records, and the items
 * are grouped into lists by category id. A missing cache entry skips that kind, and any exception
 * ends the run with a warning.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.VodCacheStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object RemotePrewarm {
    private const val TAG = "RemotePrewarm"
    /**
     * SupervisorJob keeps one failed run from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun run(context: Context) {
        val app = context.applicationContext
        scope.launch {
            try {
                val cache = VodCacheStore(app)

                // Movies
                val moviesCached = cache.load("movies")
                if (moviesCached != null) {
                    val categories = moviesCached.categories.map { RemoteDataProvider.RemoteVodCategory(it.id, it.name) }
                    // Items with a blank id or category id are dropped; example: items in
                    // categories "1", "1" and "2" give a key "1" with two items and a key "2" with
                    // one.
                    val map = moviesCached.items
                        .filter { it.id.isNotBlank() && it.categoryId.isNotBlank() }
                        .groupBy { it.categoryId }
                        .mapValues { (_, list) -> list.map { RemoteDataProvider.RemoteVodItem(it.id, it.name, it.coverUrl) } }
                    RemoteDataProvider.updateVodMovies(categories, map)
                }

                // Series
                val seriesCached = cache.load("series")
                // Series are handled the same way, but if the movie step throws, this step is
                // skipped.
                if (seriesCached != null) {
                    val categories = seriesCached.categories.map { RemoteDataProvider.RemoteVodCategory(it.id, it.name) }
                    val map = seriesCached.items
                        .filter { it.id.isNotBlank() && it.categoryId.isNotBlank() }
                        .groupBy { it.categoryId }
                        .mapValues { (_, list) -> list.map { RemoteDataProvider.RemoteVodItem(it.id, it.name, it.coverUrl) } }
                    RemoteDataProvider.updateVodSeries(categories, map)
                }

                // Logged even when neither cache held data.
                Log.i(TAG, "Remote prewarm complete (from cache)")
            } catch (t: Throwable) {
                Log.w(TAG, "Remote prewarm failed", t)
            }
        }
    }
}
