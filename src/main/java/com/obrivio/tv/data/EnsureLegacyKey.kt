/*
 * Returns the household key for the legacy id. Unless force is set, a cached non-blank key is
 * returned; otherwise the bootstrap body is posted to that id's provision endpoint and a non-blank
 * returned key is cached.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import org.json.JSONObject

// Loads or mints the legacy household key, stored separately from the
// key kept by ensureProvisioned().
internal suspend fun HouseholdPortal.runEnsureLegacyKey(force: Boolean, ctx: Context, legacy: String): String? {
    if (!force) {
        val cached = prefs(ctx).getString("household_key_legacy", null)?.takeIf { it.isNotBlank() }
        if (cached != null) return cached
    }
    return try {
        val secret = "BOOTSTRAP_SECRET_PLACEHOLDER"
        val body = JSONObject().put("bootstrap", secret).toString()
        val (status, resp) = postJson("${base()}/hh/${enc(legacy)}/provision", body, null)
        // A non-2xx status or missing body returns null and leaves the cache untouched, so a later
        // call posts again.
        if (status !in 200..299 || resp == null) { Log.w("HouseholdPortal", "legacy provision failed: HTTP $status"); return null }
        JSONObject(resp).optString("key").takeIf { it.isNotBlank() }.also {
            if (it != null) prefs(ctx).edit().putString("household_key_legacy", it).apply()
        }
    } catch (t: Throwable) { Log.w("HouseholdPortal", "legacy provision threw: ${t.message}"); null }
}
