package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.obrivio.tv.admin.DeviceIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Client of the household web portal: provisioning of the household key, portal codes, the
 * household name, the now-watching board and the household's remote config (sources, parental,
 * channel folders, favorites, hidden categories).
 *
 * The portal's address is the setting `hudson.portal.base_url` (a Java system property, like the
 * admin settings); blank means not configured, and then every call is a no-op. Config is read with
 * `GET {base}/hh/{hid}/config` and followed live with `GET {base}/hh/{hid}/config/stream`
 * (server-sent events, one config object per `data:` line), both with the household key.
 */
object HouseholdPortal {

    private const val TAG = "HouseholdPortal"
    private const val PREFS = "hudson_household_portal"
    private const val KEY_MIGRATED = "migrated_per_device_v1"

    @Volatile private var appContext: Context? = null

    /** Cleared when the portal answers the config stream with an error; the sync loop re-enables it. */
    @Volatile var streamSupported: Boolean = true

    fun base(): String = System.getProperty("hudson.portal.base_url", "").orEmpty().trim().trimEnd('/')

    @get:JvmName("isConfiguredValue")
    val isConfigured: Boolean get() = base().isNotBlank()

    fun isConfigured(): Boolean = isConfigured

    fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hid(ctx: Context): String = HouseholdIdentity.householdId(ctx)

    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** True while the portal is configured and this household holds its key. */
    fun sessionActive(): Boolean {
        val ctx = appContext ?: return false
        return isConfigured && !prefs(ctx).getString("household_key", null).isNullOrBlank()
    }

    /** Starts the config sync loop ([configSyncLoop]) when the portal is configured. */
    fun startConfigSync(ctx: Context, scope: CoroutineScope) {
        val app = ctx.applicationContext
        appContext = app
        if (!isConfigured) return
        scope.launch(Dispatchers.IO) { configSyncLoop(app) }
    }

    suspend fun ensureProvisioned(ctx: Context, force: Boolean = false): String? = runEnsureProvisioned(force, ctx)

    suspend fun ensureLegacyKey(ctx: Context, legacyId: String, force: Boolean = false): String? =
        runEnsureLegacyKey(force, ctx, legacyId)

    suspend fun mintPortalCode(ctx: Context): String? = runMintPortalCode(ctx)

    suspend fun fetchHouseholdName(ctx: Context): String? = runFetchHouseholdName(ctx)

    /** One request with a JSON body; returns the status (-1 when it failed) and the body. */
    suspend fun postJson(url: String, body: String, key: String?, method: String = "POST"): Pair<Int, String?> =
        withContext(Dispatchers.IO) {
            var c: HttpURLConnection? = null
            try {
                c = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = method; connectTimeout = 10_000; readTimeout = 15_000
                    setRequestProperty("Content-Type", "application/json")
                    if (key != null) setRequestProperty("Authorization", "Bearer $key")
                    if (method != "GET") {
                        doOutput = true
                        outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    }
                }
                val status = c.responseCode
                val text = runCatching {
                    (if (status in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
                }.getOrNull()
                status to text
            } catch (t: Throwable) {
                Log.w(TAG, "$method $url failed: ${t.message}")
                -1 to null
            } finally {
                // Also on a timeout or a failed read, so the connection and its socket are released.
                c?.disconnect()
            }
        }

    /** A request with the household key; an unauthorized answer re-provisions once and retries. */
    suspend fun authed(ctx: Context, method: String, path: String, body: String): Pair<Int, String?> {
        if (!isConfigured) return -1 to null
        val key = ensureProvisioned(ctx) ?: return -1 to null
        val first = postJson("${base()}$path", body, key, method)
        if (first.first != 401 && first.first != 403) return first
        val fresh = ensureProvisioned(ctx, force = true) ?: return first
        return postJson("${base()}$path", body, fresh, method)
    }

    /**
     * The household's now-watching entries without [myId] and without entries older than [staleMs].
     * Throws when the board can't be read, so that the caller's PUT doesn't wipe the other devices.
     */
    suspend fun watchingMerge(ctx: Context, key: String, myId: String, staleMs: Long): JSONArray {
        val out = JSONArray()
        val (status, resp) = postJson("${base()}/hh/${enc(hid(ctx))}/watching", "", key, "GET")
        if (status !in 200..299) throw java.io.IOException("watching read failed: HTTP $status")
        if (resp.isNullOrBlank()) return out
        val now = System.currentTimeMillis()
        val arr = JSONObject(resp).optJSONArray("devices") ?: return out
        for (i in 0 until arr.length()) {
            val d = arr.optJSONObject(i) ?: continue
            if (d.optString("deviceId") == myId) continue
            if (now - d.optLong("updatedAtMs") > staleMs) continue
            out.put(d)
        }
        return out
    }

    /** Puts this device's [state] (with its deviceId) on the household's now-watching board. */
    suspend fun publishNowPlaying(ctx: Context, state: JSONObject, staleMs: Long) {
        val myId = state.optString("deviceId")
        if (!isConfigured || myId.isBlank()) return
        val key = prefs(ctx).getString("household_key", null)?.takeIf { it.isNotBlank() } ?: return
        try {
            val arr = watchingMerge(ctx, key, myId, staleMs).put(state)
            authed(ctx, "PUT", "/hh/${enc(hid(ctx))}/watching", JSONObject().put("devices", arr).toString())
        } catch (e: Throwable) { Log.w(TAG, "publishNowPlaying failed: ${e.message}") }
    }

    suspend fun clearNowPlaying(ctx: Context, myId: String, staleMs: Long) = runClearNowPlaying(myId, ctx, staleMs)

    /** Fetches the household config once and applies it. True when anything changed. */
    suspend fun pollAndApply(ctx: Context): Boolean {
        if (!isConfigured) return false
        val (status, resp) = authed(ctx, "GET", "/hh/${enc(hid(ctx))}/config", "")
        if (status !in 200..299 || resp.isNullOrBlank()) return false
        val cfg = runCatching { JSONObject(resp) }.getOrNull() ?: return false
        return applyConfig(ctx, cfg)
    }

    /**
     * Holds the config stream open and applies each config it sends. Returns true when the
     * stream ended cleanly, false when it could not be opened or broke.
     */
    suspend fun streamConfig(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        val key = ensureProvisioned(ctx) ?: return@withContext false
        var c: HttpURLConnection? = null
        try {
            c = (URL("${base()}/hh/${enc(hid(ctx))}/config/stream").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 10_000; readTimeout = 120_000
                setRequestProperty("Accept", "text/event-stream")
                setRequestProperty("Authorization", "Bearer $key")
            }
            if (c.responseCode !in 200..299) {
                // The portal has no stream for us: fall back to polling until the next background phase.
                streamSupported = false
                return@withContext false
            }
            c.inputStream.bufferedReader().use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    if (!line.startsWith("data:")) continue
                    val cfg = runCatching { JSONObject(line.removePrefix("data:").trim()) }.getOrNull() ?: continue
                    runCatching { applyConfig(ctx, cfg) }
                }
            }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "config stream dropped: ${t.message}")
            false
        } finally {
            c?.disconnect()
        }
    }

    /**
     * Once per install: the config of the former per-device household (keyed by this device's
     * id) is applied locally, so settings made there carry over to the household.
     */
    suspend fun migrateFromPerDevice(ctx: Context) {
        if (!isConfigured) return
        val p = prefs(ctx)
        if (p.getBoolean(KEY_MIGRATED, false)) return
        val legacy = runCatching { DeviceIdentity.getDeviceId(ctx) }.getOrDefault("")
        if (legacy.isNotBlank() && legacy != hid(ctx)) {
            val key = ensureLegacyKey(ctx, legacy) ?: return
            val (status, resp) = postJson("${base()}/hh/${enc(legacy)}/config", "", key, "GET")
            if (status !in 200..299) return
            runCatching { JSONObject(resp.orEmpty()) }.getOrNull()?.let { applyConfig(ctx, it) }
        }
        p.edit().putBoolean(KEY_MIGRATED, true).apply()
    }

    private fun applyConfig(ctx: Context, cfg: JSONObject): Boolean {
        var changed = false
        cfg.optJSONArray("sources")?.let { if (HouseholdSources.apply(ctx, it)) changed = true }
        if (HouseholdParental.apply(ctx, cfg)) changed = true
        cfg.optJSONArray("channels")?.let { if (HouseholdChannels.apply(ctx, it)) changed = true }
        cfg.optJSONArray("favorites")?.let { if (HouseholdFavorites.apply(ctx, it)) changed = true }
        if (HouseholdVisibility.apply(ctx, cfg)) changed = true
        return changed
    }
}
