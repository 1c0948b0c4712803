/*
 * Keeps the list of free live channels, loaded from a JSON manifest fetched over HTTP and kept as
 * a raw copy in app-private storage. current serves an in-memory snapshot; on first use it parses
 * the disk copy, or falls back to an empty snapshot with version 0. refreshFromR2 downloads and
 * parses the manifest. Only if parsing succeeds and the version is not lower than the held one
 * does it write the body to disk and replace the in-memory snapshot. channelsForHere filters the
 * current snapshot by the device's country or region code.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object FreeChannelStore {

    private const val TAG = "FreeChannelStore"

    private const val CACHE_FILE = "free_channels_cache.json"
    private const val MANIFEST_URL =
        "https://manifest-proxy.example/catalog-admin/manifests/free_channels.json"

    data class Channel(
        val id: String,
        val name: String,
        val logo: String,
        val url: String,
        val group: String,
        /** Country or region codes the stream is viewable in. Empty = not geofenced. */
        val geo: List<String>
    )

    data class Snapshot(
        val version: Long,
        val channels: List<Channel>,
        val fetchedAtMs: Long
    ) {
        val isEmpty: Boolean get() = channels.isEmpty()
    }

    private val EMPTY = Snapshot(0, emptyList(), 0)

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Volatile so that a snapshot set by a refresh on one thread is seen by readers on others;
     * null means the disk cache has not been read yet.
     */
    @Volatile private var memo: Snapshot? = null

    fun current(ctx: Context): Snapshot {
        memo?.let { return it }
        // A missing, unreadable or unparsable cache all yield EMPTY, which is then memoized, so
        // the disk is not read again until a refresh replaces memo.
        val cached = readDiskCache(ctx)?.let { runCatching { parse(it) }.getOrNull() } ?: EMPTY
        memo = cached
        return cached
    }

    /** Channels the endpoint may carry on this device. */
    fun channelsForHere(ctx: Context): List<Channel> {
        val cc = GeoResolver.country(ctx)?.uppercase()
        val rg = GeoResolver.region(ctx)?.uppercase()
        // Matching ignores case, so geo ["us"] passes when the country resolves to "US"; a channel
        // with empty geo always passes, and if both codes are null only channels with empty geo
        // pass.
        return current(ctx).channels.filter { channel ->
            channel.geo.isEmpty() || channel.geo.any { g ->
                val v = g.uppercase()
                v == cc || (rg != null && v == rg)
            }
        }
    }

    fun refreshFromR2(ctx: Context): Snapshot? {
        // Network errors, timeouts and non-2xx responses all collapse to null, leaving the held
        // snapshot and disk cache untouched.
        val body = runCatching {
            http.newCall(
                Request.Builder().url(MANIFEST_URL).header("Accept", "application/json").build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) { Log.w(TAG, "free_channels HTTP ${resp.code}"); null }
                else resp.body?.string()
            }
        }.getOrNull() ?: return null

        if (body.isNullOrBlank()) return null
        val parsed = runCatching { parse(body) }.getOrNull()
        if (parsed == null) {
            Log.w(TAG, "free_channels schema violation — refusing to cache")
            return null
        }
        // An older manifest (say version 3 while 5 is held) is dropped and the held snapshot
        // returned; an equal version still overwrites and refreshes fetchedAtMs.
        if (parsed.version < current(ctx).version) return current(ctx)

        // The raw body, not the parsed snapshot, is stored so current can parse it again after a
        // restart.
        writeDiskCache(ctx, body)
        memo = parsed
        Log.i(TAG, "free channels refreshed v${parsed.version} (${parsed.channels.size} channels)")
        return parsed
    }

    private fun parse(json: String): Snapshot {
        val root = JSONObject(json)
        val arr = root.optJSONArray("channels")
        val out = ArrayList<Channel>(arr?.length() ?: 0)
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Non-object entries and entries with a blank id, name or url are skipped one by
                // one rather than failing the whole manifest.
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id").trim()
                val name = o.optString("name").trim()
                val url = o.optString("url").trim()
                if (id.isBlank() || name.isBlank() || url.isBlank()) continue
                val geo = ArrayList<String>()
                val geoArr = o.optJSONArray("geo")
                if (geoArr != null) {
                    for (j in 0 until geoArr.length()) {
                        val g = geoArr.optString(j).trim()
                        if (g.isNotBlank()) geo.add(g)
                    }
                }
                out.add(
                    Channel(
                        id = id,
                        name = name,
                        logo = o.optString("logo").trim(),
                        url = url,
                        group = o.optString("group").trim().ifBlank { "Live" },
                        geo = geo
                    )
                )
            }
        }
        return Snapshot(
            version = root.optLong("version", 0),
            channels = out,
            fetchedAtMs = System.currentTimeMillis()
        )
    }

    private fun readDiskCache(ctx: Context): String? {
        val f = File(ctx.filesDir, CACHE_FILE)
        if (!f.exists()) return null
        return runCatching { f.readText() }.getOrNull()
    }

    private fun writeDiskCache(ctx: Context, body: String) {
        runCatching {
            // Writing to a temporary file and then renaming means an interrupted write leaves the
            // previous cache file in place; failures here are swallowed, so memo is still updated.
            val tmp = File(ctx.filesDir, "$CACHE_FILE.tmp")
            tmp.writeText(body)
            tmp.renameTo(File(ctx.filesDir, CACHE_FILE))
        }
    }
}
