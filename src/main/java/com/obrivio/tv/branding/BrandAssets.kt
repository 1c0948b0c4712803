package com.obrivio.tv.branding

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.widget.ImageView
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.obrivio.tv.R
import com.obrivio.tv.admin.AdminConfig
import com.obrivio.tv.admin.R2Helper
import com.obrivio.tv.ui.remote.InternalLogBuffer
import java.io.File
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object BrandAssets {

    private const val TAG = "BrandAssets"

    private const val PREFS = "hudson_brand_assets"
    private const val KEY_MANIFEST_JSON = "manifest_json_v1"
    private const val KEY_LAST_FETCH_MS = "last_fetch_ms_v1"

    // Auto-check for an update at most once every 6h.
    private const val REFRESH_INTERVAL_MS = 6 * 60 * 60 * 1000L

    private const val MANIFEST_R2_KEY = "brand/brand_assets.json"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var cached: Manifest? = null

    data class Asset(
        val url: String,
        val tint: String // off|none|black|white|#RRGGBB
    )

    data class Manifest(
        val version: Int,
        val assets: Map<String, Asset>
    )

    fun init(ctx: Context) {
        if (cached == null) {
            cached = loadCached(ctx)
            cached?.let { c ->
                InternalLogBuffer.log(TAG, "loaded cached manifest v${c.version} (${c.assets.size} assets)")
            }
        }
        // Best-effort refresh (no network on main thread).
        maybeRefreshAsync(ctx)
    }

    /**
     * Legacy drawable fallbacks keyed by the same "asset key". Used when the
     * manifest has no entry or when the download fails. Keeps the app working
     * without any cloud config.
     */
    private val FALLBACKS: Map<String, Int> = mapOf(
        "logo_brand" to R.drawable.hudsontv_logo_brand,
        "logo_watermark" to R.drawable.hudsontv_logo_watermark
    )

    // In-flight downloads keyed by R2 key (so we don't double-fetch).
    private val inFlight = HashMap<String, Job>()

    /**
     * Loads the asset for `key` into the given view. R2-hosted assets are
     * downloaded once to the app cache dir and then loaded from file; other
     * URLs are loaded through Coil (disk+memory caching).
     */
    fun applyTo(ctx: Context, view: ImageView, key: String) {
        val fallbackRes = FALLBACKS[key] ?: 0

        val manifest = cached
        val asset = manifest?.assets?.get(key)

        // Tint -- off/none leaves the source colors untouched.
        val tintColor = parseTint(asset?.tint)
        view.imageTintList = tintColor?.let { ColorStateList.valueOf(it) }

        // No manifest entry -> keep showing the legacy drawable.
        if (asset == null || asset.url.isBlank()) {
            if (fallbackRes != 0) view.setImageResource(fallbackRes)
            return
        }

        // ---- R2 object -> download to cache, then load from file ----
        if (asset.url.startsWith("", ignoreCase = true)) {
            val r2Key = asset.url.substring(5).trimStart(*charArrayOf())
            val cacheFile = r2CacheFile(ctx, r2Key)

            if (cacheFile.exists() && cacheFile.length() > 0) {
                loadFromFile(ctx, view, cacheFile, fallbackRes)
            } else {
                if (fallbackRes != 0) view.setImageResource(fallbackRes)
                ensureDownloaded(ctx, r2Key, cacheFile) {
                    scope.launch(Dispatchers.Main) {
                        loadFromFile(ctx, view, cacheFile, fallbackRes)
                    }
                }
            }
            return
        }

        // ---- public URL -> Coil ----
        val req = ImageRequest.Builder(ctx)
            .data(asset.url)
            .target(view)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .apply {
                if (fallbackRes != 0) {
                    placeholder(fallbackRes)
                    error(fallbackRes)
                    fallback(fallbackRes)
                }
            }
            .build()

        Coil.imageLoader(ctx).enqueue(req)
    }

    private fun loadFromFile(ctx: Context, view: ImageView, file: File, fallbackRes: Int) {
        val req = ImageRequest.Builder(ctx)
            .data(file)
            .target(view)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .apply {
                if (fallbackRes != 0) {
                    placeholder(fallbackRes)
                    error(fallbackRes)
                    fallback(fallbackRes)
                }
            }
            .build()

        Coil.imageLoader(ctx).enqueue(req)
    }

    // --------------------------
    // Private R2 download cache
    // --------------------------

    private fun r2CacheFile(ctx: Context, r2Key: String): File {
        val dir = File(ctx.cacheDir, "brand_assets")
        dir.mkdirs()
        // Sanitize the key into a flat filename (e.g. "brand/lockup.png" ->
        // "brand_lockup.png").
        val safe = r2Key.replace('/', '_')
        return File(dir, safe)
    }

    private fun ensureDownloaded(ctx: Context, r2Key: String, dest: File, onComplete: () -> Unit) {
        synchronized(inFlight) {
            if (inFlight[r2Key] != null) return // already working on it
            inFlight[r2Key] = scope.launch {
                val ok = try {
                    // Download to a temp file then rename so a torn download
                    // never poisons the cache.
                    val tmp = File(dest.parentFile, dest.name + ".part")
                    val success = R2Helper.downloadObjectToFile(r2Key, tmp)
                    if (success && tmp.exists() && tmp.length() > 0) {
                        tmp.renameTo(dest)
                        true
                    } else {
                        tmp.delete()
                        false
                    }
                } catch (_: Throwable) {
                    false
                }
                synchronized(inFlight) { inFlight.remove(r2Key) }
                if (ok) {
                    InternalLogBuffer.log(TAG, "downloaded r2://$r2Key (${dest.length()} bytes)")
                    onComplete()
                } else {
                    // Keeps the fallback drawable; logged so it's visible
                    // in the remote log.
                    InternalLogBuffer.log(TAG, "failed to download r2://$r2Key — keeping fallback")
                }
            }
        }
    }

    /**
     * Force-refresh the manifest (downloaded from R2 if configured).
     * Safe to call from UI; does network on IO dispatcher.
     */
    fun refreshNow(ctx: Context) {
        scope.launch { refreshBlocking(ctx) }
    }

    private fun maybeRefreshAsync(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong(KEY_LAST_FETCH_MS, 0L)
        val age = System.currentTimeMillis() - last
        if (cached == null || age >= REFRESH_INTERVAL_MS) {
            scope.launch { refreshBlocking(ctx) }
        }
    }

    private fun refreshBlocking(ctx: Context) {
        // Pull from R2 only when the admin config is enabled.
        if (!AdminConfig.isEnabled()) return
        val json = try {
            R2Helper.getObject(MANIFEST_R2_KEY)
        } catch (_: Throwable) {
            null
        }
        if (json.isNullOrBlank()) {
            InternalLogBuffer.log(TAG, "no manifest at $MANIFEST_R2_KEY (will keep cache)")
            return
        }
        val parsed = parseManifest(json) ?: run {
            Log.w(TAG, "manifest parse failed; keeping previous")
            InternalLogBuffer.log(TAG, "manifest parse failed; keeping previous")
            return
        }

        // Persist + update in-memory.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_MANIFEST_JSON, json)
            .putLong(KEY_LAST_FETCH_MS, System.currentTimeMillis())
            .apply()

        cached = parsed
        InternalLogBuffer.log(TAG, "manifest refreshed → v${parsed.version} (${parsed.assets.size} assets)")

        // Best-effort: prefetch R2 assets so they're already on disk by the
        // time the UI applies them. Completion is a no-op.
        for (a in parsed.assets.values) {
            if (a.url.startsWith("", ignoreCase = true)) {
                val r2Key = a.url.substring(5).trimStart(*charArrayOf())
                val dest = r2CacheFile(ctx, r2Key)
                if (!dest.exists() || dest.length() == 0L) {
                    ensureDownloaded(ctx, r2Key, dest) { }
                }
            }
        }
    }

    private fun loadCached(ctx: Context): Manifest? {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_MANIFEST_JSON, null) ?: return null
        return parseManifest(json)
    }

    private fun parseManifest(json: String): Manifest? {
        return try {
            val root = JSONObject(json)
            val version = root.optInt("version", 0)
            val assetsObj = root.optJSONObject("assets") ?: return null
            val map = HashMap<String, Asset>(assetsObj.length())
            val keys = assetsObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val o = assetsObj.optJSONObject(k) ?: continue
                val url = o.optString("url", "").trim()
                val tint = o.optString("tint", "none").trim()
                if (url.isNotEmpty()) {
                    map[k] = Asset(url = url, tint = tint)
                }
            }
            Manifest(version = version, assets = map)
        } catch (_: Throwable) {
            null
        }
    }

    private fun parseTint(tint: String?): Int? {
        val t = tint?.lowercase() ?: return null
        return when (t) {
            "off", "none", "" -> null
            "black" -> Color.BLACK
            "white" -> Color.WHITE
            else -> {
                if (t.startsWith("#")) {
                    try {
                        Color.parseColor(t)
                    } catch (_: Throwable) {
                        null
                    }
                } else null
            }
        }
    }
}
