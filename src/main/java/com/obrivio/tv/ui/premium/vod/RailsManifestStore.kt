package com.obrivio.tv.ui.premium.vod

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Cache-first store for the rails manifest: [current] reads the disk cache so
 * rendering never waits on the network, and [refreshFromR2] fetches the
 * published manifest and updates the cache.
 */
object RailsManifestStore {
    /** One reference to a catalog rail by its stable canonical id. */
    data class Ref(val id: String, val show: Boolean)

    /** One title reference by TMDB id. */
    data class Item(val tmdbId: String, val type: String) // type defaults to "movie"

    /** One user-built rail: an admin-named set of titles (by TMDB id). */
    data class Custom(
        val id: String,
        val title: String,
        val items: List<Item>,
        // One of "morning"|"noon"|"evening"; null otherwise.
        val daypart: String? = null
    )

    /** The editorial Top 10 row: pinned entries, then auto-fill. */
    data class Top10(
        val pinned: List<Item> = emptyList(),
        val auto: List<Item> = emptyList()
    ) {
        val isEmpty get() = pinned.isEmpty() && auto.isEmpty()

        /** Pinned first, then auto, deduped by tmdbId, capped. */
        val merged: List<Item>
            get() {
                if (isEmpty) return emptyList()
                val seen = HashSet<String>()
                val out = ArrayList<Item>(11)
                // Pinned entries come first, so a title in both lists keeps its pinned slot. For
                // example, pinned [A, B] and auto [B, C] give [A, B, C].
                for (it in pinned + auto) {
                    if (seen.add(it.tmdbId)) out.add(it)
                    // The cap is checked after each add and skipped duplicates do not count, so at
                    // most 10 distinct titles come out.
                    if (out.size >= 10) break
                }
                return out
            }
    }

    /** Per-mode rail composition authored in the admin. */
    data class Mode(
        val rails: List<Ref>,
        val custom: List<Custom>,
        val banner: List<Item> = emptyList(),
        /** Editorial Top 10. See [Top10]. */
        val top10: Top10 = Top10(),
        /** Keyed item buckets, each capped. */
        val moodBuckets: Map<String, List<Item>> = emptyMap(),
        val daypartBuckets: Map<String, List<Item>> = emptyMap(),
        /** Prebuilt rails keyed by id. */
        val prebuiltRails: Map<String, List<Item>> = emptyMap()
    ) {
        /**
         * A mode counts as empty only when every section is empty, including the keyed bucket
         * maps.
         */
        val isEmpty get() = rails.isEmpty() && custom.isEmpty() && banner.isEmpty() && top10.isEmpty &&
            moodBuckets.isEmpty() && daypartBuckets.isEmpty() && prebuiltRails.isEmpty()
        fun customById(id: String): Custom? = custom.firstOrNull { it.id == id }
        fun moodBucket(key: String): List<Item> = moodBuckets[key].orEmpty()
        fun daypartBucket(key: String): List<Item> = daypartBuckets[key].orEmpty()
        fun prebuiltRail(id: String): List<Item> = prebuiltRails[id].orEmpty()
    }

    /**
     * One entry of a hydrated collection rail. Poster and backdrop are TMDB
     * image paths (see [tmdbPoster]/[tmdbBackdrop]).
     */
    data class CollectionItem(
        val tmdbId: String,
        val type: String,
        val title: String,
        val posterPath: String,
        val backdropPath: String,
        val year: String
    )

    data class Collection(
        val id: String,
        val title: String,
        val posterPath: String,
        val backdropPath: String,
        val items: List<CollectionItem>
    )

    /**
     * Per-rail TMDB language override. mode "" applies to both movie and
     * series shelves; otherwise it targets the matching mode.
     */
    data class LanguageOverride(val catalogId: String, val mode: String, val language: String)

    /**
     * isEmpty looks only at movies, series and collections. A snapshot holding just asian rails or
     * language overrides still reads as empty. In languageFor, the first override that matches
     * wins, a blank mode matches any mode, and modes compare case-insensitively.
     */
    data class Snapshot(
        val version: Long,
        val movies: Mode,
        val series: Mode,
        /** 0L for the empty fallback. */
        val fetchedAtMs: Long,
        val collections: List<Collection> = emptyList(),
        /** The curated Asian section. */
        val asian: Mode = Mode(emptyList(), emptyList()),
        /** TMDB language override per rail. */
        val languageOverrides: List<LanguageOverride> = emptyList()
    ) {
        fun forMode(series: Boolean): Mode = if (series) this.series else movies
        // An empty snapshot reads as empty regardless of version.
        val isEmpty get() = movies.isEmpty && series.isEmpty && collections.isEmpty()
        fun collectionById(id: String): Collection? = collections.firstOrNull { it.id == id }
        /** "" = no override; otherwise build the shelf with this TMDB language. */
        fun languageFor(catalogId: String, mode: String): String =
            languageOverrides.firstOrNull { it.catalogId == catalogId && (it.mode.isBlank() || it.mode.equals(mode, true)) }?.language.orEmpty()
    }

    private const val MANIFEST_URL =
        "https://manifest-proxy.example/catalog-admin/manifests/rails.json"

    // Builds a TMDB image URL for a relative path; blank path → "".
    fun tmdbImage(path: String, size: String): String =
        if (path.isBlank()) "" else "https://image.tmdb.org/t/p/" + size + path
    fun tmdbPoster(path: String): String = tmdbImage(path, "w342")
    fun tmdbBackdrop(path: String): String = tmdbImage(path, "w780")
    private const val MAX_COLLECTIONS = 40
    private const val MAX_COLLECTION_ITEMS = 50
    // Read-time cap per bucket.
    private const val MAX_BUCKET_ITEMS = 50
    private const val CACHE_FILE = "rails_manifest_cache.json"

    // Empty-but-valid fallback, used when a mode section is absent.
    private val EMPTY_MODE = Mode(emptyList(), emptyList())

    /**
     * Volatile so that a snapshot assigned on a refresh thread is seen by readers on other
     * threads.
     */
    @Volatile private var memo: Snapshot? = null

    /**
     * Lazy, so the client is only built on the first refresh; current() never needs it.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** Cache-first: disk, else the empty fallback. Never a network wait. */
    fun current(ctx: Context): Snapshot {
        // Once memo is set, the disk is never re-read, so only a refresh can replace the snapshot.
        memo?.let { return it }
        // A cache that is unreadable or fails to parse falls through to the empty fallback.
        readDiskCache(ctx)?.let { body ->
            runCatching { parse(body) }.getOrNull()?.let { snap ->
                memo = snap
                return snap
            }
        }
        // The fallback is memoized too, so the disk is not retried on later calls.
        return Snapshot(version = 0L, movies = EMPTY_MODE, series = EMPTY_MODE, fetchedAtMs = 0L).also {
            memo = it
        }
    }

    /**
     * Network refresh. Returns the freshly cached snapshot, the current one if
     * the fetched manifest has an older version, or null when the fetch fails
     * or the manifest does not parse. The version never regresses.
     */
    fun refreshFromR2(ctx: Context): Snapshot? {
        val body = runCatching {
            val req = Request.Builder().url(MANIFEST_URL).header("Accept", "application/json").build()
            // use() closes the response on every path, including the non-2xx early return.
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) { Log.w(TAG, "rails HTTP ${r.code}"); return@runCatching null }
                r.body?.string()
            }
        }.getOrNull() ?: return null
        // A null body, an empty body and a whitespace-only body are all treated as a failed fetch.
        if (body.isNullOrBlank()) return null

        val parsed = runCatching { parse(body) }.getOrNull()
        if (parsed == null) {
            Log.w(TAG, "rails schema violation — refusing to cache")
            return null
        }
        // This may be the version-0 fallback, so with no usable cache any version is accepted.
        val mine = current(ctx)
        // An equal version is not rejected, so republishing the same version still overwrites the
        // cache.
        if (parsed.version < mine.version) return mine // monotonic guard
        // The raw body is cached rather than the parsed snapshot, so it is parsed again on the
        // next cold start.
        writeDiskCache(ctx, body)
        // memo is updated even if the disk write failed, because writeDiskCache swallows its
        // errors.
        memo = parsed
        Log.i(TAG, "rails refreshed v${parsed.version} (movies rails=${parsed.movies.rails.size} custom=${parsed.movies.custom.size})")
        return parsed
    }

    /**
     * fetchedAtMs is stamped at parse time, so a snapshot loaded from the disk cache carries the
     * load time, not the original fetch time.
     */
    private fun parse(s: String): Snapshot {
        val root = JSONObject(s)
        // Collections, capped; a missing array parses as empty.
        val collections = ArrayList<Collection>()
        // Only the first 40 array entries are read. Entries that are skipped still use up a slot.
        root.optJSONArray("collections")?.let { arr ->
            for (i in 0 until minOf(arr.length(), MAX_COLLECTIONS)) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id").trim()
                val title = o.optString("title").trim()
                if (id.isBlank() || title.isBlank()) continue
                val items = ArrayList<CollectionItem>()
                o.optJSONArray("items")?.let { ia ->
                    for (j in 0 until minOf(ia.length(), MAX_COLLECTION_ITEMS)) {
                        val it = ia.optJSONObject(j) ?: continue
                        val tmdbId = it.optString("tmdbId").trim()
                        val ti = it.optString("title").trim()
                        // Keep an item that has either an id or a title.
                        if (tmdbId.isBlank() && ti.isBlank()) continue
                        items.add(CollectionItem(
                            tmdbId = tmdbId,
                            type = it.optString("type", "movie").trim().ifBlank { "movie" },
                            title = ti,
                            posterPath = it.optString("posterPath").trim(),
                            backdropPath = it.optString("backdropPath").trim(),
                            year = it.optString("year").trim()
                        ))
                    }
                }
                // A collection with no usable items is dropped entirely, unlike custom rails,
                // which are kept even when empty.
                if (items.isEmpty()) continue
                collections.add(Collection(id, title,
                    o.optString("posterPath").trim(), o.optString("backdropPath").trim(), items))
            }
        }
        // Optional section; missing parses as empty.
        val langOverrides = ArrayList<LanguageOverride>()
        // Uncapped. A blank mode is kept as "", which applies the override to every mode.
        root.optJSONArray("languageOverrides")?.let { lo ->
            for (i in 0 until lo.length()) {
                val o = lo.optJSONObject(i) ?: continue
                val cid = o.optString("catalogId").trim()
                val lang = o.optString("language").trim()
                if (cid.isBlank() || lang.isBlank()) continue
                langOverrides.add(LanguageOverride(cid, o.optString("mode").trim(), lang))
            }
        }
        // A missing version reads as 0, the same as the fallback.
        return Snapshot(
            version = root.optLong("version", 0L),
            movies = parseMode(root, "movies"),
            series = parseMode(root, "series"),
            fetchedAtMs = System.currentTimeMillis(),
            collections = collections,
            asian = parseMode(root, "asian"), // absent → empty
            languageOverrides = langOverrides
        )
    }

    private fun parseMode(root: JSONObject, key: String): Mode {
        // The shared EMPTY_MODE instance is returned, so every absent section is the same object.
        val m = root.optJSONObject(key) ?: return EMPTY_MODE
        val rails = ArrayList<Ref>()
        m.optJSONArray("rails")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id").trim()
                if (id.isBlank()) continue
                // A rail whose show flag is missing is shown.
                rails.add(Ref(id, o.optBoolean("show", true)))
            }
        }
        val custom = ArrayList<Custom>()
        m.optJSONArray("custom")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id").trim()
                val title = o.optString("title").trim()
                if (id.isBlank() || title.isBlank()) continue
                val items = ArrayList<Item>()
                // Custom rail items have no cap, unlike collections and buckets.
                o.optJSONArray("items")?.let { ia ->
                    for (j in 0 until ia.length()) {
                        val it = ia.optJSONObject(j) ?: continue
                        val tmdbId = it.optString("tmdbId").trim()
                        if (tmdbId.isBlank()) continue
                        items.add(Item(tmdbId, it.optString("type", "movie").trim().ifBlank { "movie" }))
                    }
                }
                // Case is normalised with Locale.US, so locale rules cannot alter the match. Any
                // value outside the three dayparts becomes null.
                val daypart = o.optString("daypart").trim().lowercase(Locale.US)
                    .takeIf { it in setOf("morning", "noon", "evening") }
                custom.add(Custom(id, title, items, daypart))
            }
        }
        val banner = ArrayList<Item>()
        m.optJSONArray("banner")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("tmdbId").trim()
                if (id.isBlank()) continue
                banner.add(Item(id, o.optString("type", "movie").trim().ifBlank { "movie" }))
            }
        }
        // Optional section — absent parses as an empty Top 10.
        val top10 = m.optJSONObject("top10")?.let { t ->
            fun list(key: String): List<Item> {
                val out = ArrayList<Item>()
                t.optJSONArray(key)?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val id = o.optString("tmdbId").trim()
                        if (id.isBlank()) continue
                        out.add(Item(id, o.optString("type", "movie").trim().ifBlank { "movie" }))
                    }
                }
                return out
            }
            // A present but empty top10 object gives the same result as an absent one.
            Top10(list("pinned"), list("auto"))
        } ?: Top10()
        // Optional keyed buckets, each capped.
        fun buckets(key: String): Map<String, List<Item>> {
            // Keys are kept in the order keys() yields them.
            val o = m.optJSONObject(key) ?: return emptyMap()
            val out = LinkedHashMap<String, List<Item>>()
            val keys = o.keys()
            while (keys.hasNext()) {
                val k = keys.next().trim()
                if (k.isBlank()) continue
                val arr = o.optJSONArray(k) ?: continue
                val list = ArrayList<Item>()
                for (i in 0 until arr.length()) {
                    val it = arr.optJSONObject(i) ?: continue
                    val id = it.optString("tmdbId").trim()
                    if (id.isBlank()) continue
                    list.add(Item(id, it.optString("type", "movie").trim().ifBlank { "movie" }))
                }
                // Blank-id entries are dropped before the cap. A key left with no items is
                // omitted, so its lookup returns an empty list.
                if (list.isNotEmpty()) out[k] = list.take(MAX_BUCKET_ITEMS)
            }
            return out
        }
        return Mode(
            rails, custom,
            banner = banner,
            top10 = top10,
            moodBuckets = buckets("moodBuckets"),
            daypartBuckets = buckets("daypartBuckets"),
            prebuiltRails = buckets("prebuiltRails")
        )
    }

    private fun readDiskCache(ctx: Context): String? {
        val f = File(ctx.filesDir, CACHE_FILE)
        if (!f.exists()) return null
        return runCatching { f.readText() }.getOrNull()
    }

    private fun writeDiskCache(ctx: Context, body: String) {
        runCatching {
            // The body is written to a temp file and then renamed over the cache, so readDiskCache
            // does not pick up a partly written body.
            val tmp = File(ctx.filesDir, "$CACHE_FILE.tmp")
            tmp.writeText(body)
            tmp.renameTo(File(ctx.filesDir, CACHE_FILE))
        }
    }

    private const val TAG = "RailsStore"
}
