package com.obrivio.tv.data.watchnext

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.WatchNextProgram
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.device.DeviceProfileRegistry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Publishes "Continue Watching" entries to the Android TV **Watch Next**
 * row, read from the [VodProgressStore].
 *
 * **Usage.** Call [requestSync] from anywhere after playback position
 * changes — calls arriving within [DEBOUNCE_MS] of the previous run are
 * dropped, and syncs run on a background thread, so the player UI thread
 * is never blocked.
 *
 * **Identity.** Each row we own is tagged with
 * `hudsontv::<PlaybackProgress.contentKey>` in the
 * `internal_provider_id` column. This is how the next sync finds (or
 * fails to find) the previously-inserted row for an item — we never
 * touch rows we didn't write.
 *
 * **Opt-out.** When [com.obrivio.tv.data.AppPreferences.watchNextEnabled]
 * is false, [sync] does nothing.
 */
object WatchNextSync {

    private const val TAG = "WatchNextSync"
    private const val KEY_PREFIX = "hudsontv::"
    /** Private scheme for the Watch Next deep link. */
    private const val INTENT_SCHEME = "hudsontvwn"
    private const val MAX_ITEMS = 20
    /**
     * Minimum interval between syncs started by [requestSync]; calls
     * arriving sooner are ignored.
     */
    private const val DEBOUNCE_MS = 4_000L

    @Volatile private var lastRunElapsed: Long = 0L
    /**
     * A single worker runs syncs one after another, so two syncs never interleave their queries,
     * inserts and deletes.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Debounced, async refresh. Safe to call on every position save.
     */
    fun requestSync(context: Context) {
        val now = SystemClock.elapsedRealtime()
        // Dropped calls are not rescheduled. A change saved inside the window only reaches the row
        // on a later call.
        if (now - lastRunElapsed < DEBOUNCE_MS) return
        lastRunElapsed = now
        // The application context keeps the queued task from holding on to an Activity.
        val appCtx = context.applicationContext
        exec.execute {
            runCatching { sync(appCtx) }
                .onFailure { Log.w(TAG, "sync failed: ${it.message}") }
        }
    }

    /** Queue a sync right away, bypassing the debounce. */
    fun syncNow(context: Context) {
        // This restarts the debounce window, so requestSync calls within DEBOUNCE_MS after this
        // are dropped.
        lastRunElapsed = SystemClock.elapsedRealtime()
        val appCtx = context.applicationContext
        exec.execute {
            runCatching { sync(appCtx) }
                .onFailure { Log.w(TAG, "sync failed: ${it.message}") }
        }
    }

    /**
     * True only on Android O+, when the user has not opted out, on
     * non-Amazon devices, and when RAM is unknown or at least 2560 MB.
     */
    private fun supported(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        if (!AppPreferences.get(context).watchNextEnabled) return false
        // Skip Amazon devices entirely.
        val brand = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        if ("amazon" in brand) return false
        // Any failure reading the profile becomes 0, which counts as unknown and is allowed.
        val ramMb = runCatching {
            DeviceProfileRegistry.current(context).totalRamMb
        }.getOrNull()?.toLong() ?: 0L
        // Unknown RAM (below 1) is allowed; otherwise require 2560 MB.
        return ramMb < 1L || ramMb >= 2560L
    }

    private fun sync(context: Context) {
        if (!supported(context)) return
        val resolver = context.contentResolver
        // For a 6,000,000 ms item the filters below keep it only when position is above 120,000 ms
        // and below 5,700,000 ms.
        val store = VodProgressStore(context)

        // Prune entries we'd never want to surface as "continue watching":
        //   - finished
        //   - 60 s long or shorter
        //   - at most 2 % in, or at least 95 % in
        // MAX_ITEMS cap keeps the row tidy.
        val wanted = store.listRecent(store.activeProfileId, MAX_ITEMS * 3)
            .asSequence()
            .filter { !it.completed }
            .filter { it.durationMs > 60_000L }
            .filter { it.positionMs > (it.durationMs * 0.02).toLong() }
            .filter { it.positionMs < (it.durationMs * 0.95).toLong() }
            .take(MAX_ITEMS)
            .toList()

        // Index every row we wrote on a prior run so we can update in
        // place instead of deleting + reinserting.
        val existingByContentKey = queryOurs(resolver)
        // Holds prefixed keys so it compares directly with the keys of existingByContentKey.
        val wantedKeys = HashSet<String>(wanted.size)

        var inserted = 0
        var updated = 0
        var failed = 0

        for (p in wanted) {
            val providerKey = KEY_PREFIX + p.contentKey
            wantedKeys.add(providerKey)
            val values = buildProgram(p).toContentValues()
            val existingId = existingByContentKey[providerKey]
            if (existingId != null) {
                val updatedRows = runCatching {
                    resolver.update(
                        TvContractCompat.buildWatchNextProgramUri(existingId),
                        values, null, null,
                    )
                }.onFailure { e ->
                    Log.w(TAG, "update failed '${p.title}': ${e.message}")
                }.getOrDefault(0)
                // An update that matches no rows, such as one whose row was removed since
                // queryOurs ran, counts as failed and is not re-inserted now. The next sync won't
                // find that key, so it inserts a fresh row.
                if (updatedRows > 0) updated++ else failed++
            } else {
                val insertedUri = runCatching {
                    resolver.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, values)
                }.onFailure { e ->
                    Log.w(TAG, "insert failed '${p.title}': ${e.message}")
                }.getOrNull()
                if (insertedUri != null) inserted++ else failed++
            }
        }

        // Evict our rows whose contentKey is no longer in the shortlist.
        var removed = 0
        for ((key, rowId) in existingByContentKey) {
            if (key in wantedKeys) continue
            runCatching {
                resolver.delete(TvContractCompat.buildWatchNextProgramUri(rowId), null, null)
            }
            // This counts delete attempts, and a delete that throws is still counted.
            // confirmedRows below shows what actually remains.
            removed++
        }
        // Post-write count — what's actually in the DB right now.
        val confirmedRows = queryOurs(resolver).size
        Log.i(TAG, "Watch Next: wanted=${wanted.size} inserted=$inserted updated=$updated " +
            "failed=$failed removed=$removed confirmedRows=$confirmedRows")
    }

    /** Map of internal provider id → watch_next_program row id for rows we own. */
    private fun queryOurs(resolver: ContentResolver): Map<String, Long> {
        val out = HashMap<String, Long>()
        val projection = arrayOf(
            TvContractCompat.WatchNextPrograms._ID,
            TvContractCompat.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID,
        )
        val cursor = runCatching {
            resolver.query(
                TvContractCompat.WatchNextPrograms.CONTENT_URI,
                projection, null, null, null,
            )
        }.getOrNull()
        cursor?.use { c ->
            val idCol = c.getColumnIndex(TvContractCompat.WatchNextPrograms._ID)
            val keyCol = c.getColumnIndex(
                TvContractCompat.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID,
            )
            // With either column absent, or the query failing, the map is empty. Every wanted item
            // is then inserted as new and nothing is evicted.
            if (idCol < 0 || keyCol < 0) return out
            while (c.moveToNext()) {
                val pid = c.getString(keyCol) ?: continue
                // This prefix check is what keeps update and delete limited to rows this object
                // wrote.
                if (!pid.startsWith(KEY_PREFIX)) continue
                // If several rows share one provider id, the later row id replaces the earlier
                // one, so only one row per key is updated or kept.
                out[pid] = c.getLong(idCol)
            }
        }
        return out
    }

    private fun buildProgram(p: VodProgressStore.PlaybackProgress): WatchNextProgram {
        // Series row when we have enough metadata to deep-link to the
        // *show* rather than to a single episode. Only fall back to the
        // episode target when we have no series identity.
        val isSeries = p.contentType.equals("series", ignoreCase = true) ||
            !p.episodeId.isNullOrBlank() ||
            !p.seriesId.isNullOrBlank()

        // Tile title: prefer the *series* name for episodes (cleaner,
        // recognisable) and append the episode name when we have one.
        val tileTitle = if (isSeries) {
            val series = p.seriesName?.takeIf { it.isNotBlank() } ?: p.title ?: "Continue watching"
            // The episode part is dropped when it equals the series name, avoiding "X • X".
            val episode = p.title?.takeIf { it.isNotBlank() && it != series }
            if (episode != null) "$series • $episode" else series
        } else {
            p.title?.takeIf { it.isNotBlank() } ?: "Continue watching"
        }

        // Target id:
        //  - series → the show (series id, then episode id, then contentKey)
        //  - movie  → the movie itself (movie id, then contentKey)
        val targetId = if (isSeries) {
            // isSeries can hold from contentType alone, with neither id set, so contentKey is the
            // last fallback.
            p.seriesId ?: p.episodeId ?: p.contentKey
        } else {
            p.movieId ?: p.contentKey
        }
        val intent = Uri.Builder()
            .scheme(INTENT_SCHEME)
            .authority("resume")
            .appendQueryParameter("type", if (isSeries) "series" else "movie")
            .appendQueryParameter("id", targetId)
            .appendQueryParameter("key", p.contentKey)
            .build()

        val builder = WatchNextProgram.Builder()
            .setTitle(tileTitle)
            .setType(if (isSeries) TvContractCompat.PreviewProgramColumns.TYPE_TV_EPISODE
                     else TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
            .setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
            .setLastEngagementTimeUtcMillis(p.lastUpdatedEpochMs)
            .setInternalProviderId(KEY_PREFIX + p.contentKey)
            .setIntentUri(intent)

        // Only set duration / position when they fit in signed Int32.
        if (p.durationMs in 1L..(Integer.MAX_VALUE.toLong())) {
            builder.setDurationMillis(p.durationMs.toInt())
        }
        if (p.positionMs in 1L..(Integer.MAX_VALUE.toLong())) {
            builder.setLastPlaybackPositionMillis(p.positionMs.toInt())
        }
        p.poster?.takeIf { it.isNotBlank() }?.let {
            // If parsing or setting the poster throws, the aspect ratio is skipped too and the row
            // is built without art.
            runCatching {
                builder.setPosterArtUri(Uri.parse(it))
                builder.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_MOVIE_POSTER)
            }
        }
        return builder.build()
    }
}
