/*
 * Rebuilds the TV search index from cached guide and VOD data plus extra providers, then installs
 * and persists it. Entries go into one list in a fixed order: live channels, primary movies and
 * series, secondary-index supplements, then per-provider cache supplements. The last two passes
 * share running movie and series counters against the same caps. Earlier sources therefore claim
 * capped slots first, and they win id collisions at deduplication. The result is sorted by title
 * and passed to setIndex and writeCache with one timestamp.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.PerProviderVodCache
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.data.SecondaryVodIndex
import java.util.Locale

/**
 * 把内置 + 额外源的索引写盘。
 *
 * - `isFresh()` 时直接跳过;
 * - `force = true` 总是重建;
 * - 内置 = vod cache + guide cache;额外源 = SecondaryVodIndex + PerProviderVodCache。
 */
internal suspend fun TvSearchIndexStore.rebuildFromCachedSources(force: Boolean = false): Boolean {
    // Returning true means success without a rebuild; every path shown returns true.
    if (!force && isFresh()) return true

    // The capacity is only a preallocation hint; the list grows past it if needed.
    val entries = ArrayList<TvSearchEntry>(20_000)

    // ── 内置 1:GuideCache(LIVE)──
    run {
        // A missing guide cache skips live channels only, because return@run leaves this block and
        // not the function.
        val guide = guideCacheStore.get() ?: return@run
        // Unknown category ids map to an empty category title through orEmpty below.
        val categoryNames = guide.categories.associate { it.id to it.name }
        for (ch in guide.channels) {
            val title = ch.name.trim()
            if (title.isBlank()) continue
            entries.add(
                TvSearchEntry(
                    kind = TvSearchKind.LIVE,
                    id = ch.id,
                    title = title,
                    cleanedTitle = normalize(title),
                    categoryId = ch.categoryId,
                    categoryTitle = categoryNames[ch.categoryId].orEmpty(),
                    imageUrl = ch.streamIcon
                )
            )
        }
    }

    // ── 内置 2:VOD(MOVIE) ──
    run {
        val snap = vodCacheStore.load("movies") ?: return@run
        val categoryNames = snap.categories.associate { it.id to it.name }
        var count = 0
        for (v in snap.items) {
            // Blank-named items are skipped and don't count toward the cap; with cap 2 and items
            // blank, A, B, both A and B are added.
            if (v.name.isBlank()) continue
            entries.add(
                v.toSearchEntry(
                    kind = TvSearchKind.MOVIE,
                    categoryTitle = categoryNames[v.categoryId].orEmpty()
                )
            )
            count++
            if (count >= maxIndexMovies) break
        }
    }

    // ── 内置 3:VOD(SERIES) ──
    run {
        val snap = vodCacheStore.load("series") ?: return@run
        val categoryNames = snap.categories.associate { it.id to it.name }
        var count = 0
        for (v in snap.items) {
            if (v.name.isBlank()) continue
            entries.add(
                v.toSearchEntry(
                    kind = TvSearchKind.SERIES,
                    categoryTitle = categoryNames[v.categoryId].orEmpty()
                )
            )
            // Series follow the same cap rule, using maxIndexSeries.
            count++
            if (count >= maxIndexSeries) break
        }
    }

    // ── 额外源补充 ──
    // If the index still has slots, load supplement entries from additional
    // enabled providers up to the same caps.
    val movieCap = maxIndexMovies
    val seriesCap = maxIndexSeries
    // The counters start from what the primary caches produced, so supplements only fill the
    // remaining slots; with cap 500 and 480 primary movies, 20 are left.
    var builtMovies = entries.count { it.kind == TvSearchKind.MOVIE }
    var builtSeries = entries.count { it.kind == TvSearchKind.SERIES }
    // Any exception is swallowed, entries added before the failure are kept, and the next
    // supplement still runs.
    runCatching {
        val providers = ProviderRepository.get(appContext).list()
        for (p in providers) {
            // Only enabled, non-primary providers marked for VOD contribute to this pass.
            if (p.isPrimary || !p.enabled || !p.useForVod) continue
            if (builtMovies < movieCap) {
                val items = SecondaryVodIndex.loadUnique(appContext, p.id, "movies")
                for (item in items) {
                    if (builtMovies >= movieCap) break
                    if (item.title.isBlank()) continue
                    // Prefixing the provider id keeps equal item ids from different providers
                    // distinct when duplicates are removed.
                    entries.add(TvSearchEntry(TvSearchKind.MOVIE, "${item.providerId}::${item.id}", item.displayTitle, normalize(item.displayTitle), categoryTitle = item.categoryName, imageUrl = item.coverUrl, streamType = "movie", containerExtension = item.container))
                    builtMovies++
                }
            }
            if (builtSeries < seriesCap) {
                val items = SecondaryVodIndex.loadUnique(appContext, p.id, "series")
                for (item in items) {
                    if (builtSeries >= seriesCap) break
                    if (item.title.isBlank()) continue
                    entries.add(TvSearchEntry(TvSearchKind.SERIES, "${item.providerId}::${item.id}", item.displayTitle, normalize(item.displayTitle), categoryTitle = item.categoryName, imageUrl = item.coverUrl, streamType = "series"))
                    builtSeries++
                }
            }
        }
    }

    // ── Per-provider VOD cache supplement ──
    runCatching {
        val providers = ProviderRepository.get(appContext).list()
        val cache = PerProviderVodCache(appContext)
        for (p in providers) {
            // Unlike the previous pass, primary providers are not excluded here; only disabled
            // ones are skipped.
            if (!p.enabled) continue
            if (builtMovies < movieCap) {
                // return@streamItems only ends the callback for one item, so after the cap is
                // reached each later item is skipped one at a time.
                cache.streamItems(p.id, PerProviderVodCache.Mode.MOVIES) { v ->
                    if (builtMovies >= movieCap) return@streamItems
                    if (v.name.isBlank()) return@streamItems
                    // A blank id falls back to the name's hash, so same-named items from one
                    // provider get the same id and collapse when duplicates are removed.
                    val enriched = v.copy(id = "${p.id}::${v.id.ifBlank { v.name.hashCode().toString() }}")
                    // This path has no category names, so categoryTitle is left empty.
                    entries.add(enriched.toSearchEntry(TvSearchKind.MOVIE, categoryTitle = ""))
                    builtMovies++
                }
            }
            if (builtSeries < seriesCap) {
                cache.streamItems(p.id, PerProviderVodCache.Mode.SERIES) { v ->
                    if (builtSeries >= seriesCap) return@streamItems
                    if (v.name.isBlank()) return@streamItems
                    val enriched = v.copy(id = "${p.id}::${v.id.ifBlank { v.name.hashCode().toString() }}")
                    entries.add(enriched.toSearchEntry(TvSearchKind.SERIES, categoryTitle = ""))
                    builtSeries++
                }
            }
        }
    }

    // Dedupe by (kind, id)
    val seen = HashSet<String>()
    val deduped = ArrayList<TvSearchEntry>(entries.size)
    for (e in entries) {
        // The key joins kind and id, so one id can appear once per kind, and the first occurrence
        // in build order is kept.
        val k = "${e.kind}:${e.id}"
        if (seen.add(k)) deduped.add(e)
    }

    // sortBy is stable, so titles that are equal after lowercasing keep their build order.
    deduped.sortBy { it.title.lowercase(Locale.US) }
    // The in-memory index and the written cache share this one timestamp.
    val now = System.currentTimeMillis()
    setIndex(deduped, now)
    writeCache(deduped, now)
    return true
}
