package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.R
import com.obrivio.tv.admin.R2Helper
import java.io.File
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * On-device loader for `local_stations_us.json` — the regional network
 * mapping keyed by state.
 *
 * Lifecycle:
 *   1. First call to [tokensForCurrentState] reads either:
 *      - the on-disk override (pulled from R2) if present, else
 *      - the bundled JSON in `res/raw/local_stations_us.json`.
 *   2. [refreshFromR2] (called from a coroutine) tries to pull a newer
 *      catalog from R2 `local_stations/local_stations_us.json`. When the
 *      pulled catalog has a higher version it writes
 *      `local_stations_us_override.json` in app-files and replaces the
 *      in-memory catalog.
 */
object LocalStationsCatalog {
    private const val TAG = "LocalStationsCatalog"
    private const val OVERRIDE_FILENAME = "local_stations_us_override.json"
    private const val R2_KEY = "local_stations/local_stations_us.json"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var loaded: ParsedCatalog? = null

    /** Lazy, idempotent — safe to call from any thread. */
    fun tokensForCurrentState(context: Context): List<String> {
        val ctx = context.applicationContext
        val cat = loadOnce(ctx) ?: return emptyList()
        val state = LocalStationsManager.getDetectedRegionCode(ctx)
            ?.uppercase(Locale.US) ?: return emptyList()
        return cat.byState[state] ?: emptyList()
    }

    /** Kick a background R2 refresh; a newer catalog is written to the
     *  override file and replaces the in-memory one. */
    fun warmUp(context: Context) {
        val ctx = context.applicationContext
        // Make sure the bundled / override is loaded first so the table is
        // populated for the current session.
        if (loaded != null) {
            scope.launch { refreshFromR2(ctx) }
        } else {
            // Loading first makes refreshFromR2 compare against the on-disk version; with nothing
            // loaded it compares against -1 and would accept any version, even an older one.
            scope.launch { loadOnce(ctx); refreshFromR2(ctx) }
        }
    }

    /**
     * Synchronized so concurrent first callers parse the catalog once and share one instance.
     */
    @Synchronized private fun loadOnce(ctx: Context): ParsedCatalog? {
        loaded?.let { return it }
        // The override wins over the bundled file. An unreadable or unparsable override falls back
        // to the bundled one, and null is returned only if both fail.
        val cat = readOverride(ctx) ?: readBundled(ctx) ?: return null
        loaded = cat
        Log.d(TAG, "Catalog loaded — version=${cat.version} states=${cat.byState.size}")
        return cat
    }

    private fun readOverride(ctx: Context): ParsedCatalog? {
        return try {
            val f = File(ctx.filesDir, OVERRIDE_FILENAME)
            // An empty override file is treated as absent.
            if (!f.exists() || f.length() <= 0) null else parse(f.readText())
        } catch (_: Throwable) { null }
    }

    private fun readBundled(ctx: Context): ParsedCatalog? {
        return try {
            ctx.resources.openRawResource(R.raw.local_stations_us).use { ins ->
                parse(String(ins.readBytes(), Charsets.UTF_8))
            }
        } catch (e: Throwable) {
            Log.w(TAG, "bundled read failed: ${e.message}")
            null
        }
    }

    private data class ParsedCatalog(
        val version: Int,
        /** state (uppercase) → list of lowercased tokens */
        val byState: Map<String, List<String>>,
    )

    private fun parse(json: String): ParsedCatalog? {
        return try {
            val root = JSONObject(json)
            // A catalog without "version" counts as 1, so a pulled catalog lacking it never
            // replaces a loaded v1 or higher.
            val version = root.optInt("version", 1)
            // Without a "states" object the whole payload is rejected.
            val statesObj = root.optJSONObject("states") ?: return null
            val byState = HashMap<String, List<String>>(statesObj.length())
            val keys = statesObj.keys()
            while (keys.hasNext()) {
                val state = keys.next()
                val group = statesObj.optJSONObject(state) ?: continue
                val tokens = mutableListOf<String>()
                val gKeys = group.keys()
                while (gKeys.hasNext()) {
                    val rk = gKeys.next()
                    if (rk.startsWith("_")) continue // skip metadata like _comment
                    val arr = group.optJSONArray(rk) ?: continue
                    for (i in 0 until arr.length()) {
                        val raw = arr.optString(i, "").trim()
                        if (raw.isNotBlank()) tokens.add(raw.lowercase(Locale.US))
                    }
                }
                // Tokens are deduplicated across all groups of a state. State keys that differ
                // only in case collapse to one entry, and the later one replaces the earlier.
                byState[state.uppercase(Locale.US)] = tokens.distinct()
            }
            ParsedCatalog(version, byState)
        } catch (_: Throwable) { null }
    }

    /** Best-effort R2 pull. When the payload parses and has a higher
     *  `version` than what's currently loaded, write the JSON to app-files
     *  and swap it in as the loaded catalog. */
    private suspend fun refreshFromR2(ctx: Context) {
        val body = try { R2Helper.getObject(R2_KEY) } catch (_: Throwable) { null }
            ?: return
        if (body.isBlank()) return
        val parsed = parse(body) ?: return
        val current = loaded?.version ?: -1
        // Only a strictly higher version is applied. For example, with v3 loaded, a pulled v3 is
        // skipped and a v4 is applied. With nothing loaded, current is -1, so any parsed catalog
        // is accepted.
        if (parsed.version <= current) {
            Log.d(TAG, "R2 catalog v${parsed.version} not newer than v$current — skipping")
            return
        }
        try {
            // The file is written before the in-memory swap, so a failed write leaves the loaded
            // catalog unchanged.
            File(ctx.filesDir, OVERRIDE_FILENAME).writeText(body)
            loaded = parsed
            Log.d(TAG, "R2 catalog override applied — v${parsed.version}")
        } catch (e: Throwable) {
            Log.w(TAG, "override write failed: ${e.message}")
        }
    }
}
