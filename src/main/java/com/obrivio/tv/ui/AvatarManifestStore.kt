package com.obrivio.tv.ui

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Local cache of the avatars manifest served through the proxy worker.
 * The remotely published profile avatars are fetched on demand and the
 * raw manifest is kept on disk so it survives restarts.
 *
 * Schema:
 * ```
 * {
 *   "version":  12,
 *   "updatedAt": "…",
 *   "avatars": [
 *     { "id": "av_panda_02", "url": "https://…/av_panda_02.webp",
 *       "label": "Panda", "group": "fun", "sort": 1 },
 *     …
 *   ]
 * }
 * ```
 *
 *  1. [current] returns last cached parse (empty Snapshot on first launch).
 *  2. [refreshFromR2] fetches the manifest and, when it parses, replaces
 *     the disk cache and the in-memory snapshot.
 */
object AvatarManifestStore {

    private const val TAG = "AvatarManifestStore"
    private const val MANIFEST_URL =
        "https://manifest-proxy.example/admin/manifests/avatars.json"
    private const val CACHE_FILE = "avatars_manifest_cache.json"
    /** Firebase RTDB key the admin broadcast bumps when avatars change. */
    const val FIREBASE_WAKE_KEY = "admin/broadcast/avatars_updated"

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    data class RemoteAvatar(
        val id: String,
        val url: String,
        val label: String = "",
        val group: String = "",
        val sort: Int = Int.MAX_VALUE
    )

    data class Snapshot(
        val version: Long,
        val updatedAt: String,
        val avatars: List<RemoteAvatar>,
        val fetchedAtMs: Long
    ) { val isEmpty: Boolean get() = avatars.isEmpty() }

    @Volatile private var memo: Snapshot? = null

    /** Returns the cached parse, falling back to disk, then to the
     *  zero snapshot. */
    fun current(ctx: Context): Snapshot {
        memo?.let { return it }
        val disk = readDiskCache(ctx)
        // An unreadable or malformed cache file falls back to the zero snapshot instead of
        // throwing.
        val parsed = disk?.runCatching { parse(this) }?.getOrNull()
        val snap = parsed ?: Snapshot(0L, "", emptyList(), 0L)
        // Even the zero snapshot is memoized, so disk is not read again until invalidate() or a
        // successful refresh.
        memo = snap
        return snap
    }

    /** Sorted list of remotely-published avatars for the picker. Empty
     *  when the manifest hasn't been fetched yet OR the cache is empty. */
    fun avatars(ctx: Context): List<RemoteAvatar> = current(ctx).avatars

    /** Lookup a specific avatar by ID — returns null when no remote
     *  entry matches. */
    fun urlForId(ctx: Context, id: String): String? =
        current(ctx).avatars.firstOrNull { it.id == id }?.url

    /**
     * One-shot fetch of the manifest. Network-safe — any failure
     * keeps the cache in place and returns null.
     */
    fun refreshFromR2(ctx: Context): Snapshot? {
        val body = runCatching {
            // execute() blocks the calling thread for up to the 8 s connect and 10 s read
            // timeouts.
            http.newCall(
                Request.Builder().url(MANIFEST_URL).header("Accept", "application/json").build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "manifest fetch HTTP ${resp.code}")
                    // A non-2xx status is handled like a network failure: null, prior cache kept.
                    return@use null
                }
                resp.body?.string()
            }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null.also {
            Log.i(TAG, "no manifest body — keeping prior cache")
        }
        // Only a root that is not valid JSON makes parse throw; a missing or empty "avatars" array
        // still parses and replaces the cache with an empty list.
        val parsed = runCatching { parse(body) }.getOrNull()
        if (parsed == null) {
            Log.w(TAG, "manifest schema violation — refusing to cache")
            return null
        }
        // The disk is written before memo, and only with a body that parsed, so the cache file
        // always holds text that parse accepted.
        writeDiskCache(ctx, body)
        memo = parsed
        Log.i(TAG, "avatars manifest refreshed: v${parsed.version} (${parsed.avatars.size} avatars)")
        return parsed
    }

    fun invalidate() { memo = null }

    // ── Internals ────────────────────────────────────────────────────────

    private fun parse(json: String): Snapshot {
        val root = JSONObject(json)
        val version = root.optLong("version", 0L)
        val updatedAt = root.optString("updatedAt", "")
        val arr = root.optJSONArray("avatars")
        val list = mutableListOf<RemoteAvatar>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id").trim()
                val url = o.optString("url").trim()
                // Entries with a blank id, or a url not starting with "http" (any case, so "https"
                // also passes), are dropped silently rather than failing the whole manifest.
                if (id.isBlank() || !url.startsWith("http", ignoreCase = true)) continue
                list += RemoteAvatar(
                    id = id,
                    url = url,
                    label = o.optString("label", "").trim(),
                    group = o.optString("group", "").trim(),
                    sort = o.optInt("sort", Int.MAX_VALUE)
                )
            }
        }
        // Stable order: by sort key, then by position in the manifest.
        val ordered = list.withIndex()
            .sortedWith(compareBy({ it.value.sort }, { it.index }))
            .map { it.value }
        // fetchedAtMs is set at parse time, so a snapshot loaded from disk carries the load time.
        return Snapshot(version, updatedAt, ordered, System.currentTimeMillis())
    }

    private fun readDiskCache(ctx: Context): String? {
        val f = File(ctx.filesDir, CACHE_FILE)
        if (!f.exists()) return null
        return runCatching { f.readText() }.getOrNull()
    }

    private fun writeDiskCache(ctx: Context, body: String) {
        runCatching {
            // Writing to a temp file and renaming it leaves the old cache whole if the write stops
            // partway.
            val tmp = File(ctx.filesDir, "$CACHE_FILE.tmp")
            tmp.writeText(body)
            tmp.renameTo(File(ctx.filesDir, CACHE_FILE))
        }.onFailure { Log.w(TAG, "cache write failed", it) }
    }
}
