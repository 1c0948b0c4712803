package com.obrivio.tv.data

import android.content.Context
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Resolves two sets of needles from a single IP geolocation lookup:
 *
 *   - CITY needle:  the detected city name
 *   - STATE needles: the detected region code and region name
 *
 * Detection refreshes only when stale: at most once per week, or on demand
 * (explicit re-detect via force).
 */
object LocalStationsManager {
    private const val PREFS = "hudson_local_v2"
    private const val KEY_CITY = "city"
    private const val KEY_REGION_CODE = "region_code"   // short region code
    private const val KEY_REGION_NAME = "region_name"   // full region name
    private const val KEY_ZIP = "zip"
    private const val KEY_ADMIN_LOCKED = "zip_admin_locked"
    private const val KEY_DETECTED_AT_MS = "detected_at_ms"

    const val PREF_KEY = "pref_local_channels"

    private const val GEO_API =
        "http://ip-api.com/json/?fields=status,city,regionName,region,zip"

    /**
     * 604,800,000 ms.
     */
    private const val CACHE_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000 // 7 days

    /**
     * Auto-detect city + state via IP geolocation.
     * Skipped when an admin zip lock is active or the location was detected
     * less than 7 days ago, unless [force] is set.
     */
    suspend fun autoDetect(context: Context, force: Boolean = false): Boolean = withContext(Dispatchers.IO) {

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Respect admin lock unless forced
        if (prefs.getBoolean(KEY_ADMIN_LOCKED, false) && !force) {
            // No lookup runs while locked. The result only reports whether an earlier detection
            // exists.
            return@withContext prefs.contains(KEY_CITY)
        }

        // Skip heavy geo lookup if already detected recently
        if (!force && prefs.contains(KEY_CITY)) {
            val detectedAt = prefs.getLong(KEY_DETECTED_AT_MS, 0)
            // A missing timestamp reads as 0, so the age is huge and a lookup runs. A clock set
            // backwards gives a negative age, which counts as fresh.
            if (System.currentTimeMillis() - detectedAt < CACHE_MAX_AGE_MS) return@withContext true
        }
        try {
            val request = Request.Builder().url(GEO_API).build()
            XtreamClient.sharedHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext false
                // A missing body counts as failure. The response is closed by use on every return
                // path.
                val json = JSONObject(response.body?.string() ?: return@withContext false)
                if (json.optString("status") != "success") return@withContext false
                val city = json.optString("city").trim()
                val regionCode = json.optString("region").trim()
                val regionName = json.optString("regionName").trim()
                val zip = json.optString("zip").trim()
                // A blank city writes nothing, so any previous detection and timestamp stay
                // intact. A blank region or zip is still stored.
                if (city.isBlank()) return@withContext false
                // This overwrites the zip, including one set through setZip, whenever the lock is
                // off or force is set.
                prefs.edit()
                    .putString(KEY_CITY, city)
                    .putString(KEY_REGION_CODE, regionCode)
                    .putString(KEY_REGION_NAME, regionName)
                    .putString(KEY_ZIP, zip)
                    .putLong(KEY_DETECTED_AT_MS, System.currentTimeMillis())
                    .apply()
                true
            }
        } catch (e: Exception) { false }
    }

    /**
     * City needle, lowercased. Returns at most one needle.
     * Returns empty if location hasn't been detected yet.
     */
    fun getNeedles(context: Context): List<String> {

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // City presence marks a completed detection. The region and zip keys alone do not count.
        if (!prefs.contains(KEY_CITY)) return emptyList()
        val city = prefs.getString(KEY_CITY, "")?.trim()?.lowercase() ?: ""
        return if (city.isNotBlank()) listOf(city) else emptyList()
    }

    /**
     * State needles, lowercased — both the region code and the full region
     * name. Returns empty if location hasn't been detected yet.
     */
    fun getStateNeedles(context: Context): List<String> {

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.contains(KEY_CITY)) return emptyList()
        val out = mutableListOf<String>()
        prefs.getString(KEY_REGION_CODE, "")?.trim()?.lowercase()?.takeIf { it.isNotBlank() }?.let(out::add)
        prefs.getString(KEY_REGION_NAME, "")?.trim()?.lowercase()?.takeIf { it.isNotBlank() }?.let(out::add)
        // Duplicates are dropped when the code and the name match after lowercasing, so the list
        // has one or two entries.
        return out.distinct()
    }

    /** Detected region code, or null if none. */
    fun getDetectedRegionCode(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_REGION_CODE, "")?.trim()?.takeIf { it.isNotBlank() }

    fun getZip(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ZIP, "")?.trim()?.takeIf { it.isNotBlank() }

    /** Manual zip override (no city needed). Locks if [adminLocked]. */
    fun setZip(context: Context, zip: String, adminLocked: Boolean = false) {
        // Strip to digits, take first 5
        val clean = zip.trim().filter { it.isDigit() }.take(5)
        // The city is left alone, so hasDetection and the needle lists are unaffected.
        // "12345-6789" becomes "12345", and input with no digits stores "", which getZip reports
        // as null.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ZIP, clean)
            .putBoolean(KEY_ADMIN_LOCKED, adminLocked)
            .remove("needles_cache_v1")
            .apply()
    }

    fun getDetectedLabel(context: Context): String {

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val city = prefs.getString(KEY_CITY, "")?.trim() ?: ""
        val regionCode = prefs.getString(KEY_REGION_CODE, "")?.trim() ?: ""
        val zip = prefs.getString(KEY_ZIP, "")?.trim() ?: ""
        if (city.isBlank()) return "Tap to detect automatically"
        // Whole days by integer division. 36 hours gives 1, and anything under 24 hours shows no
        // age suffix.
        val daysOld = (System.currentTimeMillis() - prefs.getLong(KEY_DETECTED_AT_MS, 0)) / 86_400_000L
        return buildString {
            append("$city, $regionCode")
            if (zip.isNotBlank()) append(" $zip")
            if (daysOld > 0) append(" · detected ${daysOld}d ago")
        }
    }

    fun hasDetection(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(KEY_CITY)

    fun clearCache(context: Context) {
        // This also clears the admin lock and any manual zip, so the next autoDetect runs a fresh
        // lookup.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun isAdminLocked(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ADMIN_LOCKED, false)
}
