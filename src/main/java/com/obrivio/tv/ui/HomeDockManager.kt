/*
 * Merges favorite and watch-later ids from preferences into one ordered list of dock items. Each
 * item gets a title and poster from a persisted resolved-favorites JSON cache, the VOD cache, or
 * live channel data. rebuild runs the merge on the IO dispatcher, then back on the caller's scope
 * replaces the shared items list and the adapter contents before calling onComplete. The parsed
 * resolved cache is memoized against its raw string under a lock, and invalidateResolvedCache
 * clears that memo so the next build parses it again.
 */
package com.obrivio.tv.ui

import android.content.SharedPreferences
import androidx.lifecycle.LifecycleCoroutineScope
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ContentIdNormalizer
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.VodCacheStore
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds and serves Favorites/Watch Later dock content.
 */
internal class HomeDockManager(
    private val prefs: AppPreferences,
    private val vodCacheStore: VodCacheStore,
    private val guideCacheStore: GuideCacheStore,
    private val favResolvedPrefs: SharedPreferences,
    private val favResolvedKey: String = "items_v1",
    private val seriesNewStore: SeriesNewStore
) {
    /**
     * Mirrors the list last handed to the adapter and is replaced only inside rebuild's coroutine,
     * after the IO work returns.
     */
    val items: MutableList<FavoritesDockItemUi> = mutableListOf()

    /**
     * Holds the latest rebuild so that a newer call, or cancel, can stop an older one before it
     * writes results.
     */
    private var bootstrapJob: Job? = null

    /**
     * Raw cache string that resolvedCacheParsed was built from; an equal string lets parsing be
     * skipped.
     */
    @Volatile
    private var resolvedCacheRaw: String? = null

    private val resolvedCacheLock = Any()

    @Volatile
    private var resolvedCacheParsed: Map<String, JSONObject> = emptyMap()

    fun rebuild(
        scope: LifecycleCoroutineScope,
        adapter: FavoritesDockAdapter,
        onComplete: () -> Unit = {}
    ) {
        // A cancelled job is stopped when withContext returns, so a stale build never clears items
        // or overwrites the adapter after a newer rebuild starts.
        bootstrapJob?.cancel()
        bootstrapJob = scope.launch {
            // Preference and cache reads happen on IO; the list updates below run on the scope's
            // own dispatcher.
            val updated = withContext(Dispatchers.IO) { buildMergedDockItems() }
            items.clear()
            items.addAll(updated)
            adapter.replaceList(updated)
            onComplete()
        }
    }

    fun cancel() {
        bootstrapJob?.cancel()
    }

    fun invalidateResolvedCache() {
        synchronized(resolvedCacheLock) {
            resolvedCacheRaw = null
            resolvedCacheParsed = emptyMap()
        }
    }

    private fun buildMergedDockItems(): List<FavoritesDockItemUi> {
        val showFav = prefs.showDockFavorites
        val showWl = prefs.showDockWatchLater
        // With both docks hidden, no preferences or caches are read at all.
        if (!showFav && !showWl) return emptyList()

        // Keyed by "type:id", so the same title in favorites and watch later collapses into one
        // seed; insertion order is irrelevant because the seeds are sorted later.
        val seeds = LinkedHashMap<String, MergedDockSeed>()
        fun upsert(
            type: String,
            rawId: String,
            isFav: Boolean,
            isWl: Boolean,
            updatedAt: Long
        ) {
            val id = normalizeContentId(rawId)
            if (id.isBlank()) return
            val key = "$type:$id"
            // The flags are OR'd and the timestamp keeps the maximum, so movie 42 favorited at
            // 1000 and queued at 3000 becomes one seed with both flags and updatedAtMs 3000.
            val existing = seeds.getOrPut(key) {
                MergedDockSeed(type = type, id = id)
            }
            if (isFav) existing.isFavorite = true
            if (isWl) existing.isWatchLater = true
            if (updatedAt > existing.updatedAtMs) existing.updatedAtMs = updatedAt
        }

        if (showFav) {
            // Live favorites carry timestamp 0, so they sort after every movie or series with a
            // positive timestamp.
            prefs.getChannelFavoriteIds().forEach { upsert("live", it, true, false, 0L) }
            prefs.getMovieFavoriteIds().forEach { id -> upsert("movie", id, true, false, prefs.getMovieFavoriteUpdatedAt(id)) }
            prefs.getSeriesFavoriteIds().forEach { id -> upsert("series", id, true, false, prefs.getSeriesFavoriteUpdatedAt(id)) }
        }
        if (showWl) {
            prefs.getMovieWatchLaterIds().forEach { id -> upsert("movie", id, false, true, prefs.getMovieWatchLaterUpdatedAt(id)) }
            prefs.getSeriesWatchLaterIds().forEach { id -> upsert("series", id, false, true, prefs.getSeriesWatchLaterUpdatedAt(id)) }
        }
        if (seeds.isEmpty()) return emptyList()

        val resolvedByKey = loadResolvedFavoritesCache()
        val fallbackVod = loadFallbackVodMeta()
        val fallbackLive = loadFallbackLiveMeta()

        val out = mutableListOf<FavoritesDockItemUi>()
        // Newest first; ties, such as the many zero timestamps, fall back to the type string
        // ("live" < "movie" < "series") and then to the id, so the order is deterministic.
        val sortedSeeds = seeds.values.sortedWith(
            compareByDescending<MergedDockSeed> { it.updatedAtMs }
                .thenBy { it.type }
                .thenBy { it.id }
        )
        for (seed in sortedSeeds) {
            if (seed.type.equals("live", true)) {
                // Live seeds come only from channel favorites, which is why isFavorite is fixed to
                // true; a channel missing from both the live dataset and the guide is dropped.
                val live = fallbackLive[seed.id] ?: continue
                out.add(
                    FavoritesDockItemUi(
                        id = live.channelId,
                        title = live.title,
                        posterUrl = live.iconUrl,
                        type = "live",
                        mode = "live",
                        categoryId = live.categoryId,
                        guidePosition = live.guidePosition,
                        isFavorite = true,
                        isWatchLater = false,
                        updatedAtMs = seed.updatedAtMs
                    )
                )
            } else {
                // Movie and series seeds without a resolvable title and poster are skipped rather
                // than shown blank.
                val vodMeta = resolveDockMeta(seed.type, seed.id, resolvedByKey, fallbackVod) ?: continue
                val isSeries = seed.type.equals("series", true)
                out.add(
                    FavoritesDockItemUi(
                        id = seed.id,
                        title = vodMeta.title,
                        posterUrl = vodMeta.poster,
                        type = seed.type,
                        mode = if (isSeries) "series" else "movies",
                        categoryId = vodMeta.categoryId,
                        guidePosition = 0,
                        containerExt = if (isSeries) null else (vodMeta.ext ?: "mp4"),
                        isNew = isSeries && seriesNewStore.isSeriesNew(seed.id),
                        isFavorite = seed.isFavorite,
                        isWatchLater = seed.isWatchLater,
                        updatedAtMs = seed.updatedAtMs
                    )
                )
            }
            // Caps the dock at 120 items, counting only items actually added, not skipped seeds.
            if (out.size >= 120) break
        }
        return out
    }

    private fun loadResolvedFavoritesCache(): Map<String, JSONObject> {
        val raw = favResolvedPrefs.getString(favResolvedKey, null)?.trim().orEmpty()
        if (raw.isBlank()) return emptyMap()
        // Lock-free fast path on the volatile fields; the same check is repeated inside the lock
        // so that two threads racing on a new string parse it only once.
        if (raw == resolvedCacheRaw) return resolvedCacheParsed
        synchronized(resolvedCacheLock) {
            if (raw == resolvedCacheRaw) return resolvedCacheParsed
            val parsed = mutableMapOf<String, JSONObject>()
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val id = obj.optString("id").trim()
                    val contentKey = obj.optString("contentKey").trim()
                    // Only movie and series entries are kept, matching the non-live seed types.
                    val type = obj.optString("type").trim().lowercase(Locale.getDefault())
                    if (type != "movie" && type != "series") continue
                    // id is preferred; contentKey is used only when id is blank.
                    val rawKey = if (id.isBlank()) contentKey else id
                    val normalized = normalizeContentId(rawKey)
                    if (normalized.isBlank()) continue
                    // A later entry with the same key overwrites an earlier one.
                    parsed["$type:$normalized"] = obj
                }
            } catch (_: Throwable) {}
            resolvedCacheRaw = raw
            resolvedCacheParsed = parsed
            return parsed
        }
    }

    private fun loadFallbackVodMeta(): Map<String, JSONObject> {
        val out = mutableMapOf<String, JSONObject>()
        fun ingest(storeKey: String, type: String) {
            // A failed or empty load simply leaves that type out of the fallback.
            val cached = runCatching { vodCacheStore.load(storeKey) }.getOrNull() ?: return
            for (item in cached.items) {
                val id = normalizeContentId(item.id)
                if (id.isBlank()) continue
                val key = "$type:$id"
                // The first item with a given key wins.
                if (out.containsKey(key)) continue
                out[key] = JSONObject().apply {
                    put("id", id)
                    put("type", type)
                    put("title", item.name)
                    put("poster", item.coverUrl)
                    put("categoryId", item.categoryId)
                    put("ext", item.containerExtension)
                }
            }
        }
        // Keys use the same "movie:" and "series:" prefixes as the seeds, so resolveDockMeta can
        // look up both maps with one key.
        ingest("movies", "movie")
        ingest("series", "series")
        return out
    }

    data class LiveDockMeta(
        val channelId: String,
        val title: String,
        val iconUrl: String,
        val categoryId: String?,
        val guidePosition: Int
    )

    /**
     * Keyed by normalized id; the live dataset is read first and the guide only fills gaps.
     */
    private fun loadFallbackLiveMeta(): Map<String, LiveDockMeta> {
        val out = LinkedHashMap<String, LiveDockMeta>()
        runCatching {
            LivePlaybackManager.getLiveDataset()?.channels.orEmpty().forEach { ref ->
                val id = normalizeContentId(ref.id)
                // The icon starts blank here because the dataset supplies none; the guide pass
                // below may fill it in.
                if (id.isBlank() || out.containsKey(id)) return@forEach
                out[id] = LiveDockMeta(
                    channelId = ref.id,
                    title = ref.name,
                    iconUrl = "",
                    categoryId = ref.categoryId.trim().ifBlank { null },
                    guidePosition = ref.originalIndex.coerceAtLeast(0)
                )
            }
        }

        /**
         * For channels already known, the guide adds only a missing icon or category, keeping the
         * dataset's title and position; guide-only channels use their guide index as
         * guidePosition.
         */
        val guide = runCatching { guideCacheStore.get() }.getOrNull()
        guide?.channels.orEmpty().forEachIndexed { idx, ch ->
            val id = normalizeContentId(ch.id)
            if (id.isBlank()) return@forEachIndexed
            val existing = out[id]
            if (existing != null) {
                out[id] = existing.copy(
                    iconUrl = existing.iconUrl.ifBlank { ch.streamIcon.trim() },
                    categoryId = existing.categoryId ?: ch.categoryId.trim().ifBlank { null }
                )
            } else {
                out[id] = LiveDockMeta(
                    channelId = ch.id,
                    title = ch.name,
                    iconUrl = ch.streamIcon.trim(),
                    categoryId = ch.categoryId.trim().ifBlank { null },
                    guidePosition = idx
                )
            }
        }
        return out
    }

    private fun resolveDockMeta(
        type: String,
        rawId: String,
        resolvedByKey: Map<String, JSONObject>,
        fallbackVod: Map<String, JSONObject>
    ): DockMeta? {
        val id = normalizeContentId(rawId)
        if (id.isBlank()) return null
        val key = "$type:$id"
        // Whichever map holds the key supplies every field; fields are not mixed between the
        // resolved cache and the VOD fallback.
        val obj = resolvedByKey[key] ?: fallbackVod[key] ?: return null
        // Alias lists let entries written with different field names resolve to the same title and
        // poster.
        val title = extractField(obj, "title", "name", "displayName")
        val poster = extractField(obj, "poster", "posterUrl", "coverUrl", "cover", "image", "imageUrl")
        if (title.isBlank() || poster.isBlank()) return null
        // A blank extension becomes null; the item builder then defaults movies to "mp4".
        val ext = extractField(obj, "containerExt", "ext", "containerExtension")
            .ifBlank { null }
        val categoryId = obj.optString("categoryId").trim().ifBlank { null }
        return DockMeta(title = title, poster = poster, ext = ext, categoryId = categoryId)
    }

    /**
     * optString yields an empty string for a missing key, so the first non-blank alias wins and ""
     * means none matched.
     */
    private fun extractField(o: JSONObject, vararg names: String): String {
        for (k in names) {
            val v = o.optString(k).trim()
            if (v.isNotBlank()) return v
        }
        return ""
    }

    companion object {
        /**
         * Every key built here, from preferences, caches and channels alike, goes through this one
         * normalizer, so ids from different sources match.
         */
        fun normalizeContentId(raw: String): String {
            return ContentIdNormalizer.normalize(raw)
        }
    }

    private data class DockMeta(
        val title: String,
        val poster: String,
        val ext: String?,
        val categoryId: String?
    )

    /**
     * Mutable accumulator filled by upsert while favorites and watch-later lists are merged.
     */
    private data class MergedDockSeed(
        val type: String,
        val id: String,
        var isFavorite: Boolean = false,
        var isWatchLater: Boolean = false,
        var updatedAtMs: Long = 0L
    )
}
