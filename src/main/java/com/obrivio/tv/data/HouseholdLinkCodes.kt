package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.obrivio.tv.admin.R2Helper
import org.json.JSONObject
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

/**
 * Short-lived join codes so another TV can adopt the same household.
 *
 * Codes are stored in R2, keyed `household-links/<CODE>.json`, containing
 * `{ v, householdId, secret, from, createdAt, expiresAt, revoked }`, written
 * as plain JSON through `R2Helper.putObject/getObject`.
 *
 * TTL is [TTL_MS] (24h). Expiry is enforced at redeem time from the stored
 * `expiresAt`. [revoke] deletes the R2 object outright. Codes are
 * [CODE_LENGTH] random characters from [ALPHABET].
 */
object HouseholdLinkCodes {

    private const val PREFIX = "household-links/"
    private const val CODE_LENGTH = 6

    // Letters and digits without 0/O and 1/I/L, which look alike on screen.
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    /**
     * 86,400,000 ms.
     */
    private val TTL_MS = 24L * 60L * 60L * 1000L

    private const val MINTED_PREFS = "hudson_household_link_minted"
    private const val KEY_CODE = "code"

    // Codes grant access to the household secret, so draw them from a secure source.
    private val codeRandom = SecureRandom().asKotlinRandom()

    /**
     * A code this TV minted and still points at. [expired] is true once
     * [expiresAt] has passed.
     */
    data class CodeStatus(val code: String, val expiresAt: Long, val expired: Boolean)

    sealed class RedeemResult {
        /** Household adopted. [fromLabel] is the other TV's device label. */
        data class Ok(val fromLabel: String, val householdId: String) : RedeemResult()
        object NotFound : RedeemResult()
        object Expired : RedeemResult()
        object Revoked : RedeemResult()
        /** Code valid, but it's THIS household's own code — no-op. */
        object AlreadyThisHousehold : RedeemResult()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(MINTED_PREFS, Context.MODE_PRIVATE)

    /**
     * The code this TV currently owns, verified against R2. Null when this TV
     * never minted one, or its object is gone or revoked.
     */
    fun statusFor(ctx: Context): CodeStatus? {
        val code = prefs(ctx).getString(KEY_CODE, null) ?: return null
        // A thrown fetch keeps the local pointer; only a missing object drops it.
        val fetched = runCatching { R2Helper.getObject("$PREFIX$code.json", strict = true) }
        if (fetched.isFailure) return null
        val raw = fetched.getOrNull()
        if (raw == null) {
            // Object is gone — drop the stale local pointer.
            prefs(ctx).edit().remove(KEY_CODE).apply()
            return null
        }
        // Unlike the missing and revoked cases, an unparseable object keeps the local pointer.
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        if (obj.optBoolean("revoked", false)) {
            prefs(ctx).edit().remove(KEY_CODE).apply()
            return null
        }
        val expiresAt = obj.optLong("expiresAt", 0L)
        return CodeStatus(code, expiresAt, System.currentTimeMillis() > expiresAt)
    }

    /**
     * Return the current non-expired code if one exists, otherwise mint a new
     * one.
     */
    fun currentOrCreate(ctx: Context): String? {
        // An expired code falls through to [create], which deletes it and mints a fresh one.
        statusFor(ctx)?.takeIf { !it.expired }?.let { return it.code }
        return create(ctx)
    }

    /**
     * Mint a new code (regenerate). Deletes the previous one first. Returns the
     * new code, or null on an R2 failure.
     */
    fun create(ctx: Context): String? {
        val p = prefs(ctx)
        // Regenerate: delete any prior code first.
        p.getString(KEY_CODE, null)?.let { old ->
            runCatching { R2Helper.deleteObject("$PREFIX$old.json") }
        }

        // 31 symbols over 6 positions gives 31^6 ≈ 887 million possible codes.
        val code = (1..CODE_LENGTH).map { ALPHABET.random(codeRandom) }.joinToString("")
        val now = System.currentTimeMillis()
        val obj = JSONObject().apply {
            put("v", 1)
            put("householdId", HouseholdIdentity.householdId(ctx))
            put("secret", HouseholdIdentity.secretB64(ctx))
            put("from", HouseholdIdentity.deviceLabel(ctx))
            put("createdAt", now)
            put("expiresAt", now + TTL_MS)
            put("revoked", false)
        }
        return runCatching {
            // `runCatching` is inline, so this `return` exits [create] with null. The local
            // pointer then still names the deleted old code, and the next [statusFor] clears it.
            if (!R2Helper.putObject("$PREFIX$code.json", obj.toString())) return null
            p.edit().putString(KEY_CODE, code).apply()
            HouseholdIdentity.markShared(ctx, now)
            code
        }.getOrNull()
    }

    /** Revoke the code this TV owns: deletes the R2 object. Returns true on success. */
    fun revoke(ctx: Context): Boolean {
        // Nothing minted means nothing to revoke, which counts as success.
        val code = prefs(ctx).getString(KEY_CODE, null) ?: return true
        val deleted = runCatching { R2Helper.deleteObject("$PREFIX$code.json") }.getOrDefault(false)
        // The pointer is kept on a failed delete so that revoke can be retried.
        if (deleted) {
            prefs(ctx).edit().remove(KEY_CODE).apply()
        }
        return deleted
    }

    /** Redeem [rawCode]. On [RedeemResult.Ok] the household secret is adopted. */
    fun redeem(ctx: Context, rawCode: String): RedeemResult {
        // Strips everything but A–Z and 0–9 after upper-casing, so " ab-c 123" becomes "ABC123".
        val code = rawCode.trim().uppercase().replace(Regex("[^A-Z0-9]"), "")
        // Anything shorter than 4 characters is rejected without an R2 lookup.
        if (code.length < 4) return RedeemResult.NotFound
        val raw = runCatching { R2Helper.getObject("$PREFIX$code.json") }.getOrNull()
            ?: return RedeemResult.NotFound
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return RedeemResult.NotFound
        if (obj.optBoolean("revoked", false)) return RedeemResult.Revoked
        // A missing `expiresAt` counts as never expiring here, while [statusFor] defaults it to 0
        // and reports such a code as expired.
        val expiresAt = obj.optLong("expiresAt", Long.MAX_VALUE)
        if (System.currentTimeMillis() > expiresAt) return RedeemResult.Expired

        val hid = obj.optString("householdId")
        val secret = obj.optString("secret")
        if (hid.isNullOrBlank() || secret.isNullOrBlank()) return RedeemResult.NotFound
        // A TV redeeming its own household's code adopts nothing.
        if (hid == HouseholdIdentity.householdId(ctx)) return RedeemResult.AlreadyThisHousehold

        val from = obj.optString("from").ifBlank { "another TV" }
        HouseholdIdentity.adoptHousehold(ctx, hid, secret, System.currentTimeMillis())
        return RedeemResult.Ok(fromLabel = from, householdId = hid)
    }
}
