package com.obrivio.tv.ui.manualepg

import android.content.Context
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.FollowRuleStore
import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.network.TmdbClient
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cross-references TMDB's trending/popular TV lists against the device's own guide by title.
 * A TMDB show is kept only if the guide has airings whose normalized title matches it exactly.
 */
object SeasonPassDiscover {

    private const val PREFS = "season_pass_discover"
    /**
     * toJson and fromJson read and write under these keys. If the stored field names change, old
     * entries under the same key will parse with blank or zero fields.
     */
    private const val K_JSON = "popular_json_v3"
    private const val K_AT = "fetched_at_v3"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val TTL_MS = 6L * 60 * 60 * 1000 // 6h

    data class PopShow(
        val title: String,
        val backdropUrl: String,
        val nextStartMs: Long,
        val nextStreamId: String,
        val airings: Int,
        val channels: Int,
        /** TMDB id; "" when unavailable. */
        val tmdbId: String = ""
    )

    // In-process cache so a re-render / tab re-visit is instant (no SharedPreferences disk read).
    @Volatile private var mem: List<PopShow>? = null
    @Volatile private var memAt: Long = 0L
    @Volatile private var prewarming = false

    /** Last-known results without hitting the network. Reads disk only if the in-process cache is
     *  empty. */
    fun cached(ctx: Context): List<PopShow> {
        mem?.let { if (it.isNotEmpty()) return it }
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Corrupt or missing JSON yields an empty list instead of throwing.
        val parsed = runCatching { fromJson(prefs.getString(K_JSON, "[]") ?: "") }.getOrDefault(emptyList())
        if (parsed.isNotEmpty()) {
            mem = parsed
            // The persisted fetch time is carried over, so isFresh and popular judge this copy by
            // its real age.
            memAt = prefs.getLong(K_AT, 0L)
        }
        return parsed
    }

    /**
     * Cheap freshness probe without loading rows: the non-empty in-process cache or the persisted
     * fetch time is within [TTL_MS].
     */
    private fun isFresh(ctx: Context): Boolean {
        val now = System.currentTimeMillis()
        if (mem?.let { it.isNotEmpty() && (now - memAt) < TTL_MS } == true) return true
        // With no fetch ever saved, K_AT is 0, so this is stale.
        return (now - ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(K_AT, 0L)) < TTL_MS
    }

    fun popular(ctx: Context, limit: Int = 24): List<PopShow> {
        val now = System.currentTimeMillis()
        // mem is only ever assigned a non-empty list, so this never returns an empty cache.
        mem?.let { if ((now - memAt) < TTL_MS) return it }
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if ((now - prefs.getLong(K_AT, 0L)) < TTL_MS) {
            val cached = runCatching { fromJson(prefs.getString(K_JSON, "[]") ?: "") }.getOrDefault(emptyList())
            if (cached.isNotEmpty()) {
                mem = cached
                // memAt is set to the persisted fetch time, not the load time. The in-process copy
                // then expires when the disk copy does.
                memAt = prefs.getLong(K_AT, 0L)
                return cached
            }
        }
        // Network + CPU-heavy match. An empty result is not persisted, so the next call retries.
        val fresh = runCatching { fetch(ctx, limit) }.getOrDefault(emptyList())
        if (fresh.isNotEmpty()) {
            mem = fresh
            memAt = now
            runCatching {
                prefs.edit().putString(K_JSON, toJson(fresh)).putLong(K_AT, now).apply()
            }
        }
        return fresh
    }

    /**
     * Runs the heavy work (TMDB fetch + guide match + backdrop downloads) on a low-priority daemon
     * thread so the Season Pass tab opens on ready data. Does nothing while a prewarm is running.
     */
    fun prewarm(ctx: Context) {
        // Skips starting a second prewarm while one is running. The flag is cleared in the finally
        // block.
        if (prewarming) return
        // The application context lets the background thread outlive an Activity without holding
        // onto it.
        val app = ctx.applicationContext
        prewarming = true
        Thread {
            try {
                // Discovery cache.
                if (!isFresh(app)) runCatching { popular(app) }
                // Persisted browse rows.
                if (!isBrowseFresh(app)) runCatching { browseFirstRefresh(app) }
                // Warm Coil's caches with the top backdrops so the first open paints instantly.
                (mem ?: cached(app)).take(12).forEach { s ->
                    if (s.backdropUrl.isNotBlank()) runCatching {
                        Coil.imageLoader(app).enqueue(
                            ImageRequest.Builder(app)
                                .data(s.backdropUrl)
                                .memoryCachePolicy(CachePolicy.ENABLED)
                                .diskCachePolicy(CachePolicy.ENABLED)
                                .build()
                        )
                    }
                }
            } finally {
                // Runs even if a step throws, so a failed prewarm never blocks later ones.
                prewarming = false
            }
        }.apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    /** True when any follow rule for [title] has recording enabled; false on any error. */
    fun isFollowed(ctx: Context, title: String): Boolean = runCatching {
        FollowRuleStore.rulesForTitle(ctx, title).any { it.record }
    }.getOrDefault(false)

    // ── "Browse all shows" ──

    private const val K_BROWSE_JSON = "browse_first_v3"
    private const val K_BROWSE_AT = "browse_first_at_v3"

    // TMDB source pages checked against the guide: trending first, then popular, top-rated and
    // on-the-air pages interleaved one page at a time.
    private val BROWSE_SOURCES: List<String> = buildList {
        add("https://api.themoviedb.org/3/trending/tv/week?language=en-US")
        add("https://api.themoviedb.org/3/trending/tv/day?language=en-US")
        add("https://api.themoviedb.org/3/tv/airing_today?language=en-US&page=1")
        val pools = listOf(
            (1..25).map { "https://api.themoviedb.org/3/tv/popular?language=en-US&page=$it" },
            (1..12).map { "https://api.themoviedb.org/3/tv/top_rated?language=en-US&page=$it" },
            (1..8).map { "https://api.themoviedb.org/3/tv/on_the_air?language=en-US&page=$it" }
        )
        // Round-robin merge: one page from each pool per pass until all are drained. This gives
        // trending week, trending day, airing today, then popular 1, top_rated 1, on_the_air 1,
        // popular 2, and so on. on_the_air runs out after pass 8 and top_rated after pass 12, so
        // popular 13 to 25 come last, for 48 sources in total.
        val its = pools.map { it.iterator() }
        var any = true
        while (any) {
            any = false
            for (it in its) if (it.hasNext()) { add(it.next()); any = true }
        }
    }

    // Per-source-page match results, kept for the life of the process so a checked page is never
    // re-fetched.
    private val browseCache = ConcurrentHashMap<Int, List<PopShow>>()

    /** Browse rows persisted by the last refresh; empty if none. */
    fun browseFirstCached(ctx: Context): List<PopShow> {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return runCatching { fromJson(prefs.getString(K_BROWSE_JSON, "[]") ?: "") }.getOrDefault(emptyList())
    }

    private fun isBrowseFresh(ctx: Context): Boolean =
        (System.currentTimeMillis() - ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(K_BROWSE_AT, 0L)) < TTL_MS

    fun saveBrowseFirst(ctx: Context, list: List<PopShow>) {
        // An empty list writes nothing, which keeps the previous rows and their timestamp.
        if (list.isEmpty()) return
        runCatching {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(K_BROWSE_JSON, toJson(list))
                .putLong(K_BROWSE_AT, System.currentTimeMillis())
                .apply()
        }
    }

    /**
     * Walks the browse sources page by page until at least [min] unique titles are gathered or the
     * sources run out, then persists the result.
     */
    fun browseFirstRefresh(ctx: Context, min: Int = 18): List<PopShow> {
        val seen = HashSet<String>()
        val acc = ArrayList<PopShow>()
        var idx = 0
        // The check runs only between pages, so the last page can push acc past min.
        while (acc.size < min && idx < BROWSE_SOURCES.size) {
            val page = runCatching { browsePage(ctx, idx) }.getOrDefault(emptyList())
            // The index advances even when a page fails or matches nothing, so a bad page is
            // skipped instead of retried forever.
            idx++
            page.forEach { s ->
                if (seen.add(FollowRuleStore.normalize(s.title))) acc.add(s)
            }
        }
        if (acc.isNotEmpty()) saveBrowseFirst(ctx, acc)
        return acc
    }

    /** Number of TMDB browse source pages. */
    fun browseSourceCount(): Int = BROWSE_SOURCES.size

    /**
     * One TMDB source page matched against the guide, memoized per index. Out-of-range indices and
     * a missing TMDB token yield an empty list.
     */
    fun browsePage(ctx: Context, idx: Int): List<PopShow> {
        if (idx !in BROWSE_SOURCES.indices) return emptyList()
        // Any result is memoized for the life of the process, including an empty one. Only an
        // exception thrown before this point leaves the index free to be fetched again.
        browseCache[idx]?.let { return it }
        val token = runCatching { AppPreferences(ctx).tmdbReadToken.trim() }.getOrDefault("")
        if (token.isBlank()) return emptyList()
        val merged = JSONArray()
        TmdbClient(token).getJsonByUrl(BROWSE_SOURCES[idx])?.optJSONArray("results")?.let { rr ->
            for (k in 0 until rr.length()) rr.optJSONObject(k)?.let { merged.put(it) }
        }
        // No limit: every matching title on the page is kept.
        val out = matchGuide(ctx, merged, Int.MAX_VALUE)
        browseCache[idx] = out
        return out
    }

    private fun fetch(ctx: Context, limit: Int): List<PopShow> {
        val token = runCatching { AppPreferences(ctx).tmdbReadToken.trim() }.getOrDefault("")
        if (token.isBlank()) return emptyList()
        val client = TmdbClient(token)

        // Pull several TMDB pages (trending + popular ×3 + top_rated) so we have a deep
        // candidate pool, matched against the EPG by title.
        val merged = JSONArray()
        for (url in listOf(
            "https://api.themoviedb.org/3/trending/tv/week?language=en-US",
            "https://api.themoviedb.org/3/tv/popular?language=en-US&page=1",
            "https://api.themoviedb.org/3/tv/popular?language=en-US&page=2",
            "https://api.themoviedb.org/3/tv/popular?language=en-US&page=3",
            "https://api.themoviedb.org/3/tv/top_rated?language=en-US&page=1"
        )) {
            client.getJsonByUrl(url)?.optJSONArray("results")?.let { rr ->
                for (k in 0 until rr.length()) rr.optJSONObject(k)?.let { merged.put(it) }
            }
        }
        // Nothing came back from TMDB, so the guide is not queried.
        if (merged.length() == 0) return emptyList()
        return matchGuide(ctx, merged, limit)
    }

    /**
     * A TMDB candidate qualifies only if the guide has airings with the exact normalized title.
     * The earliest airing becomes the next one, and the most common guide spelling becomes the
     * stored title. Candidates are taken in TMDB order until [limit] shows are collected.
     */
    private fun matchGuide(ctx: Context, arr: JSONArray, limit: Int): List<PopShow> {
        if (arr.length() == 0) return emptyList()
        val nowMs = System.currentTimeMillis()
        val db = EpgDatabase.get(ctx)
        val out = ArrayList<PopShow>()
        val usedKeys = HashSet<String>()
        for (i in 0 until arr.length()) {
            // The limit is checked before each candidate, so out never exceeds limit.
            if (out.size >= limit) break
            val o = arr.optJSONObject(i) ?: continue
            val title = o.optString("name").trim()
            // Names shorter than two characters are too short to match on.
            if (title.length < 2) continue
            val nt = FollowRuleStore.normalize(title)
            // The key is claimed before the guide lookup, so a title repeated on later pages is
            // skipped even when its first copy had no airings.
            if (!usedKeys.add(nt)) continue
            val airings = runCatching { db.searchByTitle(title, nowMs) }
                .getOrDefault(emptyList())
                .filter { FollowRuleStore.normalize(it.title) == nt }
            if (airings.isEmpty()) continue                            // not airing here → refuted
            // Never null here because airings is non-empty. The earliest start time becomes the
            // next airing.
            val next = airings.minByOrNull { it.startMs } ?: continue
            // Picks the guide spelling seen most often. For example, "Show" ×3 and "SHOW" ×1
            // stores "Show", so later guide searches use a spelling the guide actually has. Ties
            // go to the first maximum found.
            val stored = airings.groupingBy { it.title }.eachCount().entries
                .maxByOrNull { it.value }?.key ?: title
            val backdrop = o.optString("backdrop_path").trim()
            out.add(
                PopShow(
                    title = stored,
                    backdropUrl = if (backdrop.isBlank()) "" else "https://image.tmdb.org/t/p/w780$backdrop",
                    nextStartMs = next.startMs,
                    nextStreamId = next.streamId,
                    airings = airings.size,
                    channels = airings.map { it.streamId }.distinct().size,
                    tmdbId = o.optInt("id", -1).takeIf { it > 0 }?.toString() ?: ""
                )
            )
        }
        return out
    }

    private fun toJson(list: List<PopShow>): String {
        val arr = JSONArray()
        for (s in list) {
            arr.put(JSONObject().apply {
                // These short field names must match the ones fromJson reads.
                put("t", s.title); put("b", s.backdropUrl); put("n", s.nextStartMs)
                put("sid", s.nextStreamId); put("a", s.airings); put("c", s.channels); put("id", s.tmdbId)
            })
        }
        return arr.toString()
    }

    private fun fromJson(raw: String): List<PopShow> {
        val arr = JSONArray(raw)
        val out = ArrayList<PopShow>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Missing fields fall back to "" or 0, so older or partial entries still load.
            out.add(PopShow(o.optString("t"), o.optString("b"), o.optLong("n"),
                o.optString("sid"), o.optInt("a"), o.optInt("c"), o.optString("id")))
        }
        return out
    }
}
