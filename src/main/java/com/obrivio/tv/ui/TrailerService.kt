package com.obrivio.tv.ui

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// ─────────────────────────────────────────────────────────────────────────
// TrailerService — trailer Worker client + R2 index.
//
// This file has TWO jobs:
//   - resolve(): hit /trailer/{id}?type=... → return the redirect target
//   - knownInR2 / markInR2: a lightweight SharedPreferences index of
//     TMDB ids flagged as available in R2, so resolveCached() can hand
//     out the /blob/ URL without asking the Worker again.
// ─────────────────────────────────────────────────────────────────────────
object TrailerService {

    private const val TAG = "TrailerService"

    // Worker base URL.
    private const val WORKER_BASE =
        "https://trailer-worker.example"

    // SharedPreferences index — keyed by "<type>_<tmdbId>", value true
    // when the title is flagged as available in R2.
    private const val R2_INDEX_PREFS = "hudson_trailer_r2_index"

    /**
     * With redirects left off, the 3xx itself reaches resolve(). If they were followed, the
     * trailer's own response would come back and the redirect branch would never match.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(false) // we WANT the Location header
            .followSslRedirects(false)
            .build()
    }

    /**
     * Anything other than "tv", in any case, maps to "movie". For example, "TV" becomes "tv" and
     * "series" becomes "movie".
     */
    private fun normalizeType(type: String): String =
        if (type.equals("tv", ignoreCase = true)) "tv" else "movie"

    /**
     * Example: ("123", "TV") gives "tv_123".
     */
    private fun idxKey(tmdbId: String, type: String): String {
        return "${normalizeType(type)}_$tmdbId"
    }

    /**
     * Returns the canonical /blob/ URL for this title. No network probe.
     */
    fun blobUrl(tmdbId: String, type: String = "movie"): String =
        "$WORKER_BASE/blob/${normalizeType(type)}/$tmdbId.mp4"

    /**
     * True if this title has been flagged as available in R2.
     */
    private fun knownInR2(ctx: Context, tmdbId: String, type: String): Boolean {
        val p = ctx.getSharedPreferences(R2_INDEX_PREFS, Context.MODE_PRIVATE)
        return p.getBoolean(idxKey(tmdbId, type), false)
    }

    /**
     * Flag a tmdbId as available in R2. Called by resolveCached()
     * after a successful resolve.
     */
    private fun markInR2(ctx: Context, tmdbId: String, type: String) {
        // apply() writes to disk asynchronously, but a knownInR2 read right after already sees the
        // new value in memory.
        ctx.getSharedPreferences(R2_INDEX_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(idxKey(tmdbId, type), true)
            .apply()
    }

    /**
     * Clear the R2 flag for this title so the next resolveCached()
     * asks the Worker again.
     */
    fun forgetR2(ctx: Context, tmdbId: String, type: String = "movie") {
        // A blank id is a no-op, matching resolve() and resolveCached().
        if (tmdbId.isBlank()) return
        ctx.getSharedPreferences(R2_INDEX_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(idxKey(tmdbId, type))
            .apply()
    }

    /**
     * Resolve a TMDB id → the trailer URL the Worker redirects to.
     * Returns:
     *   - the redirect's Location header, OR
     *   - null if the Worker 404'd, answered with anything other than
     *     a redirect, or the network call failed.
     *
     * NOTE: this reads the Location header WITHOUT following the
     * redirect — the caller decides what to do with the resulting URL.
     */
    suspend fun resolve(tmdbId: String, type: String = "movie"): String? {
        // A blank id returns null before any request is built.
        if (tmdbId.isBlank()) return null
        return withContext(Dispatchers.IO) {
            // Any exception, including timeouts from the 8 s connect and 15 s read limits, ends as
            // null, so resolve() never throws.
            try {
                val req = Request.Builder()
                    .url("$WORKER_BASE/trailer/$tmdbId?type=${normalizeType(type)}")
                    .header("Accept", "application/json")
                    .build()
                // use() closes the response on every branch, including the early return of loc.
                client.newCall(req).execute().use { resp ->
                    when (resp.code) {
                        // Redirect: the Location header is the
                        // trailer URL.
                        302, 301, 303, 307, 308 -> {
                            val loc = resp.header("Location")
                            if (!loc.isNullOrBlank()) {
                                Log.i(TAG, "resolved tmdbId=$tmdbId → ${loc.take(80)}...")
                                return@withContext loc
                            }
                            Log.w(TAG, "redirect with no Location for tmdbId=$tmdbId")
                            null
                        }
                        404 -> {
                            Log.i(TAG, "no trailer available for tmdbId=$tmdbId")
                            null
                        }
                        else -> {
                            Log.w(TAG, "unexpected status ${resp.code} for tmdbId=$tmdbId")
                            null
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "resolve failed for tmdbId=$tmdbId: ${t.message}")
                null
            }
        }
    }

    /**
     * Convenience: returns the /blob/ URL if the title is already
     * flagged in R2; otherwise resolves via the Worker and flags the
     * title when a URL comes back.
     *
     * Never throws; null on any failure.
     */
    suspend fun resolveCached(
        ctx: Context,
        tmdbId: String,
        type: String = "movie",
    ): String? {
        if (tmdbId.isBlank()) return null
        val appCtx = ctx.applicationContext
        return when {
            // Once flagged, this branch never touches the network; only forgetR2 clears the flag.
            // So the first call returns the Worker's Location, and later calls return the /blob/
            // URL instead.
            knownInR2(appCtx, tmdbId, type) -> {
                // Already flagged: return the blob URL without
                // another round trip.
                blobUrl(tmdbId, type)
            }
            else -> {
                // Not flagged yet. Ask the Worker.
                val resolved = resolve(tmdbId, type)
                // Any non-blank redirect target sets the flag. The key uses the normalized type,
                // so "TV" and "tv" share one entry.
                if (!resolved.isNullOrBlank()) markInR2(appCtx, tmdbId, type)
                resolved
            }
        }
    }
}
