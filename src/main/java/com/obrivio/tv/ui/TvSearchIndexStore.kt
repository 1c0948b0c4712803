/*
 * Keeps an in-memory search index of live channels, movies, series and episodes, saves it as JSON
 * under the app files directory, and ranks entries for typed queries and for personal
 * recommendations. The local index is loaded from disk or replaced through setIndex. setIndex
 * publishes the items with their normalized blobs, clears the memo and rebuilds the prefix maps
 * that narrow searchSections to candidate positions. A separate per-kind provider catalog is
 * fetched through XtreamClient, cached on disk for two hours and scanned in full by
 * searchProviderSections. refineFromProvider merges provider matches into the local index and
 * writes it back. All scoring compares text passed through normalize, and shared state lives in
 * volatile fields that are swapped as whole lists.
 */
package com.obrivio.tv.ui

import android.content.Context
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.WatchTrackingStore
import com.obrivio.tv.device.DeviceProfileRegistry
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.Normalizer
import java.util.Locale

internal class TvSearchIndexStore(context: Context) {
    /**
     * Uses the application context, so keeping it in a long-lived store does not hold on to the
     * context the caller passed in.
     */
    internal val appContext = context.applicationContext
    internal val guideCacheStore = GuideCacheStore(appContext)
    internal val vodCacheStore = VodCacheStore(appContext)
    /**
     * Six hours, 21,600,000 ms. The local index counts as fresh up to this age, both when loading
     * the file and in isFresh.
     */
    private val cacheTtlMs = 6L * 60L * 60L * 1000L
    /**
     * Two hours, 7,200,000 ms. This applies to provider catalogs both in memory and on disk.
     */
    private val providerCacheTtlMs = 2L * 60L * 60L * 1000L
    /**
     * Read once, on the first access to any of the size tiers below.
     */
    private val deviceRamMb: Long by lazy {
        DeviceProfileRegistry.current(appContext).totalRamMb
    }
    /**
     * The bands are 1..1535 MB and 1536..3071 MB. A RAM value of 0 or less, or one of 3072 and up,
     * falls to the largest tier. For example, 2048 MB gives 50000.
     */
    internal val maxIndexMovies: Int by lazy {
        when {
            deviceRamMb in 1L..1535L -> 15000
            deviceRamMb in 1536L..3071L -> 50000
            else -> 100000
        }
    }
    /**
     * Uses the same RAM bands as the movie cap. For example, 2048 MB gives 20000.
     */
    internal val maxIndexSeries: Int by lazy {
        when {
            deviceRamMb in 1L..1535L -> 10000
            deviceRamMb in 1536L..3071L -> 20000
            else -> 30000
        }
    }
    /**
     * Applied to each provider kind after sorting by title. For example, a 1024 MB device keeps at
     * most 20000 entries per kind.
     */
    private val maxProviderEntriesPerKind: Int by lazy {
        when {
            deviceRamMb in 1L..1535L -> 20000
            deviceRamMb in 1536L..3071L -> 50000
            else -> 100000
        }
    }
    /**
     * Creates the directory on first access, so the temp file and rename in writeCache have a
     * parent to write into.
     */
    private val cacheFile: File by lazy {
        val dir = File(appContext.filesDir, "index_cache")
        if (!dir.exists()) dir.mkdirs()
        File(dir, "hudson_tv_search_index_v1.json")
    }
    /**
     * Creates the directory on first access, so providerCacheFile paths can be written without
     * further checks.
     */
    private val providerCacheDir: File by lazy {
        File(appContext.filesDir, "provider_search_cache").apply {
            if (!exists()) mkdirs()
        }
    }

    /**
     * Build time of the current local index, and 0 until one is set. isFresh measures age from
     * this value.
     */
    @Volatile
    private var lastBuiltAtMs: Long = 0L

    /**
     * Items and blobs sit in one object, so a reader gets lists of equal length with matching
     * positions from a single volatile read.
     */
    @Volatile
    internal var indexSnapshot: IndexSnapshot = IndexSnapshot(emptyList(), emptyList())
    internal data class IndexSnapshot(
        val items: List<TvSearchEntry>,
        val blobs: List<String>
    )

    /**
     * Per-kind provider lists. Each is replaced together with its blobs and build time by
     * storeProviderEntries, and EPISODE shares the series fields.
     */
    @Volatile
    private var providerMovieItems: List<TvSearchEntry> = emptyList()

    @Volatile
    private var providerSeriesItems: List<TvSearchEntry> = emptyList()

    @Volatile
    private var providerLiveItems: List<TvSearchEntry> = emptyList()

    @Volatile
    private var providerMovieBlobs: List<String> = emptyList()

    @Volatile
    private var providerSeriesBlobs: List<String> = emptyList()

    @Volatile
    private var providerLiveBlobs: List<String> = emptyList()

    /**
     * A build time of 0 means the kind was never loaded, and providerEntriesFresh treats it as
     * stale.
     */
    @Volatile
    private var providerMovieBuiltAtMs: Long = 0L

    @Volatile
    private var providerSeriesBuiltAtMs: Long = 0L

    @Volatile
    private var providerLiveBuiltAtMs: Long = 0L
    /**
     * Guards memoizedResults. Scoring itself runs outside the lock.
     */
    private val memoLock = Any()
    /**
     * Keyed by normalized query, caps and kinds. Each value is the truncated ranked list before
     * grouping. setIndex clears it, and otherwise every distinct key adds an entry.
     */
    private val memoizedResults: LinkedHashMap<String, List<TvSearchResult>> =
        object : LinkedHashMap<String, List<TvSearchResult>>() {}

    /**
     * Both getters read the current snapshot on each access, so two reads may come from different
     * builds.
     */
    private val indexItems: List<TvSearchEntry>
        get() = indexSnapshot.items

    private val normBlobs: List<String>
        get() = indexSnapshot.blobs

    /**
     * Returns true only when the file parses, has a positive build time no older than six hours,
     * and yields at least one valid entry. Any exception, such as malformed JSON, returns false
     * and leaves the current index in place. For example, a cache built seven hours ago returns
     * false.
     */
    fun loadCacheIfFresh(): Boolean {
        return try {
            if (!cacheFile.exists()) return false
            val root = JSONObject(cacheFile.readText(Charsets.UTF_8))
            val builtAt = root.optLong("", 0L)
            if (builtAt <= 0L) return false
            if (System.currentTimeMillis() - builtAt > cacheTtlMs) return false
            val arr = root.optJSONArray("items") ?: JSONArray()
            val parsed = parseEntries(arr)
            // An empty parse is rejected, so a damaged cache never replaces the index with
            // nothing.
            if (parsed.isEmpty()) return false
            // Passes the stored build time rather than the current time, so isFresh keeps
            // measuring from when the cache was built.
            setIndex(parsed, builtAt)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Same as loadCacheIfFresh but ignores age, so a stale cache still fills the index.
     */
    fun loadCacheIfPresent(): Boolean {
        return try {
            if (!cacheFile.exists()) return false
            val root = JSONObject(cacheFile.readText(Charsets.UTF_8))
            // When no positive build time is stored, setIndex records it as is and isFresh then
            // reports false, which lets callers see that a rebuild is due.
            val builtAt = root.optLong("", 0L)
            val arr = root.optJSONArray("items") ?: JSONArray()
            val parsed = parseEntries(arr)
            if (parsed.isEmpty()) return false
            setIndex(parsed, builtAt)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Runs on the IO dispatcher. It returns an empty list when disabled, rate limited, given a
     * normalized query shorter than minQueryLen, or given any blank credential. Otherwise it
     * downloads the full movie and series lists, keeps those whose name scores above 0, merges
     * them into the local index, saves the index and reruns searchSections. Any exception inside
     * runCatching also yields an empty list.
     */
    suspend fun refineFromProvider(
        query: String,
        appPrefs: AppPreferences,
        enabled: Boolean,
        minQueryLen: Int,
        rateLimited: Boolean
    ): List<TvSearchSection> = withContext(Dispatchers.IO) {
        if (!enabled || rateLimited) return@withContext emptyList()
        val normalized = normalize(query)
        // Length is checked after normalize. For example, "  É " becomes "e", which has length 1.
        if (normalized.length < minQueryLen) return@withContext emptyList()
        if (appPrefs.baseUrl.isBlank() || appPrefs.username.isBlank() || appPrefs.password.isBlank()) return@withContext emptyList()
        runCatching {
            val client = XtreamClient(
                appPrefs.baseUrl.trim(),
                appPrefs.username.trim(),
                appPrefs.password.trim()
            )
            val qTokens = normalized.split(' ').filter { it.isNotBlank() }

            // If categories fail to load, the map is empty and matched entries get a blank
            // category title.
            val movieNames = client.getVodCategories().getOrDefault(emptyList()).associate { it.id to it.name }
            val movieMatches = client.getVodStreams().getOrDefault(emptyList())
                .asSequence()
                .filter { item ->
                    val name = item.name.trim()
                    // Uses the same title scoring that scoreTitleWeighted tries first, so a merged
                    // entry also matches by title in the follow-up search.
                    name.isNotBlank() && scoreTitle(normalize(name), normalized, qTokens) > 0
                }
                .map { it.toSearchEntry(TvSearchKind.MOVIE, movieNames[it.categoryId] ?: "") }
                .toList()

            val seriesNames = client.getSeriesCategories().getOrDefault(emptyList()).associate { it.id to it.name }
            val seriesMatches = client.getSeries().getOrDefault(emptyList())
                .asSequence()
                .filter { item ->
                    val name = item.name.trim()
                    name.isNotBlank() && scoreTitle(normalize(name), normalized, qTokens) > 0
                }
                .map { it.toSearchEntry(TvSearchKind.SERIES, seriesNames[it.categoryId] ?: "") }
                .toList()

            val merged = (movieMatches + seriesMatches)
                .distinctBy { "${it.kind}:${it.id}" }

            // With no matches, neither the index nor the cache file is touched.
            if (merged.isEmpty()) return@runCatching emptyList()

            // Local items come first, so distinctBy keeps the existing entry when the provider
            // returns the same kind and id. New entries are appended at the end without
            // re-sorting.
            val all = (indexItems + merged).distinctBy { "${it.kind}:${it.id}" }
            // setIndex clears the memo, so the search below recomputes against the merged index.
            setIndex(all, System.currentTimeMillis())
            writeCache(all, System.currentTimeMillis())
            // Caps are fixed at 7 per section and 24 in total, whatever caps the caller uses
            // elsewhere.
            searchSections(normalized, perSectionCap = 7, totalLimit = 24, filterKinds = null)
        }.getOrDefault(emptyList())
    }

    /**
     * The query is normalized and the memo checked. Candidates from the prefix maps are then
     * scored with scoreTitleWeighted, sorted, cut to totalLimit and grouped by toSections. A blank
     * query or an empty index gives an empty list.
     */
    fun searchSections(
        query: String,
        perSectionCap: Int,
        totalLimit: Int,
        filterKinds: Set<TvSearchKind>?
    ): List<TvSearchSection> {
        val q = normalize(query)
        if (q.isBlank()) return emptyList()
        // Kinds are sorted by enum name, so {SERIES, MOVIE} and {MOVIE, SERIES} both become
        // "MOVIE,SERIES". A null filter becomes "ALL".
        val kindsKey = filterKinds
            ?.sortedBy { it.name }
            ?.joinToString(",")
            ?: "ALL"
        // For example: "star wars|7|24|MOVIE,SERIES".
        val memoKey = "$q|$perSectionCap|$totalLimit|$kindsKey"
        synchronized(memoLock) {
            // A hit skips candidate lookup and scoring entirely.
            memoizedResults[memoKey]?.let { cached ->
                return toSections(cached, perSectionCap)
            }
        }
        // The snapshot is read once so that items and blobs come from the same build even if
        // setIndex runs meanwhile.
        val snapshot = indexSnapshot
        val items = snapshot.items
        val blobs = snapshot.blobs
        if (items.isEmpty() || blobs.isEmpty()) return emptyList()

        val qTokens = q.split(' ').filter { it.isNotBlank() }
        if (qTokens.isEmpty()) return emptyList()

        val candidateIndices = getCandidateIndices(qTokens, items.size)

        val ranked = ArrayList<TvSearchResult>(minOf(totalLimit * 3, candidateIndices.size))
        for (i in candidateIndices) {
            // setIndex publishes the prefix maps after the snapshot, so a concurrent search can
            // use maps from another build. This bound check skips positions past the current list.
            if (i >= items.size) continue
            val entry = items[i]
            // The kind filter applies after candidate lookup and before scoring.
            if (filterKinds != null && entry.kind !in filterKinds) continue
            val score = scoreTitleWeighted(entry, blobs[i], q, qTokens)
            if (score <= 0) continue
            ranked += TvSearchResult(entry = entry, score = score)
        }

        // Equal scores are ordered by lowercase title, so their order does not depend on candidate
        // set order.
        ranked.sortWith(
            compareByDescending<TvSearchResult> { it.score }
                .thenBy { it.entry.title.lowercase() }
        )

        // The truncated view is what gets memoized.
        val limited = if (ranked.size > totalLimit) ranked.subList(0, totalLimit) else ranked

        synchronized(memoLock) {
            // Two concurrent searches with the same key may both compute. The later write is the
            // one kept.
            memoizedResults[memoKey] = limited
        }
        return toSections(limited, perSectionCap)
    }

    /**
     * Both maps go from a two- or three-letter word prefix to ascending positions in
     * indexSnapshot.items. setIndex replaces each map whole.
     */
    @Volatile
    private var prefixIndex2: Map<String, IntArray> = emptyMap()

    @Volatile
    private var prefixIndex3: Map<String, IntArray> = emptyMap()

    /**
     * Intersects each token's candidate positions. Tokens under two characters add no constraint.
     * A longer token uses its three-letter bucket and falls back to the two-letter one. An empty
     * intersection, or one larger than 60% of the index, gives every position instead. For
     * example, with 1000 items an intersection of 700 exceeds 600 and all 1000 are scanned, while
     * 40 keeps just those 40.
     */
    private fun getCandidateIndices(qTokens: List<String>, totalSize: Int): IntArray {
        val index3 = prefixIndex3
        val index2 = prefixIndex2
        var candidateSet: MutableSet<Int>? = null

        for (token in qTokens) {
            if (token.length < 2) continue
            val tokenCandidates: IntArray? = when {
                token.length >= 3 -> index3[token.substring(0, 3)] ?: index2[token.substring(0, 2)]
                else -> index2[token.substring(0, 2)]
            }

            if (tokenCandidates == null) {
                // With no bucket for a prefix, it scans everything rather than nothing, since
                // scoreTitle also matches text inside words.
                return IntArray(totalSize) { it }
            }

            if (candidateSet == null) {
                candidateSet = tokenCandidates.toMutableSet()
            } else {
                candidateSet.retainAll(tokenCandidates.toSet())
            }
        }

        val finalSet = candidateSet
        return if (finalSet.isNullOrEmpty()) {
            IntArray(totalSize) { it }
        } else if (finalSet.size > totalSize * 0.6) {
            IntArray(totalSize) { it }
        } else {
            // Set order is not ascending. That is harmless because results are sorted by score
            // afterwards.
            finalSet.toIntArray()
        }
    }

    /**
     * Runs on IO. It loads or refreshes provider data for the requested kinds, then scores every
     * provider entry in full, without prefix maps or memo. Sorting, truncation and grouping match
     * searchSections.
     */
    suspend fun searchProviderSections(
        query: String,
        prefs: AppPreferences,
        perSectionCap: Int,
        totalLimit: Int,
        filterKinds: Set<TvSearchKind>?
    ): List<TvSearchSection> = withContext(Dispatchers.IO) {
        val normalized = normalize(query)
        if (normalized.isBlank()) return@withContext emptyList()
        ensureProviderEntries(prefs, filterKinds)

        val entries = providerEntriesFor(filterKinds)
        val blobs = providerBlobsFor(filterKinds)
        if (entries.isEmpty()) return@withContext emptyList()
        // The query is known to be non-blank here, so at least one token exists.
        val qTokens = normalized.split(' ').filter { it.isNotBlank() }
        val ranked = ArrayList<TvSearchResult>(minOf(totalLimit * 3, entries.size))
        for (i in entries.indices) {
            val entry = entries[i]
            // Entries and blobs are concatenated in the same kind order, so positions line up. A
            // blob is built on the spot when the blob list is shorter, for example if a kind was
            // replaced between the two reads.
            val blob = if (i in blobs.indices) blobs[i] else buildBlob(entry)
            val score = scoreTitleWeighted(entry, blob, normalized, qTokens)
            if (score <= 0) continue
            ranked += TvSearchResult(entry = entry, score = score)
        }
        ranked.sortWith(
            compareByDescending<TvSearchResult> { it.score }
                .thenBy { it.entry.title.lowercase() }
        )
        val limited = if (ranked.size > totalLimit) ranked.subList(0, totalLimit) else ranked
        toSections(limited, perSectionCap)
    }

    /**
     * Loads or fetches provider data ahead of a search. Failures come back in the Result instead
     * of being thrown.
     */
    suspend fun prewarmProviderCaches(
        prefs: AppPreferences,
        filterKinds: Set<TvSearchKind>? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            ensureProviderEntries(prefs, filterKinds)
        }
    }

    /**
     * Builds personal sections from the local index only. The order is Continue Watching,
     * Favorites, Watch Later, From Your History, then Recommended For You, and any empty section
     * is omitted. Favorite and watch-later ids come from prefs, while watch records are matched to
     * entries by normalized title. These seeds add weight to categories and title or overview
     * words, and the remaining entries are ranked by those weights.
     */
    fun recommendSections(
        prefs: AppPreferences,
        perSectionCap: Int,
        totalLimit: Int,
        filterKinds: Set<TvSearchKind>?
    ): List<TvSearchSection> {
        val index = indexSnapshot.items
        if (index.isEmpty()) return emptyList()

        val scoped = index.filter { entry ->
            filterKinds == null || entry.kind in filterKinds
        }
        if (scoped.isEmpty()) return emptyList()

        val watchTracking = WatchTrackingStore(appContext)
        // 200 and 800 are the limits passed to WatchTrackingStore for continue and history
        // records.
        val historySeeds = watchTracking.getContinue(200)
        val recentlyWatched = watchTracking.getHistory(800)
        val movieFavoriteIds = prefs.movieFavoriteIds.toSet()
        val movieWatchLaterIds = prefs.movieWatchLaterIds.toSet()
        val seriesFavoriteIds = prefs.seriesFavoriteIds.toSet()
        val seriesWatchLaterIds = prefs.seriesWatchLaterIds.toSet()

        val byKey = scoped.associateBy { "${it.kind}:${it.id}" }
        // Several entries can share a normalized title, such as a movie and a series with the same
        // name. Lookups take the first one that passes the kind filter.
        val byTitle = LinkedHashMap<String, MutableList<TvSearchEntry>>()
        for (entry in scoped) {
            val titleKey = normalize(entry.title)
            if (titleKey.isNotBlank()) {
                byTitle.getOrPut(titleKey) { ArrayList(2) }.add(entry)
            }
        }

        val favoriteEntries = linkedMapOf<String, TvSearchEntry>()
        val watchLaterEntries = linkedMapOf<String, TvSearchEntry>()
        val continueEntries = linkedMapOf<String, Pair<TvSearchEntry, Long>>()
        val historyEntries = linkedMapOf<String, Long>()

        // Only movies and series are checked against the favorite and watch-later id sets.
        scoped.forEach { entry ->
            when (entry.kind) {
                TvSearchKind.MOVIE -> {
                    if (entry.id in movieFavoriteIds) {
                        favoriteEntries["${entry.kind}:${entry.id}"] = entry
                    }
                    if (entry.id in movieWatchLaterIds) {
                        watchLaterEntries["${entry.kind}:${entry.id}"] = entry
                    }
                }
                TvSearchKind.SERIES -> {
                    if (entry.id in seriesFavoriteIds) {
                        favoriteEntries["${entry.kind}:${entry.id}"] = entry
                    }
                    if (entry.id in seriesWatchLaterIds) {
                        watchLaterEntries["${entry.kind}:${entry.id}"] = entry
                    }
                }
                else -> Unit
            }
        }

        val categoryWeights = linkedMapOf<String, Int>()
        val tokenWeights = linkedMapOf<String, Int>()

        // Weights add up per normalized category. A blank category is ignored.
        fun rememberCategory(entry: TvSearchEntry, weight: Int) {
            val key = normalize(entry.categoryTitle)
            if (key.isBlank()) return
            categoryWeights[key] = (categoryWeights[key] ?: 0) + weight
        }

        // Only words of four or more characters outside the generic list count. Each occurrence
        // adds weight, so "space space" at weight 3 adds 6.
        fun rememberTokens(text: String, weight: Int) {
            normalize(text).split(' ')
                .filter { it.length >= 4 }
                .filter {
                    it !in setOf(
                        "movie", "movies", "series", "episode", "episodes", "watch", "later",
                        "favorite", "favorites", "recommended", "season", "show", "shows", "live",
                        "channel", "channels"
                    )
                }
                .forEach { token ->
                    tokenWeights[token] = (tokenWeights[token] ?: 0) + weight
                }
        }

        // The category, title and overview weights are 8/7/3 for favorites, 6/5/2 for watch later,
        // 10/8/3 for continue watching and 7/6/2 for history. For example, one favorite and one
        // continue entry in the same category give that category 18.
        favoriteEntries.values.forEach { entry ->
            rememberCategory(entry, 8)
            rememberTokens(entry.title, 7)
            rememberTokens(entry.overview, 3)
        }
        watchLaterEntries.values.forEach { entry ->
            rememberCategory(entry, 6)
            rememberTokens(entry.title, 5)
            rememberTokens(entry.overview, 2)
        }
        // Continue records are matched by their title alone.
        historySeeds.forEach { item ->
            val match = listOf(item.title)
                .asSequence()
                .map(::normalize)
                .filter { it.isNotBlank() }
                .flatMap { key -> byTitle[key].orEmpty().asSequence() }
                .firstOrNull { entry -> filterKinds == null || entry.kind in filterKinds }
            if (match != null) {
                // A later record for the same entry overwrites the earlier one, along with its
                // time.
                continueEntries["${match.kind}:${match.id}"] = match to item.lastWatchedAt
                rememberCategory(match, 10)
                rememberTokens(match.title, 8)
                rememberTokens(match.overview, 3)
            }
        }
        // seriesTitle is tried before title, so a record that carries a series title maps to that
        // series entry when it is indexed.
        recentlyWatched.forEach { item ->
            val match = listOfNotNull(item.seriesTitle, item.title)
                .asSequence()
                .map(::normalize)
                .filter { it.isNotBlank() }
                .flatMap { key -> byTitle[key].orEmpty().asSequence() }
                .firstOrNull { entry -> filterKinds == null || entry.kind in filterKinds }
            if (match != null) {
                val key = "${match.kind}:${match.id}"
                // Across repeated records for one entry, it keeps the latest of completedAt,
                // falling back to lastWatchedAt.
                historyEntries[key] = maxOf(historyEntries[key] ?: 0L, item.completedAt ?: item.lastWatchedAt)
                rememberCategory(match, 7)
                rememberTokens(match.title, 6)
                rememberTokens(match.overview, 2)
            }
        }

        // Entries already shown in any personal section are left out of the recommendations.
        val excluded = LinkedHashSet<String>().apply {
            addAll(favoriteEntries.keys)
            addAll(watchLaterEntries.keys)
            addAll(continueEntries.keys)
            addAll(historyEntries.keys)
        }

        // For example, category weight 18 gives 90, a seed word of weight 7 found in the blob
        // gives 14, and a tmdbId plus overview add 12, for 116 in total. Any entry with a tmdbId,
        // an overview or an http image scores above 0 even without a seed match.
        val recommended = scoped
            .filter { entry -> "${entry.kind}:${entry.id}" !in excluded }
            .map { entry ->
                val categoryScore = (categoryWeights[normalize(entry.categoryTitle)] ?: 0) * 5
                val blob = buildBlob(entry)
                // contains is a substring test, so the seed word "space" also matches "spaceship".
                val tokenScore = tokenWeights.entries.sumOf { (token, weight) ->
                    if (blob.contains(token)) weight * 2 else 0
                }
                val tmdbBoost = if (entry.tmdbId.isNotBlank()) 8 else 0
                val overviewBoost = if (entry.overview.isNotBlank()) 4 else 0
                val artworkBoost = if (entry.imageUrl.startsWith("http", ignoreCase = true)) 3 else 0
                TvSearchResult(
                    entry = entry,
                    score = categoryScore + tokenScore + tmdbBoost + overviewBoost + artworkBoost
                )
            }
            .filter { it.score > 0 }
            .sortedWith(
                compareByDescending<TvSearchResult> { it.score }
                    .thenBy { it.entry.title.lowercase() }
            )

        val sections = mutableListOf<TvSearchSection>()

        // The per-section cap is clamped to 1..24. totalCount is the size before the cap.
        fun add(title: String, type: TvSearchSectionType, results: List<TvSearchResult>) {
            if (results.isEmpty()) return
            sections += TvSearchSection(
                label = title,
                type = type,
                items = results.take(perSectionCap.coerceIn(1, 24)),
                totalCount = results.size
            )
        }

        // The fixed scores 5000 down to 4000 are not used for sorting. Each section keeps its own
        // order, and every section's type comes from sectionTypeFor with MOVIES as the fallback.
        add(
            title = "Continue Watching",
            type = sectionTypeFor(filterKinds, TvSearchSectionType.MOVIES),
            results = continueEntries.values
                .sortedByDescending { (_, watchedAt) -> watchedAt }
                .map { (entry, _) -> TvSearchResult(entry = entry, score = 5000) }
        )
        // Favorites and watch later follow index order, because both maps were filled while
        // walking scoped.
        add(
            title = "Favorites",
            type = sectionTypeFor(filterKinds, TvSearchSectionType.MOVIES),
            results = favoriteEntries.values.map { TvSearchResult(entry = it, score = 4500) }
        )
        add(
            title = "Watch Later",
            type = sectionTypeFor(filterKinds, TvSearchSectionType.MOVIES),
            results = watchLaterEntries.values.map { TvSearchResult(entry = it, score = 4200) }
        )
        // History is ordered by most recent time, and each key is turned back into its entry
        // through byKey.
        add(
            title = "From Your History",
            type = sectionTypeFor(filterKinds, TvSearchSectionType.MOVIES),
            results = historyEntries.entries
                .sortedByDescending { it.value }
                .mapNotNull { byKey[it.key] }
                .map { TvSearchResult(entry = it, score = 4000) }
        )
        // This is cut to totalLimit first and then to the per-section cap, so totalCount is at
        // most totalLimit.
        add(
            title = "Recommended For You",
            type = sectionTypeFor(filterKinds, TvSearchSectionType.MOVIES),
            results = recommended.take(totalLimit)
        )

        return sections
    }

    /**
     * For example, {LIVE} gives LIVE, {LIVE, MOVIE} gives MOVIES, and {MOVIE, SERIES} gives
     * SERIES. A null set gives the fallback.
     */
    private fun sectionTypeFor(
        filterKinds: Set<TvSearchKind>?,
        fallback: TvSearchSectionType
    ): TvSearchSectionType {
        return when {
            filterKinds == null -> fallback
            filterKinds.contains(TvSearchKind.LIVE) && filterKinds.size == 1 -> TvSearchSectionType.LIVE
            filterKinds.contains(TvSearchKind.SERIES) || filterKinds.contains(TvSearchKind.EPISODE) -> TvSearchSectionType.SERIES
            filterKinds.contains(TvSearchKind.MOVIE) -> TvSearchSectionType.MOVIES
            else -> fallback
        }
    }

    /**
     * Splits results by kind while keeping rank order, in the fixed order live, movies, TV shows,
     * episodes. The cap is clamped to 1..24. For example, 30 movie results with cap 7 give 7 items
     * and totalCount 30, and a cap of 0 shows 1.
     */
    internal fun toSections(results: List<TvSearchResult>, perSectionCap: Int): List<TvSearchSection> {
        if (results.isEmpty()) return emptyList()
        val cap = perSectionCap.coerceIn(1, 24)
        val live = results.filter { it.entry.kind == TvSearchKind.LIVE }
        val movies = results.filter { it.entry.kind == TvSearchKind.MOVIE }
        val series = results.filter { it.entry.kind == TvSearchKind.SERIES }
        val episodes = results.filter { it.entry.kind == TvSearchKind.EPISODE }

        val sections = mutableListOf<TvSearchSection>()
        if (live.isNotEmpty()) {
            sections += TvSearchSection(
                type = TvSearchSectionType.LIVE,
                label = "Live Channels",
                items = live.take(cap),
                totalCount = live.size
            )
        }
        if (movies.isNotEmpty()) {
            sections += TvSearchSection(
                type = TvSearchSectionType.MOVIES,
                label = "Movies",
                items = movies.take(cap),
                totalCount = movies.size
            )
        }
        if (series.isNotEmpty()) {
            sections += TvSearchSection(
                type = TvSearchSectionType.SERIES,
                label = "TV Shows",
                items = series.take(cap),
                totalCount = series.size
            )
        }
        if (episodes.isNotEmpty()) {
            sections += TvSearchSection(
                type = TvSearchSectionType.EPISODES,
                label = "Episodes",
                items = episodes.take(cap),
                totalCount = episodes.size
            )
        }
        return sections
    }

    /**
     * Kind strings are read case-insensitively, with plural and "SHOW" aliases accepted. Objects
     * with an unknown kind, a blank id or a blank title are skipped. A blank cleanedTitle is
     * rebuilt with normalize. Duplicates of the same kind and id keep the first, and the result is
     * sorted by lowercase title.
     */
    private fun parseEntries(arr: JSONArray): List<TvSearchEntry> {
        val out = ArrayList<TvSearchEntry>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val kindRaw = obj.optString("kind").trim().uppercase(Locale.US)
            val kind = when (kindRaw) {
                "LIVE" -> TvSearchKind.LIVE
                "MOVIE", "MOVIES" -> TvSearchKind.MOVIE
                "SERIES", "SHOW", "SHOWS" -> TvSearchKind.SERIES
                "EPISODE", "EPISODES" -> TvSearchKind.EPISODE
                else -> continue
            }
            val id = obj.optString("").trim()
            val title = obj.optString("title").trim()
            if (id.isBlank() || title.isBlank()) continue
            out += TvSearchEntry(
                kind = kind,
                id = id,
                title = title,
                cleanedTitle = obj.optString("cleanedTitle").trim()
                    .ifBlank { normalize(title) },
                overview = obj.optString("overview").trim(),
                year = obj.optString("year").trim(),
                tmdbId = obj.optString("").trim(),
                categoryId = obj.optString("categoryId").trim(),
                categoryTitle = obj.optString("categoryTitle").trim(),
                imageUrl = obj.optString("imageUrl").trim(),
                streamType = obj.optString("streamType").trim(),
                containerExtension = obj.optString("containerExtension").trim()
            )
        }
        return out
            .distinctBy { "${it.kind}:${it.id}" }
            .sortedBy { it.title.lowercase() }
    }

    /**
     * Kind is written as the enum name, which parseEntries maps back to the same kind.
     */
    internal fun writeCache(items: List<TvSearchEntry>, builtAtMs: Long) {
        val arr = JSONArray()
        items.forEach { entry ->
            arr.put(
                JSONObject().apply {
                    put("kind", entry.kind.name)
                    put("", entry.id)
                    put("title", entry.title)
                    put("cleanedTitle", entry.cleanedTitle)
                    put("overview", entry.overview)
                    put("year", entry.year)
                    put("", entry.tmdbId)
                    put("categoryId", entry.categoryId)
                    put("categoryTitle", entry.categoryTitle)
                    put("imageUrl", entry.imageUrl)
                    put("streamType", entry.streamType)
                    put("containerExtension", entry.containerExtension)
                }
            )
        }
        val root = JSONObject().apply {
            // Both load methods read this build time back to decide freshness.
            put("", builtAtMs)
            put("items", arr)
        }
        // Write to a temp file and rename; fall back to a direct write if the rename fails.
        val tmp = File(cacheFile.parentFile, cacheFile.name + ".tmp")
        tmp.writeText(root.toString(), Charsets.UTF_8)
        if (!tmp.renameTo(cacheFile)) {
            cacheFile.writeText(root.toString(), Charsets.UTF_8)
            tmp.delete()
        }
    }

    /**
     * The snapshot is published first, then the build time is set, the memo cleared and both
     * prefix maps rebuilt. Searches that run before the maps are replaced see the previous maps.
     */
    internal fun setIndex(items: List<TvSearchEntry>, builtAtMs: Long) {
        // Blobs are built in item order, so blobs[i] always belongs to items[i].
        val blobs = items.map(::buildBlob)
        indexSnapshot = IndexSnapshot(items = items, blobs = blobs)
        lastBuiltAtMs = builtAtMs
        // Clearing here stops memoized lists from the previous index from being returned.
        synchronized(memoLock) { memoizedResults.clear() }
        // Map two- and three-letter word prefixes to entry positions for candidate lookup.
        val idx2 = HashMap<String, MutableList<Int>>(items.size)
        val idx3 = HashMap<String, MutableList<Int>>(items.size)
        for (i in items.indices) {
            // Both title words and blob words are indexed, so words from overview, year, category
            // and id can also be looked up by prefix. For example, "star wars" adds position i
            // under "st", "wa", "sta" and "war".
            val words = items[i].cleanedTitle.ifBlank { normalize(items[i].title) }.split(' ')
            for (w in words) {
                if (w.length >= 2) idx2.getOrPut(w.substring(0, 2)) { mutableListOf() }.add(i)
                if (w.length >= 3) idx3.getOrPut(w.substring(0, 3)) { mutableListOf() }.add(i)
            }
            for (w in blobs[i].split(' ')) {
                if (w.length >= 2) idx2.getOrPut(w.substring(0, 2)) { mutableListOf() }.add(i)
                if (w.length >= 3) idx3.getOrPut(w.substring(0, 3)) { mutableListOf() }.add(i)
            }
        }
        // distinct drops repeats when a word appears in both the title and the blob. Positions
        // stay ascending.
        prefixIndex2 = idx2.mapValues { entry -> entry.value.distinct().toIntArray() }
        prefixIndex3 = idx3.mapValues { entry -> entry.value.distinct().toIntArray() }
    }

    /**
     * Reports whether the local index, as last set, is within the six-hour TTL.
     */
    internal fun isFresh(): Boolean {
        if (lastBuiltAtMs <= 0L) return false
        return System.currentTimeMillis() - lastBuiltAtMs <= cacheTtlMs
    }

    /**
     * For each needed kind it skips fresh in-memory data, then tries a fresh disk cache, then the
     * network. EPISODE is judged by the series build time.
     */
    private suspend fun ensureProviderEntries(
        prefs: AppPreferences,
        filterKinds: Set<TvSearchKind>?
    ) {
        kindsForProvider(filterKinds).forEach { kind ->
            val needsRefresh = when (kind) {
                TvSearchKind.MOVIE -> !providerEntriesFresh(providerMovieBuiltAtMs)
                TvSearchKind.SERIES, TvSearchKind.EPISODE -> !providerEntriesFresh(providerSeriesBuiltAtMs)
                TvSearchKind.LIVE -> !providerEntriesFresh(providerLiveBuiltAtMs)
            }
            if (!needsRefresh) return@forEach
            val cached = loadProviderCache(kind)
            if (cached != null) {
                storeProviderEntries(kind, cached.first, cached.second)
                return@forEach
            }
            // A fetch that stores nothing leaves the old data and timestamp in place, so the next
            // call tries again.
            fetchAndStoreProviderEntries(kind, prefs)
        }
    }

    /**
     * A null filter means MOVIE, SERIES and LIVE. EPISODE is mapped to SERIES, so {EPISODE,
     * SERIES} becomes {SERIES}.
     */
    private fun kindsForProvider(filterKinds: Set<TvSearchKind>?): Set<TvSearchKind> {
        if (filterKinds == null) {
            return linkedSetOf(TvSearchKind.MOVIE, TvSearchKind.SERIES, TvSearchKind.LIVE)
        }
        return buildSet {
            for (kind in filterKinds) {
                add(if (kind == TvSearchKind.EPISODE) TvSearchKind.SERIES else kind)
            }
        }
    }

    /**
     * Kinds are added in the order movie, series, live, the same order providerBlobsFor uses.
     */
    private fun providerEntriesFor(filterKinds: Set<TvSearchKind>?): List<TvSearchEntry> {
        val kinds = kindsForProvider(filterKinds)
        val out = ArrayList<TvSearchEntry>(
            providerMovieItems.size + providerSeriesItems.size + providerLiveItems.size
        )
        if (kinds.contains(TvSearchKind.MOVIE)) out += providerMovieItems
        if (kinds.contains(TvSearchKind.SERIES)) out += providerSeriesItems
        if (kinds.contains(TvSearchKind.LIVE)) out += providerLiveItems
        return out
    }

    private fun providerBlobsFor(filterKinds: Set<TvSearchKind>?): List<String> {
        val kinds = kindsForProvider(filterKinds)
        val out = ArrayList<String>(
            providerMovieBlobs.size + providerSeriesBlobs.size + providerLiveBlobs.size
        )
        if (kinds.contains(TvSearchKind.MOVIE)) out += providerMovieBlobs
        if (kinds.contains(TvSearchKind.SERIES)) out += providerSeriesBlobs
        if (kinds.contains(TvSearchKind.LIVE)) out += providerLiveBlobs
        return out
    }

    private fun buildBlobList(entries: List<TvSearchEntry>): List<String> =
        entries.map(::buildBlob)

    /**
     * Builds the blobs, then replaces that kind's items, blobs and build time.
     */
    private fun storeProviderEntries(kind: TvSearchKind, entries: List<TvSearchEntry>, builtAtMs: Long) {
        val blobs = buildBlobList(entries)
        when (kind) {
            TvSearchKind.MOVIE -> {
                providerMovieItems = entries
                providerMovieBlobs = blobs
                providerMovieBuiltAtMs = builtAtMs
            }
            TvSearchKind.SERIES, TvSearchKind.EPISODE -> {
                providerSeriesItems = entries
                providerSeriesBlobs = blobs
                providerSeriesBuiltAtMs = builtAtMs
            }
            TvSearchKind.LIVE -> {
                providerLiveItems = entries
                providerLiveBlobs = blobs
                providerLiveBuiltAtMs = builtAtMs
            }
        }
    }

    /**
     * For example, a build from three hours ago is 10,800,000 ms old, which exceeds 7,200,000, so
     * it is stale.
     */
    private fun providerEntriesFresh(builtAtMs: Long): Boolean {
        if (builtAtMs <= 0L) return false
        return System.currentTimeMillis() - builtAtMs <= providerCacheTtlMs
    }

    /**
     * Does nothing when any credential is blank.
     */
    private suspend fun fetchAndStoreProviderEntries(
        kind: TvSearchKind,
        prefs: AppPreferences
    ) {
        val baseUrl = prefs.baseUrl.trim()
        val username = prefs.username.trim()
        val password = prefs.password.trim()
        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) return
        val client = XtreamClient(baseUrl, username, password)
        // The timestamp is taken before the download, so age counts from the start of the request.
        val builtAtMs = System.currentTimeMillis()
        val entries = runCatching {
            when (kind) {
                TvSearchKind.MOVIE -> {
                    // A category failure is caught on its own, so items still load with blank
                    // category titles.
                    val categoryNames = runCatching {
                        client.getVodCategories().getOrDefault(emptyList())
                    }.getOrDefault(emptyList())
                        .associate { it.id to it.name }
                    client.getVodStreams().getOrDefault(emptyList())
                        .filter { it.name.trim().isNotBlank() }
                        .map { it.toSearchEntry(TvSearchKind.MOVIE, categoryNames[it.categoryId] ?: "") }
                }
                TvSearchKind.SERIES, TvSearchKind.EPISODE -> {
                    val categoryNames = runCatching {
                        client.getSeriesCategories().getOrDefault(emptyList())
                    }.getOrDefault(emptyList())
                        .associate { it.id to it.name }
                    client.getSeries().getOrDefault(emptyList())
                        .filter { it.name.trim().isNotBlank() }
                        .map { it.toSearchEntry(TvSearchKind.SERIES, categoryNames[it.categoryId] ?: "") }
                }
                TvSearchKind.LIVE -> {
                    val categoryNames = runCatching {
                        client.getLiveCategories().getOrDefault(emptyList())
                    }.getOrDefault(emptyList())
                        .associate { it.id to it.name }
                    // Live entries are built directly, with the stream icon as the image. Fields
                    // not passed take the constructor defaults.
                    client.getLiveStreams().getOrDefault(emptyList())
                        .mapNotNull { item ->
                            val name = item.name.trim()
                            if (name.isBlank()) return@mapNotNull null
                            TvSearchEntry(
                                kind = TvSearchKind.LIVE,
                                id = item.id,
                                title = name,
                                cleanedTitle = normalize(name),
                                categoryId = item.categoryId,
                                categoryTitle = categoryNames[item.categoryId] ?: "",
                                imageUrl = item.streamIcon
                            )
                        }
                }
            }
        }.getOrDefault(emptyList())
            .distinctBy { "${it.kind}:${it.id}" }
            .sortedBy { it.title.lowercase() }
            .take(maxProviderEntriesPerKind)

        // An empty result stores nothing and writes no file.
        if (entries.isEmpty()) return
        storeProviderEntries(kind, entries, builtAtMs)
        writeProviderCache(kind, entries, builtAtMs)
    }

    /**
     * One file per kind. EPISODE shares the series file.
     */
    private fun providerCacheFile(kind: TvSearchKind): File {
        val name = when (kind) {
            TvSearchKind.MOVIE -> "movie"
            TvSearchKind.SERIES, TvSearchKind.EPISODE -> "series"
            TvSearchKind.LIVE -> "live"
        }
        return File(providerCacheDir, "provider_search_$name.json")
    }

    /**
     * Returns null when the file is missing, stale or unreadable. A fresh file with no valid items
     * returns an empty list, which ensureProviderEntries still stores with the file's build time.
     */
    private fun loadProviderCache(kind: TvSearchKind): Pair<List<TvSearchEntry>, Long>? {
        return try {
            val file = providerCacheFile(kind)
            if (!file.exists()) return null
            val root = JSONObject(file.readText(Charsets.UTF_8))
            val builtAt = root.optLong("", 0L)
            if (!providerEntriesFresh(builtAt)) return null
            val arr = root.optJSONArray("items") ?: JSONArray()
            val parsed = parseEntries(arr)
            parsed to builtAt
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Uses the same entry format as writeCache and the same temp-file-then-rename step.
     */
    private fun writeProviderCache(kind: TvSearchKind, items: List<TvSearchEntry>, builtAtMs: Long) {
        val arr = JSONArray()
        items.forEach { entry ->
            arr.put(
                JSONObject().apply {
                    put("kind", entry.kind.name)
                    put("", entry.id)
                    put("title", entry.title)
                    put("cleanedTitle", entry.cleanedTitle)
                    put("overview", entry.overview)
                    put("year", entry.year)
                    put("", entry.tmdbId)
                    put("categoryId", entry.categoryId)
                    put("categoryTitle", entry.categoryTitle)
                    put("imageUrl", entry.imageUrl)
                    put("streamType", entry.streamType)
                    put("containerExtension", entry.containerExtension)
                }
            )
        }
        val root = JSONObject().apply {
            put("", builtAtMs)
            put("items", arr)
        }
        val file = providerCacheFile(kind)
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(root.toString(), Charsets.UTF_8)
        if (!tmp.renameTo(file)) {
            file.writeText(root.toString(), Charsets.UTF_8)
            tmp.delete()
        }
    }

    /**
     * Joins title, cleaned title, overview, year, tmdbId, category and id, then normalizes the
     * result. This lets a query matching any of them score through the blob path.
     */
    internal fun buildBlob(entry: TvSearchEntry): String = normalize(
        "${entry.title} ${entry.cleanedTitle} ${entry.overview} ${entry.year} " +
            "${entry.tmdbId} ${entry.categoryTitle} ${entry.id}"
    )

    /**
     * A title match wins outright. Otherwise a blob match counts at a quarter, so 3000 becomes
     * 750.
     */
    internal fun scoreTitleWeighted(
        entry: TvSearchEntry,
        blobN: String,
        q: String,
        qTokens: List<String>
    ): Int {
        val titleN = normalize(entry.title)
        val titleScore = scoreTitle(titleN, q, qTokens)
        if (titleScore > 0) return titleScore
        val overviewScore = scoreTitle(blobN, q, qTokens)
        if (overviewScore > 0) return overviewScore / 4
        return 0
    }

    /**
     * Whole-phrase matches are tried first. An exact match scores 10000, a prefix 6000, and
     * containment 3000 minus the position, capped at 500, so "the star wars" against "star wars"
     * scores 2996. Otherwise each token of two or more characters adds 2000, 1400, 900 or 500
     * depending on match strength, plus 350 per hit. For example, "wars star" against "star wars"
     * scores 1400 + 900 + 700 = 3000.
     */
    private fun scoreTitle(blobN: String, q: String, qTokens: List<String>): Int {
        if (blobN.isBlank()) return 0
        return when {
            blobN == q -> 10_000
            blobN.startsWith(q) -> 6_000
            blobN.contains(q) -> 3_000 - minOf(500, blobN.indexOf(q))
            else -> {
                var hits = 0
                var partial = 0
                qTokens.forEach { term ->
                    if (term.length <= 1) return@forEach
                    when {
                        blobN == term -> {
                            hits += 1
                            partial += 2_000
                        }
                        blobN.startsWith(term) -> {
                            hits += 1
                            partial += 1_400
                        }
                        blobN.contains(" $term") -> {
                            hits += 1
                            partial += 900
                        }
                        blobN.contains(term) -> {
                            hits += 1
                            partial += 500
                        }
                    }
                }
                if (hits == 0) 0 else partial + (350 * hits)
            }
        }
    }

    /**
     * Trims and lowercases with Locale.US, then decomposes with NFD and strips combining marks, so
     * " Café " reaches "cafe" at this step. The two later replacements run only when their pattern
     * is non-empty, and the result is trimmed.
     */
    internal fun normalize(input: String): String {
        val base = input.trim().lowercase(Locale.US)
        if (base.isBlank()) return ""
        val decomposed = Normalizer.normalize(base, Normalizer.Form.NFD)
        val noAccent = REGEX_DIACRITICS.replace(decomposed, "")
        val cleaned = if (REGEX_NON_ALNUM.pattern.isEmpty()) noAccent else REGEX_NON_ALNUM.replace(noAccent, " ")
        return if (REGEX_MULTI_SPACE.pattern.isEmpty()) cleaned.trim() else REGEX_MULTI_SPACE.replace(cleaned, " ").trim()
    }

    /**
     * A null synopsis, cover or container extension becomes an empty string. The title is kept as
     * given, with the normalized form in cleanedTitle.
     */
    internal fun VodItem.toSearchEntry(kind: TvSearchKind, categoryTitle: String): TvSearchEntry {
        return TvSearchEntry(
            kind = kind,
            id = id,
            title = name,
            cleanedTitle = normalize(name),
            overview = synopsis.orEmpty().trim(),
            categoryId = categoryId,
            categoryTitle = categoryTitle,
            imageUrl = coverUrl.orEmpty(),
            streamType = streamType,
            containerExtension = containerExtension.orEmpty()
        )
    }

    companion object {
        /**
         * Matches the combining marks that NFD splits off accented letters.
         */
        private val REGEX_DIACRITICS = Regex("\\p{InCombiningDiacriticalMarks}+")
        private val REGEX_NON_ALNUM = Regex("")
        private val REGEX_MULTI_SPACE = Regex("")
    }
}
