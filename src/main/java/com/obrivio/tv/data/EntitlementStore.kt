package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Live, server-provided premium entitlements, cached locally.
 *
 * Server JSON: {"legacy":{status},"watchParty":{status},"fullUnlock":{status},
 * "cloudDvr":{status,quotaGb}} where an entitlement counts only when status is "active".
 *
 * "legacy" is used as `hasFullUnlock()`/`hasWatchParty()`'s fallback.
 *
 * cloudDvr.quotaGb holds the allotted cloud recording storage.
 *
 * Semantics:
 * - Fail-CLOSED: a network/backend error never grants an unlock.
 * - Cached in SharedPreferences so an offline relaunch still sees last-known good
 *   state; a successful refresh() or redeem replaces it.
 */
object EntitlementStore {
    private const val BASE = "https://entitlements-api.example"
    private const val PREFS = "entitlements"
    private const val KEY_JSON = "entitlement_json"
    private const val KEY_AT = "fetched_at"
    /**
     * Applies to connect and read separately, so one request can wait about 24 s; refresh() and
     * redeem() block and belong off the main thread.
     */
    private const val TIMEOUT = 12_000
    private const val TAG = "EntitlementStore"

    // Process-lifetime cache backed by SharedPreferences
    @Volatile
    private var cached: JSONObject? = null

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Last-known entitlements — cached copy or SharedPreferences stored state. */
    fun current(ctx: Context): JSONObject? {
        // After the first successful load, answers come from memory without reading prefs.
        cached?.let { return it }
        val s = prefs(ctx).getString(KEY_JSON, null) ?: return null
        // Stored text that fails to parse reads as no entitlements and is not cached, so it is
        // re-parsed on every call.
        return runCatching { JSONObject(s) }.getOrNull()?.also { cached = it }
    }

    private fun store(ctx: Context, ent: JSONObject?) {
        // Memory is updated before the asynchronous apply(), so readers in this process see the
        // new state at once. A null ent removes the stored JSON.
        cached = ent
        prefs(ctx).edit()
            .putString(KEY_JSON, ent?.toString())
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Only the exact string "active" counts; a missing key, another status or no stored state
     * gives false.
     */
    private fun active(ctx: Context, key: String): Boolean =
        current(ctx)?.optJSONObject(key)?.optString("status") == "active"

    /**
     * An active legacy entitlement grants full unlock and watch party, but not cloud DVR.
     */
    fun hasFullUnlock(ctx: Context) = active(ctx, "fullUnlock") || isLegacy(ctx)
    fun hasWatchParty(ctx: Context) = active(ctx, "watchParty") || isLegacy(ctx)
    fun hasCloudDvr(ctx: Context) = active(ctx, "cloudDvr")
    fun isLegacy(ctx: Context) = active(ctx, "legacy")

    /** Cloud DVR quota in GB granted to this household. 0 = no active subscription. */
    fun cloudDvrQuotaGb(ctx: Context): Int =
        current(ctx)?.optJSONObject("cloudDvr")?.optInt("quotaGb", 0) ?: 0

    // ─────────────────────────── network ─────────────────────────────────────

    /** Fetches the household's live entitlements. On failure the last-known
     *  cached state stays in force (fail-closed), so this returns null but the
     *  previous hasFullUnlock()/hasWatchParty() answer is preserved. */
    fun refresh(ctx: Context): JSONObject? {
        val hh = HouseholdIdentity.householdId(ctx)
        return runCatching {
            // The household id is URL-encoded so characters such as '/' stay inside one path
            // segment.
            val st = httpGet(URL("$BASE/entitlement/${enc(hh)}"))
                ?: return null
            val body = JSONObject(st)
            // A 2xx body without an "entitlement" object stores null, which clears every
            // entitlement.
            body.optJSONObject("entitlement").also { store(ctx, it) }
        }.onFailure { Log.w(TAG, "refresh failed: ${it.message}") }.getOrNull()
    }

    /** Data returned by [redeem] — mirrors the server's response JSON. */
    data class RedeemResult(
        val ok: Boolean,
        val message: String,
        /** Display label from the server; null when absent. */
        val label: String? = null,
        val alreadyRedeemed: Boolean = false,
    )

    /** Redeems a gift/prepaid code. On success the store is updated immediately
     *  from the response entitlement — no need to call refresh() separately. */
    fun redeem(ctx: Context, code: String): RedeemResult {
        val hh = HouseholdIdentity.householdId(ctx)
        val payload = JSONObject()
            .put("code", code.trim())
            .put("householdId", hh)
            .toString()
        return runCatching {
            val (status, st) = httpPost(URL("$BASE/redeem"), payload)
            // An empty or non-JSON body gives null and falls through to the status-based message.
            val body = runCatching { JSONObject(st) }.getOrNull()
            // Success depends on the body's "ok" flag, not on the HTTP status.
            if (body?.optBoolean("ok") == true) {
                // Store the returned entitlement immediately — faster than a subsequent refresh()
                body.optJSONObject("entitlement")?.let { store(ctx, it) }
                RedeemResult(
                    ok = true,
                    message = if (body.optBoolean("alreadyRedeemed")) {
                        "Already active on this household."
                    } else {
                        "Unlocked!"
                    },
                    label = body.optString("label").takeIf { it.isNotBlank() && it != "null" },
                    alreadyRedeemed = body.optBoolean("alreadyRedeemed"),
                )
            } else {
                // A non-blank server message wins over the generic text chosen by status.
                val msg = body?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: when (status) {
                        404 -> "That code isn't valid."
                        409 -> "This code has already been used."
                        else -> "Couldn't redeem — please try again."
                    }
                RedeemResult(ok = false, message = msg)
            }
        }.getOrElse {
            // Any exception, including a timeout after the code was sent, is reported as a
            // connection problem.
            RedeemResult(ok = false, message = "No connection — check your network and try again.")
        }
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun httpGet(url: URL): String? {
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = TIMEOUT
        conn.readTimeout = TIMEOUT
        return try {
            val code = conn.responseCode
            // Non-2xx yields null instead of throwing; connection errors still throw to the
            // caller.
            if (code !in 200..299) null
            else conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    /** Returns (httpStatus, responseBody). Does NOT throw on 4xx so the caller
     *  can inspect the server's error message. Throws on network failure. */
    private fun httpPost(url: URL, json: String): Pair<Int, String> {
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = TIMEOUT
            conn.readTimeout = TIMEOUT
            conn.setRequestProperty("Content-Type", "application/json")
            // The body must be written before responseCode, which sends the request and waits for
            // the reply.
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream can be null when the server sent no body; that becomes an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            code to (stream?.bufferedReader()?.readText() ?: "")
        } finally {
            conn.disconnect()
        }
    }
}
