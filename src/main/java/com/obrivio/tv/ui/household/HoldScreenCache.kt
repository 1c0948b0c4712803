package com.obrivio.tv.ui.household

import android.content.Context
import com.obrivio.tv.data.TmdbEnrichmentCache
import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.ui.VodPosterLoader
import com.obrivio.tv.ui.premium.vod.RailsManifestStore

/**
 * Caches the poster columns the Hold screen mosaic shows and pre-decodes the
 * first posters of each column.
 *
 * The poster pool comes from the curated RailsManifestStore (Movies / Series /
 * Asian top-10) first, then from the local VOD catalog covers, then from TMDB
 * collection posters.
 */
object HoldScreenCache {
  private const val REFRESH_MS = 20 * 60 * 1000L
  private const val POOL = 40           // per-column pool size
  private const val TILE_W_DP = 132
  private const val TILE_H_DP = 198

  @Volatile private var rows: List<List<String>>? = null   // column pools
  @Volatile private var builtAtMs: Long = 0L

  /** Cached column pools, or null if nothing has been prewarmed yet. */
  fun cachedRows(): List<List<String>>? = rows

  fun prewarm(context: Context, nowMs: Long) {
    // Rebuilds only when nothing is cached or the pools are at least 20 minutes old.
    val stale = rows == null || nowMs - builtAtMs >= REFRESH_MS
    if (!stale) return
    // A failed build leaves rows and builtAtMs untouched, so the next call tries again.
    val pool = runCatching { collectPosterUrls(context) }.getOrNull() ?: return
    // Only cache a result with at least one populated column; otherwise keep
    // the last cached pools.
    if (pool.any { it.isNotEmpty() }) {
        rows = pool
        builtAtMs = nowMs
        // Pre-decode the first posters so they paint instantly on show.
        val w = (TILE_W_DP * context.resources.displayMetrics.density).toInt()
        val h = (TILE_H_DP * context.resources.displayMetrics.density).toInt()
        // Loads up to 14 posters per column, 42 in all; a failing URL is skipped so the rest still
        // load.
        for (col in pool) for (url in col.take(14)) {
            try { VodPosterLoader.load(url, w, h) { } } catch (_: Throwable) {}
        }
    }
  }

  /**
   * Builds three poster columns:
   *   0 = Movies top 10
   *   1 = Series top 10
   *   2 = Asian top 10
   *
   * Each column is padded with the Movies top-10 posters. When no column reaches
   * 12 posters, catalog covers are used instead, and when that also falls short,
   * three shuffles of the TMDB collection posters (if there are at least 6).
   */
  fun collectPosterUrls(context: Context): List<List<String>> {
    val cachedManifest = runCatching { RailsManifestStore.current(context) }.getOrNull()
    // An empty or missing manifest triggers a refresh, falling back to the cached one if the
    // refresh fails.
    val manifest = if (cachedManifest == null || cachedManifest.isEmpty) {
        runCatching { RailsManifestStore.refreshFromR2(context) }.getOrNull() ?: cachedManifest
    } else cachedManifest
    val moviesTop10 = manifest?.movies?.top10?.let { it.pinned + it.auto }.orEmpty()
    val tvTop10 = manifest?.series?.top10?.let { it.pinned + it.auto }.orEmpty()
    val asianTop10 = manifest?.asian?.top10?.let { it.pinned + it.auto }.orEmpty()

    fun urls(items: List<RailsManifestStore.Item>): List<String> = items.mapNotNull { item ->
        val poster = if (item.type == "tv") TmdbEnrichmentCache.tvById(item.tmdbId)?.posterUrl
        else TmdbEnrichmentCache.movieById(item.tmdbId)?.posterUrl
        poster?.takeIf { it.isNotBlank() }
    }
    // Column-specific posters come first and Movies top-10 posters fill the rest; duplicates are
    // dropped, so a column holds at most POOL unique URLs. Column 0 passes the same list twice,
    // leaving just the Movies posters.
    fun padded(base: List<String>, top: List<String>): List<String> =
        (top + base).distinct().take(POOL)

    val moviesTop10Posters = urls(moviesTop10)

    var cols: List<List<String>> = listOf(
        padded(moviesTop10Posters, urls(moviesTop10)),
        padded(moviesTop10Posters, urls(tvTop10)),
        padded(moviesTop10Posters, urls(asianTop10))
    )

    // No column has 12 posters → build columns from the provider's catalog covers,
    // searched by common title words.
    if (cols.none { it.size >= 12 }) {
        val db = runCatching { VodDatabase.get(context) }.getOrNull()
        cols = listOf(
            covers(db, "primary-xtream", "movies", listOf("the", "love", "man", "night", "last", "girl")),
            covers(db, "primary-xtream", "series", listOf("the", "show", "world", "story", "life", "day")),
            covers(db, "primary-xtream", "movies", listOf("star", "war", "dark", "king", "black", "one"))
        )
    }
    // Either the top-10 columns or the catalog-cover columns are returned once any one column
    // reaches 12; otherwise the collection fallback is tried.
    if (cols.any { it.size >= 12 }) return cols

    // Fallback: three reshuffles of TMDB collection posters.
    val posters = LinkedHashSet<String>()
    val collections = manifest?.collections.orEmpty()
    for (coll in collections) {
        RailsManifestStore.tmdbPoster(coll.posterPath).takeIf { it.isNotBlank() }?.let(posters::add)
        for (item in coll.items) RailsManifestStore.tmdbPoster(item.posterPath).takeIf { it.isNotBlank() }?.let(posters::add)
    }
    // With fewer than 6 collection posters, the short columns built above are returned as they
    // are.
    return if (posters.size >= 6) {
        val list = posters.toList()
        // Each column is shuffled separately, so all three share one poster set in different
        // orders.
        listOf(list.shuffled().take(POOL), list.shuffled().take(POOL), list.shuffled().take(POOL))
    } else cols
  }

  /** Shuffled cover URLs of [collection] items matching any of [words], at most [POOL]. */
  private fun covers(db: VodDatabase?, providerId: String, collection: String, words: List<String>): List<String> {
    val found = LinkedHashSet<String>()
    for (word in words) {
        val items = runCatching { db?.search(providerId, collection, word, 40) }.getOrNull().orEmpty()
        for (item in items) {
            item.coverUrl?.takeIf { it.isNotBlank() }?.let(found::add)
        }
        // The size check runs only after each word, so found can exceed POOL before take trims it.
        if (found.size >= POOL) break
    }
    return found.shuffled().take(POOL)
  }
}
