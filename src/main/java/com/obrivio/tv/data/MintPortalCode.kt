/*
 * Posts an empty JSON object to the household's code endpoint through authed and returns the
 * non-blank code field, or null on failure.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import org.json.JSONObject

// Mints a portal code for this household.
internal suspend fun HouseholdPortal.runMintPortalCode(ctx: Context): String? {
    if (!isConfigured()) return null
    val (status, resp) = authed(ctx, "POST", "/hh/${enc(hid(ctx))}/code", "{}")
    if (status !in 200..299 || resp == null) { Log.w("HouseholdPortal", "code mint failed: HTTP $status"); return null }
    return try { JSONObject(resp).optString("code").takeIf { it.isNotBlank() } } catch (_: Throwable) { null }
}
