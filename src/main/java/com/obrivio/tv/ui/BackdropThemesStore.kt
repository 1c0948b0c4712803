package com.obrivio.tv.ui

import android.content.Context
import android.util.Log
import com.obrivio.tv.admin.R2Helper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Reads picker backdrops from `picker_backdrops/manifest.json` on R2.
 *
 *  1. Read the disk cache at `<filesDir>/picker_backdrop_themes_cache.json`.
 *  2. [shouldRevalidate] reports when the cache is missing or older than
 *     12 hours; [refreshFromR2] fetches and re-caches the manifest.
 *  3. Filter `themes[*]` by `manualActive` or `(startDate <= today <= endDate)`,
 *     flatten the surviving `backdrops[*]` into a list of `BackdropEntry`.
 */
object BackdropThemesStore {

    private const val TAG = "BackdropThemes"
    private const val CACHE_FILE = "picker_backdrop_themes_cache.json"
    private const val CACHE_TTL_MS = 24L * 60L * 60L * 1000L

    /** A single flattened backdrop image. `title` falls back to "HudsonTV" when blank. */
    data class BackdropEntry(
        val url: String,
        val title: String,
    )

    /** Cached snapshot of which themes are currently active. */
    data class Snapshot(
        val backdrops: List<BackdropEntry>,
        val activeThemeIds: List<String>,
        val fetchedAtMs: Long,
    )

    /** Synchronous fast path. Reads the disk cache and returns active backdrops. */
    fun activeBackdrops(ctx: Context): Snapshot {
        val cached = readCache(ctx) ?: return Snapshot(emptyList(), emptyList(), 0L)
        return runCatching { parseAndFilter(cached) }.getOrElse {
            Log.w(TAG, "manifest parse failed: ${it.message}")
            Snapshot(emptyList(), emptyList(), 0L)
        }
    }

    /** Blocking R2 read — call from a background thread / coroutine. */
    fun refreshFromR2(ctx: Context): Snapshot? {
        val body = runCatching { R2Helper.getObject("picker_backdrops/manifest.json") }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: run {
                Log.i(TAG, "no manifest on R2 (or unreachable) — keeping prior cache if any")
                return null
            }
        // Validate the manifest before persisting so a non-JSON error body
        // can't poison the cache.
        val parsed = runCatching { parseAndFilter(body) }.getOrNull()
        if (parsed == null) {
            Log.w(TAG, "R2 returned non-conforming JSON — refusing to cache")
            return null
        }
        writeCache(ctx, body)
        Log.i(
            TAG,
            "manifest refreshed: ${parsed.backdrops.size} active backdrops from themes=${parsed.activeThemeIds}",
        )
        return parsed
    }

    /** True when the on-disk cache is missing or older than half of [CACHE_TTL_MS]. */
    fun shouldRevalidate(ctx: Context): Boolean {
        val f = File(ctx.filesDir, CACHE_FILE)
        if (!f.exists()) return true
        // With the 24-hour TTL this asks for a refetch once the file is 12 hours old; a failed
        // refresh leaves lastModified unchanged, so this keeps returning true.
        return System.currentTimeMillis() - f.lastModified() >= CACHE_TTL_MS / 2
    }

    private fun readCache(ctx: Context): String? {
        val f = File(ctx.filesDir, CACHE_FILE)
        if (!f.exists()) return null
        val age = System.currentTimeMillis() - f.lastModified()
        // A stale cache is still returned; only shouldRevalidate decides when to refetch.
        if (age > CACHE_TTL_MS) {
            Log.d(TAG, "cache is stale (age=${age / 60_000} min) — returning anyway")
        }
        return runCatching { f.readText() }.getOrNull()
    }

    private fun writeCache(ctx: Context, body: String) {
        runCatching {
            // The body goes to a temp file first and is renamed over the cache, rather than the
            // cache being written in place.
            val tmp = File(ctx.filesDir, "$CACHE_FILE.tmp")
            tmp.writeText(body)
            tmp.renameTo(File(ctx.filesDir, CACHE_FILE))
        }.onFailure { Log.w(TAG, "cache write failed", it) }
    }

    private fun parseAndFilter(json: String): Snapshot {
        val root = JSONObject(json)
        // A manifest with no themes array still parses, so refreshFromR2 caches it and later reads
        // give an empty snapshot.
        val themes = root.optJSONArray("themes") ?: return Snapshot(emptyList(), emptyList(), 0L)
        val today = todayCalendar()
        val out = mutableListOf<BackdropEntry>()
        val active = mutableListOf<String>()
        for (i in 0 until themes.length()) {
            val t = themes.optJSONObject(i) ?: continue
            // A theme without an id is reported by its array index, e.g. "theme-2".
            val id = t.optString("id").trim().ifBlank { "theme-$i" }
            val manualActive = t.optBoolean("manualActive", false)
            val startStr = t.optString("startDate").trim().takeIf { it.isNotEmpty() }
            val endStr = t.optString("endDate").trim().takeIf { it.isNotEmpty() }
            if (!isActiveNow(today, manualActive, startStr, endStr)) continue
            active += id
            val arr = t.optJSONArray("backdrops") ?: continue
            for (j in 0 until arr.length()) {
                val b = arr.optJSONObject(j) ?: continue
                val url = b.optString("url").trim()
                // Matching "http" in any case keeps https URLs too.
                if (!url.startsWith("http", ignoreCase = true)) continue
                val title = b.optString("title").trim().ifBlank { "HudsonTV" }
                out += BackdropEntry(url, title)
            }
        }
        // fetchedAtMs is when the JSON was parsed, not when it was downloaded, so a cache read
        // reports the read time.
        return Snapshot(out, active, System.currentTimeMillis())
    }

    private fun isActiveNow(
        today: Calendar,
        manualActive: Boolean,
        startStr: String?,
        endStr: String?,
    ): Boolean {
        if (manualActive) return true
        // Without manualActive a theme needs at least one date; a single date leaves the other
        // side open, and an unparseable date also leaves its side unbounded.
        if (startStr == null && endStr == null) return false
        val start = startStr?.let { parseLocalDate(it) }
        val end = endStr?.let { parseLocalDate(it) }
        // todayMs is local midnight, so a theme starting today passes the start check, and a theme
        // ending today stays active because midnight falls within end plus 86_399_999 ms.
        val todayMs = today.timeInMillis
        if (start != null && todayMs < start.timeInMillis) return false
        // The end date is inclusive up to its last millisecond.
        if (end != null && todayMs > end.timeInMillis + 86_399_999L) return false
        return true
    }

    private fun todayCalendar(): Calendar {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c
    }

    private fun parseLocalDate(s: String): Calendar? {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getDefault()
            // Strict parsing rejects values like month 13 instead of rolling them over, and the
            // failure yields null.
            isLenient = false
        }
        return runCatching {
            fmt.parse(s)?.let { Calendar.getInstance().apply { time = it } }
        }.getOrNull()
    }
}
