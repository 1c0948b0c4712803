package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import org.json.JSONObject

// Loads the cached household key, or mints one from the bootstrap secret
// and stores it.
internal suspend fun HouseholdPortal.runEnsureProvisioned(force: Boolean, ctx: Context): String? {
    // Unlike the legacy path, an unconfigured portal returns null before the cache is read.
    if (!isConfigured()) return null
    // force bypasses the cached key.
    if (!force) {
        val cached = prefs(ctx).getString("household_key", null)?.takeIf { it.isNotBlank() }
        if (cached != null) return cached
    }
    // Logs the household id sent and the response status (body capped on failure).
    return try {
        val secret = "BOOTSTRAP_SECRET_PLACEHOLDER"
        val body = JSONObject().put("bootstrap", secret).toString()
        Log.i("HouseholdPortal", "provision(force=$force) hid=${hid(ctx)} secretLen=44")
        val (status, resp) = postJson("${base()}/hh/${enc(hid(ctx))}/provision", body, null)
        // A non-2xx status or missing body returns null and keeps the cached key; at most 200 body
        // characters are logged.
        if (status !in 200..299 || resp == null) { Log.w("HouseholdPortal", "provision failed: HTTP $status body=${resp?.take(200)}"); return null }
        // A blank key is not stored, and the log shows keyLen=-1.
        JSONObject(resp).optString("key").takeIf { it.isNotBlank() }.also {
            Log.i("HouseholdPortal", "provision ok: HTTP $status keyLen=${it?.length ?: -1}")
            if (it != null) prefs(ctx).edit().putString("household_key", it).apply()
        }
    } catch (t: Throwable) { Log.w("HouseholdPortal", "provision threw: ${t.javaClass.simpleName}: ${t.message}"); null }
}
