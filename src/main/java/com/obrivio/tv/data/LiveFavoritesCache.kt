package com.obrivio.tv.data

import android.content.Context
import com.obrivio.tv.ui.remote.InternalLogBuffer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Disk + memory snapshot of Live Favorites.
 */
object LiveFavoritesCache {

    private const val FILE_NAME = "live_favorites_v1.json"
    private const val TAG = "LiveFavCache"

    /** Pre-loaded favorites, available immediately. Updated on every [saveSnapshot]. */
    @Volatile private var memCache: List<XtreamChannel>? = null

    private val lock = Any()
    private val writeLock = Any()

    /** Returns the in-memory favorites, or null if none are loaded. */
    fun get(): List<XtreamChannel>? = memCache

    private fun setIfEmpty(list: List<XtreamChannel>): Boolean {
        synchronized(lock) {
            if (memCache != null) return false
            memCache = list
            return true
        }
    }

    /**
     * Loads the disk snapshot into memory unless favorites are already in memory.
     */
    suspend fun preload(context: Context) {
        withContext(Dispatchers.IO) {
            // Skipping the load keeps newer in-memory state from toggles or saves from being
            // replaced by the older disk copy.
            if (memCache != null) return@withContext
            val file = File(context.cacheDir, FILE_NAME)
            if (!file.exists()) return@withContext
            val start = System.currentTimeMillis()
            try {
                val arr = JSONArray(file.readText())
                val list = ArrayList<XtreamChannel>(arr.length())
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    list.add(
                        XtreamChannel(
                            id = o.optString("id"),
                            name = o.optString("name"),
                            streamId = o.optString("streamId"),
                            streamIcon = o.optString("streamIcon"),
                            categoryId = o.optString("categoryId"),
                        ),
                    )
                }
                // An empty array leaves memCache null, so get() keeps returning null rather than
                // an empty list.
                if (list.isNotEmpty() && setIfEmpty(list)) {
                    InternalLogBuffer.log(
                        TAG,
                        "pre-loaded ${list.size} favs from disk in ${System.currentTimeMillis() - start}ms",
                    )
                }
            } catch (e: Throwable) {
                // Any parse failure removes the file, so the next preload does not fail on it
                // again. Missing keys do not land here because optString returns an empty string.
                InternalLogBuffer.log(TAG, "corrupt snapshot — deleting", e)
                file.delete()
            }
        }
    }

    /**
     * Updates the in-memory cache and writes the snapshot to disk; failures are logged and returned.
     */
    suspend fun saveSnapshot(
        context: Context,
        favorites: List<XtreamChannel>,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        writeSnapshot(context, favorites, onlyIfCurrent = false)
    }

    private fun writeSnapshot(
        context: Context,
        favorites: List<XtreamChannel>,
        onlyIfCurrent: Boolean,
    ): Result<Unit> {
        return synchronized(writeLock) {
        // Memory is set before the write, so it holds the new favorites even when the disk write
        // fails.
        synchronized(lock) {
            if (onlyIfCurrent && memCache !== favorites) return Result.success(Unit)
            memCache = favorites
        }

        runCatching {
            val arr = JSONArray()
            for (f in favorites) {
                arr.put(
                    JSONObject().apply {
                        put("id", f.id)
                        put("name", f.name)
                        put("streamId", f.streamId)
                        put("streamIcon", f.streamIcon)
                        put("categoryId", f.categoryId)
                    },
                )
            }

            val dest = File(context.applicationContext.cacheDir, FILE_NAME)
            dest.writeText(arr.toString())

            InternalLogBuffer.log(TAG, "snapshot saved — ${favorites.size} favs")
        }.onFailure { e ->
            InternalLogBuffer.log(TAG, "saveSnapshot failed", e)
        }
        }
    }

    /**
     * Call this after a favorite is toggled. Updates both the in-memory
     * cache and the disk snapshot in one step.
     */
    fun onFavoriteToggled(
        context: Context,
        channel: XtreamChannel,
        isNowFavorite: Boolean,
        scope: CoroutineScope,
    ) {
        // Copies the current list so a list already handed out by get() is never mutated. Readers
        // only ever see a whole new list once it is assigned.
        val base = memCache?.toMutableList() ?: ArrayList()
        if (isNowFavorite) {
            // New favorites go to the front. A channel whose id is already present is not added a
            // second time.
            if (base.none { it.id == channel.id }) base.add(0, channel)
        } else {
            base.removeAll { it.id == channel.id }
        }

        // Update in-memory immediately
        synchronized(lock) { memCache = base }

        // Persist off main thread; skipped if a later change has replaced this list
        scope.launch(Dispatchers.IO) {
            writeSnapshot(context, base, onlyIfCurrent = true)
        }
    }

    /** Clears the in-memory cache and deletes the disk snapshot. */
    fun clear(context: Context) {
        memCache = null
        runCatching {
            File(context.cacheDir, FILE_NAME).delete()
        }
    }
}
