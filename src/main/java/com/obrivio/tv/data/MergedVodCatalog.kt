/*
 * Builds one deduplicated movie or series catalog from every enabled VOD provider that has
 * credentials. For each provider, load refreshes a per-provider cache from the network only when
 * the cache is stale, then streams the cached categories and items into insertion-ordered maps.
 * Categories are keyed by their lowercased name, and items by a normalized title key. The first
 * provider to supply a key wins, and later providers only add distinct URLs as alternates.
 * Secondary providers are fetched through ProviderStreamGate and filtered by category name, and
 * the device profile sets the item caps.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.Log

import com.obrivio.tv.device.DeviceProfileRegistry
import com.obrivio.tv.network.ProviderClient

import java.util.LinkedHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Merges VOD categories and streams from every active provider with
 * `useForVod == true`.
 *
 * Each provider's contribution goes through [PerProviderVodCache]. The merge
 * dedupes by normalized title. For movies the release year is part of the key.
 *
 * Memory caps depend on device class (see [capFor], [perSecondaryCapFor]).
 */
object MergedVodCatalog {

    private const val TAG = "MergedVodCatalog"

    /** Cache TTL for primary providers. */
    private const val PROVIDER_TTL_MS_PRIMARY = 6 * 60 * 60 * 1000L   // 6h

    /** Cache TTL for secondary providers. */
    private const val PROVIDER_TTL_MS_SECONDARY = 24 * 60 * 60 * 1000L   // 24h

    /** Whole-library caps. */
    private const val MAX_MERGED_MOVIES_NORMAL = 100_000
    private const val MAX_MERGED_SERIES_NORMAL = 30_000
    private const val MAX_MERGED_MOVIES_LOW_END = 100_000
    private const val MAX_MERGED_SERIES_LOW_END = 30_000

    /** Per-provider item cap for secondary providers. */
    private const val MAX_VOD_PER_SECONDARY_NORMAL = 25_000
    private const val MAX_VOD_PER_SECONDARY_LOW_END = 10_000

    /** Low-end check via [DeviceProfileRegistry]. */
    private fun isLowEndDevice(ctx: Context): Boolean =
        DeviceProfileRegistry.current(ctx).isLowEndHardware()

    /**
     * Selects the category and item endpoints, the cache partition, the key normalizer and the URL
     * builder that load uses.
     */
    enum class Mode { MOVIES, SERIES }

    /**
     * Reads the device profile on every call, and the result bounds how many distinct keys load
     * accepts into the merge.
     */
    internal fun capFor(ctx: Context, mode: Mode): Int {
        val low = isLowEndDevice(ctx)
        return when (mode) {
            Mode.MOVIES -> if (low) MAX_MERGED_MOVIES_LOW_END else MAX_MERGED_MOVIES_NORMAL
            Mode.SERIES -> if (low) MAX_MERGED_SERIES_LOW_END else MAX_MERGED_SERIES_NORMAL
        }
    }

    /**
     * Passed as the item limit to the filtered fetches of secondary providers, and also reported
     * in the sync log.
     */
    internal fun perSecondaryCapFor(ctx: Context): Int =
        if (isLowEndDevice(ctx)) MAX_VOD_PER_SECONDARY_LOW_END else MAX_VOD_PER_SECONDARY_NORMAL

    /**
     * Items keep first-seen key order, and alternatesByMergedId is keyed by the merged
     * "providerId::..." id and only holds items with at least one alternate.
     */
    data class MergedVod(
        val categories: List<XtreamCategory>,
        val items: List<VodItem>,
        val alternatesByMergedId: Map<String, List<Alternate>>
    )

    /**
     * A URL from a later provider whose title normalized to the same key but whose URL differs
     * from the winner and from earlier alternates.
     */
    data class Alternate(val providerId: String, val url: String)

    suspend fun load(ctx: Context, mode: Mode): MergedVod = withContext(Dispatchers.IO) {
        val repo = ProviderRepository.get(ctx)
        val cache = PerProviderVodCache(ctx)
        /**
         * On low-end devices only primary providers pass the filter below, so secondaries
         * contribute nothing there.
         */
        val lowEnd = isLowEndDevice(ctx)

        val providers = repo.list().filter { p ->
            p.enabled && p.useForVod && hasCreds(p) && (!lowEnd || p.isPrimary)
        }
        if (providers.isEmpty()) {
            Log.w(TAG, "No active providers contribute VOD ($mode) — returning empty merge")
            return@withContext MergedVod(emptyList(), emptyList(), emptyMap())
        }

        val cacheMode = when (mode) {
            Mode.MOVIES -> PerProviderVodCache.Mode.MOVIES
            Mode.SERIES -> PerProviderVodCache.Mode.SERIES
        }
        /**
         * The cap counts distinct keys in byKey, not alternates; once it is reached, every
         * remaining item from this and all later providers is skipped.
         */
        val maxMerged = capFor(ctx, mode)
        val usEnglishOnly = AppPreferences.get(ctx).secondaryUsEnglishOnly

        Log.i(TAG, "Cap for $mode on this device: $maxMerged usEnglishOnly=$usEnglishOnly")

        data class Winner(
            val item: VodItem,
            val alternates: MutableList<Alternate>,
            val isPrimary: Boolean
        )

        /**
         * Insertion order means providers earlier in repo.list() win shared titles, and the merged
         * output keeps that order.
         */
        val byKey = LinkedHashMap<String, Winner>(40_000)
        /**
         * Keyed by the trimmed, lowercased name, so the first provider's id and spelling are kept
         * for each category name.
         */
        val byCategoryKey = LinkedHashMap<String, XtreamCategory>(2_000)

        providers.forEach { p ->
            val client = ProviderClient.forProvider(p)
            val isPrimary = p.isPrimary
            val ttl = if (isPrimary) PROVIDER_TTL_MS_PRIMARY else PROVIDER_TTL_MS_SECONDARY
            val lastUpdated = cache.lastUpdatedMs(p.id, cacheMode)
            val age = System.currentTimeMillis() - lastUpdated
            // A zero timestamp means never cached, so the cache counts as stale; a primary updated
            // 7h ago has age 25,200,000 ms, which is at least 21,600,000, so it is refetched.
            val fresh = lastUpdated > 0 && age < ttl
            // Only secondaries are deferred while a stream holds their line, and a primary is
            // never deferred.
            val streamBusy = !isPrimary && ProviderStreamGate.isBusy(p.id)

            if (streamBusy) {
                Log.i(TAG, "VOD merge: defer ${p.id} ($mode) network fetch — stream active on this line; serving cache")
            }

            // Fetch only when the cache is stale and no stream holds the line; secondary fetches go through the gate
            if (!fresh && !streamBusy) {
                var catsFailed = false
                val rawCats = try {
                    if (isPrimary) fetchCats(mode, client)
                    else ProviderStreamGate.withConnection(p.id) { fetchCats(mode, client) }
                } catch (t: Throwable) {
                    Log.w(TAG, "fetchCats($mode) failed for ${p.id}", t); catsFailed = true; emptyList()
                }
                // Null tells fetchItems to fetch a primary unfiltered; for a secondary it holds
                // the trimmed, non-empty ids of the categories the filter accepts.
                val keepCatIds: Set<String>? = if (isPrimary) null else {
                    rawCats
                        .filterNot { SecondaryProviderFilter.shouldSkipCategory(it.name, usEnglishOnly) }
                        .map { it.id.trim() }
                        .filter { it.isNotEmpty() }
                        .toSet()
                }

                val items = try {
                    if (isPrimary) fetchItems(p, mode, client, keepCatIds, ctx)
                    else ProviderStreamGate.withConnection(p.id) {
                        fetchItems(p, mode, client, keepCatIds, ctx)
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "fetchItems($mode) failed for ${p.id}", t)
                    repo.recordSyncResult(p.id, false, t.message ?: "")
                    emptyList()
                }

                // An empty result or a failed category or item fetch never overwrites the cache,
                // so older cached data is still merged below; with no cache the items are kept.
                if (items.isNotEmpty() && (!catsFailed || lastUpdated == 0L)) {
                    // When the category fetch failed but nothing was cached before, the items are
                    // stored with an empty category list.
                    cache.put(p.id, cacheMode, rawCats, items)
                    repo.recordSyncResult(p.id, success = true)
                    if (!isPrimary) {
                        val keptCats = keepCatIds?.size ?: -1
                        Log.i(TAG, "SECONDARY_VOD_FILTERED providerId=${p.id} mode=$mode keptCats=$keptCats items=${items.size} (cap=${perSecondaryCapFor(ctx)})")
                    }
                } else {
                    Log.w(TAG, "VOD_FETCH_EMPTY providerId=${p.id} mode=$mode — leaving stale cache if any")
                }
            }

            // The filter is applied again to cached categories, so the current usEnglishOnly
            // setting governs the merge even when only the cache is served; null means no
            // filtering for primaries.
            val skippedCatIdsFromMerge: HashSet<String>? = if (!isPrimary) HashSet() else null
            cache.streamCategories(p.id, cacheMode) { cat ->
                val name = cat.name.trim()
                val key = name.lowercase()
                if (key.isNotBlank() && key !in byCategoryKey) {
                    if (skippedCatIdsFromMerge != null &&
                        SecondaryProviderFilter.shouldSkipCategory(name, usEnglishOnly)
                    ) {
                        skippedCatIdsFromMerge.add(cat.id.trim())
                    } else {
                        byCategoryKey[key] = XtreamCategory(id = cat.id.trim(), name = name)
                    }
                } else if (skippedCatIdsFromMerge != null &&
                    SecondaryProviderFilter.shouldSkipCategory(name, usEnglishOnly)) {
                    skippedCatIdsFromMerge.add(cat.id.trim())
                }
            }
            if (skippedCatIdsFromMerge != null && skippedCatIdsFromMerge.isNotEmpty()) {
                Log.i(TAG, "SECONDARY_FILTER_VOD providerId=${p.id} mode=$mode skipped ${skippedCatIdsFromMerge.size} categories")
            }
            cache.streamItems(p.id, cacheMode) { raw ->
                if (byKey.size >= maxMerged) return@streamItems
                val name = raw.name.trim()
                if (name.isBlank()) return@streamItems
                if (skippedCatIdsFromMerge != null &&
                    skippedCatIdsFromMerge.contains(raw.categoryId.trim())) return@streamItems
                val key = if (mode == Mode.MOVIES) {
                    normalizeMovieKey(name)
                } else {
                    normalizeSeriesKey(name)
                }
                val url = if (mode == Mode.MOVIES) {
                    client.buildVodUrl(raw)
                } else {
                    client.buildSeriesUrl(raw)
                }
                // Items for which the client builds a blank URL are dropped entirely, not even
                // kept as alternates.
                if (url.isBlank()) return@streamItems
                val existing = byKey[key]
                if (existing == null) {
                    // The provider prefix keeps ids from different providers apart; a blank raw id
                    // falls back to the hash of the untrimmed name.
                    val uniqueId = "${p.id}::" + raw.id.ifBlank { raw.name.hashCode().toString() }
                    val merged = raw.copy(id = uniqueId, playableUrl = url, sourceProviderId = p.id)
                    byKey[key] = Winner(merged, mutableListOf(), isPrimary)
                } else {
                    // Repeated URLs, whether already an alternate or the winner's own, are
                    // ignored, so alternates stay distinct.
                    if (existing.alternates.any { it.url == url }) return@streamItems
                    if (url == existing.item.playableUrl) return@streamItems
                    existing.alternates.add(Alternate(providerId = p.id, url = url))
                }
            }
        }

        val mergedItems = byKey.values.map { it.item }
        /**
         * Only winners that gathered alternates appear, each copied into a read-only list.
         */
        val alternatesById = byKey.values
            .filter { it.alternates.isNotEmpty() }
            .associate { it.item.id to it.alternates.toList() }

        Log.i(
            TAG,
            "Merged VOD (streaming, $mode): providers=${providers.size} " +
                "cats=${byCategoryKey.size} items=${mergedItems.size} (cap=$maxMerged) " +
                "altGroups=${alternatesById.size}"
        )
        MergedVod(byCategoryKey.values.toList(), mergedItems, alternatesById)
    }

    private suspend fun fetchCats(mode: Mode, client: ProviderClient): List<XtreamCategory> =
        when (mode) {
            Mode.MOVIES -> client.fetchVodCategories()
            Mode.SERIES -> client.fetchSeriesCategories()
        }

    private suspend fun fetchItems(
        p: Provider,
        mode: Mode,
        client: ProviderClient,
        keepCatIds: Set<String>?,
        ctx: Context
    ): List<VodItem> = if (p.isPrimary) {
        when (mode) {
            Mode.MOVIES -> client.fetchVodStreams()
            Mode.SERIES -> client.fetchSeries()
        }
    } else {
        when (mode) {
            Mode.MOVIES -> client.fetchVodStreamsFiltered(keepCatIds, perSecondaryCapFor(ctx))
            Mode.SERIES -> client.fetchSeriesFiltered(keepCatIds, perSecondaryCapFor(ctx))
        }
    }

    /* ────────── Normalizers ────────── */

    private val PROVIDER_TAG = Regex(
        """^\s*[|\[]?\s*[A-Z0-9][A-Z0-9+\-.]{0,11}\s*[|:\-–—\]]\s+"""
    )

    /**
     * Removes at most two leading tags and stops early when nothing matches: "EN | 4K | Title"
     * becomes "4K | Title" and then "Title". Tags must be uppercase, so callers strip before
     * lowercasing.
     */
    private fun stripProviderTag(raw: String): String {
        var s = raw
        repeat(2) {
            val next = PROVIDER_TAG.replaceFirst(s, "")
            if (next == s) return s
            s = next
        }
        return s
    }

    /**
     * Search / filter core for series titles: strip provider tags and any
     * trailing parenthetical qualifiers so "The Pilot (2023) (4K)" matches
     * "The Pilot".
     */
    fun seriesSearchCore(raw: String): String {
        var s = stripProviderTag(raw.trim())
        // Each pass removes only the last trailing parenthetical, and the loop ends when a pass
        // changes nothing.
        while (true) {
            val next = PAREN_TAIL.replace(s, "")
            if (next == s) return next.trim()
            s = next
        }
    }

    /**
     * Matches whole-word years from 1900 to 2099.
     */
    private val YEAR_FIND = Regex("""\b(19|20)\d{2}\b""")
    private val PAREN_TAIL = Regex("""\s*\([^)]+\)\s*$""")
    /**
     * The patterns are lowercase, so they only match after the title has been lowercased.
     */
    private val MOVIE_QUALITY = Regex("""\b(4k|fhd|uhd|hd|sd|hevc|h\.?265|h\.?264|1080p|720p|540p|480p|x264|x265)\b""")
    private val SERIES_QUALITY = Regex("""\b(4k|fhd|uhd|hd|sd|hevc|h\.?265|h\.?264|1080p|720p|540p|480p)\b""")
    /**
     * Used only for movie keys.
     */
    private val RIP_TAGS = Regex("""\b(bluray|webrip|web-?dl|hdrip|brrip|dvdrip|cam|ts)\b""")
    /**
     * Collapses every run of other characters, accented letters included, into a single space.
     */
    private val NON_ALNUM = Regex("""[^a-z0-9]+""")

    fun normalizeMovieKey(raw: String): String {
        var s = stripProviderTag(raw.trim()).lowercase()
        // Only the first year found is used: "US | The Pilot (2023) 4K" becomes "the pilot (2023)
        // 4k", then "the pilot 4k", then "the pilot", giving the key "the pilot|2023".
        val year = YEAR_FIND.find(s)?.value.orEmpty()
        if (year.isNotBlank()) {
            s = s.replace(Regex("""\s*\(\s*$year\s*\)\s*"""), " ")
            s = s.replace(Regex("""\s*\[\s*$year\s*\]\s*"""), " ")
            s = s.replace(Regex("""\s*-\s*$year\s*"""), " ")
            // Catches a bare year after the bracketed and dashed forms have taken their
            // delimiters; a title that is only a year, such as "1917", becomes "|1917".
            s = s.replace(Regex("""\b$year\b"""), " ")
        }
        s = s.replace(MOVIE_QUALITY, " ")
        s = s.replace(RIP_TAGS, " ")
        s = s.replace(NON_ALNUM, " ").trim()
        // A title without a year keeps no suffix, so "the pilot" and "the pilot|2023" stay
        // separate keys.
        return if (year.isNotBlank()) "$s|$year" else s
    }

    fun normalizeSeriesKey(raw: String): String {
        var s = stripProviderTag(raw.trim()).lowercase()
        // Removes every trailing parenthetical, years included, so series keys never carry a year.
        while (true) {
            val next = PAREN_TAIL.replace(s, "")
            if (next == s) break
            s = next
        }
        // Unlike movie keys, codec names x264 and x265 and rip tags stay in the key.
        s = s.replace(SERIES_QUALITY, " ")
        s = s.replace(NON_ALNUM, " ").trim()
        return s
    }

    /**
     * A primary Xtream provider needs only a username and password here, while a secondary also
     * needs a base URL, and an M3U provider needs just its URL.
     */
    internal fun hasCreds(p: Provider): Boolean = when (p.type) {
        Provider.Type.XTREAM -> if (p.isPrimary) p.username.isNotBlank() && p.password.isNotBlank()
                                else p.baseUrl.isNotBlank() && p.username.isNotBlank() && p.password.isNotBlank()
        Provider.Type.M3U -> p.m3uUrl.isNotBlank()
    }
}
