package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import com.obrivio.tv.admin.DeviceIdentity
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

/**
 * One household per app install.
 *
 * Persists the household id (UUID), the 256-bit household secret, a device
 * label and the membership timestamp `paired_at_ms`.
 *
 * While un-paired the household id follows a shard derived from the login's
 * username, so devices on the same login meet at the same household.
 * [adoptHousehold] stores a household joined via code and marks the app as a
 * member; [leaveHousehold] rotates to a fresh random id + new secret with
 * paired_at=0.
 */
object HouseholdIdentity {
    private const val PREFS = "hudson_household"
    private const val KEY_HOUSEHOLD_ID = "household_id"
    private const val KEY_SECRET = "household_secret_b64"
    private const val KEY_DEVICE_LABEL = "device_label"
    private const val KEY_PAIRED = "paired_at_ms"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The persisted household UUID. Lazily minted on first call. Once this app
     * has PAIRED that stored id is authoritative and is never overridden from
     * credentials. Only while un-paired does the cred-derived shard win.
     * Synchronized, so that two first calls (the app's launch syncs and a screen) mint one id.
     */
    @Synchronized
    fun householdId(ctx: Context): String {
        val p = prefs(ctx)
        val stored = p.getString(KEY_HOUSEHOLD_ID, null)?.takeIf { it.isNotBlank() }
        if (hasPaired(ctx)) return stored ?: UUID.randomUUID().toString().also {
            p.edit().putString(KEY_HOUSEHOLD_ID, it).apply()
        }
        // Un-paired: follow the login's shared creds-derived shard and pin it
        // into the stored id.
        credHouseholdId(ctx)?.let { if (stored != it) p.edit().putString(KEY_HOUSEHOLD_ID, it).apply(); return it }
        return stored ?: UUID.randomUUID().toString().also { p.edit().putString(KEY_HOUSEHOLD_ID, it).apply() }
    }

    /**
     * SHARED per-login shard: a deterministic household id derived from the
     * subscriber's username, so every device on a given login meets at the
     * SAME household shard with zero pairing. NOT secret. Null when creds are
     * unavailable. UUID-shaped (first 32 lowercase-hex chars of
     * SHA-256("hudsontv-household-v1:primary-xtream:" + username), grouped).
     */
    private fun credHouseholdId(ctx: Context): String? {
        val prefs = runCatching { AppPreferences.get(ctx) }.getOrNull() ?: return null
        val raw = prefs.username.trim()
        if (raw.isBlank()) return null
        return runCatching {
            val hex = MessageDigest.getInstance("SHA-256")
                .digest("hudsontv-household-v1:primary-xtream:$raw".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20, 32)}"
        }.getOrNull()
    }

    /** The shared creds-derived household id, falling back to [householdId]
     *  when creds aren't known. */
    fun syncHouseholdId(ctx: Context): String = credHouseholdId(ctx) ?: householdId(ctx)

    /**
     * The DVR household id. Resolves the same way as [syncHouseholdId]: the
     * creds shard whenever creds are known.
     */
    fun dvrHouseholdId(ctx: Context): String = syncHouseholdId(ctx)

    /**
     * The 256-bit household secret as base64 (no-wrap). Lazily minted
     * alongside `householdId`.
     */
    fun secretB64(ctx: Context): String {
        val p = prefs(ctx)
        p.getString(KEY_SECRET, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val b64 = newSecretB64()
        p.edit().putString(KEY_SECRET, b64).apply()
        return b64
    }

    private fun newSecretB64(): String {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Human label for this device. Defaults to the device model, or
     * "HudsonTV" when the model is unknown.
     */
    fun deviceLabel(ctx: Context): String {
        val p = prefs(ctx)
        p.getString(KEY_DEVICE_LABEL, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val def = (Build.MODEL ?: "HudsonTV").takeIf { it.isNotBlank() } ?: "HudsonTV"
        p.edit().putString(KEY_DEVICE_LABEL, def).apply()
        return def
    }

    fun setDeviceLabel(ctx: Context, label: String) {
        prefs(ctx).edit().putString(KEY_DEVICE_LABEL, label.trim().take(40)).apply()
    }

    /** Stable per-install device uuid. */
    fun deviceId(ctx: Context): String = DeviceIdentity.getDeviceId(ctx)

    /**
     * The account user name from the existing cred store, or "" when it
     * can't be read.
     */
    fun accountUser(ctx: Context): String =
        runCatching { AppPreferences.get(ctx).userName.trim() }.getOrDefault("")

    // ---- membership ----

    /** True once this app has been marked as a household member. */
    fun hasPaired(ctx: Context): Boolean = prefs(ctx).getLong(KEY_PAIRED, 0L) > 0L

    /**
     * Adopt a household: store its id+secret and mark as a member. Ignored
     * when either value is blank.
     */
    fun adoptHousehold(ctx: Context, id: String, secretB64: String, nowMs: Long) {
        if (id.isBlank() || secretB64.isBlank()) return
        prefs(ctx).edit()
            .putString(KEY_HOUSEHOLD_ID, id)
            .putString(KEY_SECRET, secretB64)
            .putLong(KEY_PAIRED, nowMs)
            .apply()
    }

    /**
     * Mark this app as a household MEMBER if it isn't one yet. Does NOT touch
     * the id+secret.
     */
    fun markShared(ctx: Context, nowMs: Long) {
        val p = prefs(ctx)
        if (p.getLong(KEY_PAIRED, 0L) <= 0L) p.edit().putLong(KEY_PAIRED, nowMs).apply()
    }

    /**
     * Leave the household. Rotates to a FRESH random id + new secret and
     * clears membership.
     */
    fun leaveHousehold(ctx: Context) {
        prefs(ctx).edit()
            .putString(KEY_HOUSEHOLD_ID, UUID.randomUUID().toString())
            .putString(KEY_SECRET, newSecretB64())
            .putLong(KEY_PAIRED, 0L)
            .apply()
    }

    // ---- per-credentials cross-wipe pointer ----

    private const val CRED_POINTER_PREFIX = "household-by-cred/"

    private fun credHash(ctx: Context): String {
        val prefs = runCatching { AppPreferences.get(ctx) }.getOrNull() ?: return ""
        val user = prefs.username.trim()
        val server = prefs.baseUrl.trim()
        if (user.isBlank() || server.isBlank()) return ""
        // First 8 hex chars of MD5("user:server").
        return runCatching {
            val md5 = java.security.MessageDigest.getInstance("MD5")
                .digest(("$user:$server").toByteArray(Charsets.UTF_8))
            md5.joinToString("") { "%02x".format(it) }.take(8)
        }.getOrDefault("")
    }

    private fun pointerKey(hash: String) = "$CRED_POINTER_PREFIX$hash.json"

    /** Write this install's current {householdId, secretB64} to its per-creds
     *  pointer. Failures are ignored. */
    private fun writePointer(hash: String, id: String, secret: String) {
        runCatching {
            val body = org.json.JSONObject()
                .put("householdId", id).put("secretB64", secret)
                .put("at", System.currentTimeMillis()).toString()
            com.obrivio.tv.admin.R2Helper.putObject(pointerKey(hash), body)
        }
    }

    /**
     * Make sure THIS install's local {householdId, secretB64} matches the
     * household its current login points at:
     *
     *   • If the cred pointer exists and points at a DIFFERENT id than we
     *     locally hold AND we are not paired → adopt the pointer id + secret.
     *   • Paired → keep our own id and rewrite the pointer with it.
     *   • No usable pointer yet → write ours.
     *
     * Returns the id in effect.
     */
    fun reconcileHouseholdFromCreds(ctx: Context): String {
        val hash = credHash(ctx)
        if (hash.isBlank()) return householdId(ctx)
        val localId = householdId(ctx)     // mints if missing
        val localSecret = secretB64(ctx)
        val ptr = runCatching { com.obrivio.tv.admin.R2Helper.getObject(pointerKey(hash)) }
            .getOrNull()?.let { runCatching { org.json.JSONObject(it) }.getOrNull() }
        val ptrId = ptr?.optString("householdId").orEmpty()
        val ptrSecret = ptr?.optString("secretB64").orEmpty()

        if (ptr != null && ptrId.isNotBlank()) {
            if (ptrId != localId) {
                if (hasPaired(ctx)) {
                    // Paired: our id stands; just refresh the pointer.
                    writePointer(hash, localId, localSecret)
                    return localId
                } else if (ptrSecret.isNotBlank()) {
                    // Unpaired but the account already has a household pointer → adopt it.
                    adoptHousehold(ctx, ptrId, ptrSecret, System.currentTimeMillis())
                    android.util.Log.i(
                        "HouseholdIdentity",
                        "cred-pointer: adopted household from R2 (wipe-recovery)",
                    )
                    return ptrId
                }
            }
            return localId
        }
        writePointer(hash, localId, localSecret)
        return localId
    }
}
