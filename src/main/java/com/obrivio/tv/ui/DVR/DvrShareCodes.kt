package com.obrivio.tv.ui.DVR

import android.content.Context
import com.obrivio.tv.admin.R2Helper
import com.obrivio.tv.data.CloudDvrStore
import com.obrivio.tv.data.EntitlementStore
import com.obrivio.tv.data.HouseholdIdentity
import org.json.JSONObject
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

/**
 * One-time share codes for cloud DVR recordings.
 *
 * Each code is the name of a registry entry at  dvr-shares/<CODE>.json  holding
 * the owner's object key, the sharer's device name and the recording metadata.
 * An unredeemed code expires 48 hours after minting. Redeeming writes "usedByHh"
 * into the entry, so no other household can redeem the code again.
 */
object DvrShareCodes {

    private const val PREFIX = "dvr-shares/"
    /**
     * 48 h = 172,800,000 ms.
     */
    private const val TTL_MS = 48L * 60 * 60 * 1000
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789" // no 0/O/1/I/L
    private const val MINTED_PREFS = "hudson_dvr_share_minted"

    // ── Mint ──────────────────────────────────────────────────────────────
    /** Maps a recording's key to the code we handed out for it (so revoke/status can find it). */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(MINTED_PREFS, Context.MODE_PRIVATE)

    /** Mints (or re-mints) a share code; returns it, or null on failure. */
    fun create(ctx: Context, rec: CloudUploader.CloudRec): String? {
        // Re-sharing the same recording replaces its previous code.
        prefs(ctx).getString(rec.key, null)?.let { runCatching { R2Helper.deleteObject(PREFIX + "$it.json") } }
        val random = SecureRandom().asKotlinRandom()
        // Six picks from a 31-symbol alphabet give 31^6 = 887,503,681 possible codes. SecureRandom
        // keeps them unpredictable.
        val code = (1..6).map { ALPHABET.random(random) }.joinToString("")
        val now = System.currentTimeMillis()
        val entry = JSONObject().apply {
            put("v", 2)
            put("key", rec.key)
            put("ext", rec.ext)
            put("title", rec.title)
            put("channel", rec.channel)
            put("episode", rec.episode)
            put("description", rec.description)
            put("sizeBytes", rec.sizeBytes)
            put("startedAtMs", rec.startedAtMs)
            put("endedAtMs", rec.endedAtMs)
            put("from", DvrActiveBeacon.deviceName(ctx))
            put("ownerHh", HouseholdIdentity.dvrHouseholdId(ctx))
            put("createdAt", now)
            put("expiresAt", now + TTL_MS)
        }
        return try {
            if (R2Helper.putObject(PREFIX + "$code.json", entry.toString())) {
                // The code is only remembered after the entry was written, so statusFor and revoke
                // never point at a code that was not stored.
                prefs(ctx).edit().putString(rec.key, code).apply() // remember → enables revoke
                code
            } else null
        } catch (_: Throwable) { null }
    }

    /** Status of the live code for this recording (used / expired / none). */
    data class CodeStatus(val code: String, val used: Boolean, val expired: Boolean, val usedByName: String)

    fun statusFor(ctx: Context, rec: CloudUploader.CloudRec): CodeStatus? {
        val code = prefs(ctx).getString(rec.key, null) ?: return null
        val obj = runCatching { R2Helper.getObject(PREFIX + "$code.json", strict = true) }.getOrElse { return null }
            ?: run { prefs(ctx).edit().remove(rec.key).apply(); return null } // gone → nothing live
        val json = runCatching { JSONObject(obj) }.getOrNull() ?: return null
        val used = json.optString("usedByHh").isNotBlank()
        /**
         * A used code is never reported as expired.
         */
        val expired = !used && json.optLong("expiresAt", Long.MAX_VALUE) < System.currentTimeMillis()
        return CodeStatus(code, used, expired, json.optString("usedByName"))
    }

    /**
     * Revokes the live code for this recording by deleting its registry entry, so
     * it can never be redeemed. Returns true when no code is stored for the
     * recording or its entry was deleted.
     */
    fun revoke(ctx: Context, rec: CloudUploader.CloudRec): Boolean {
        val code = prefs(ctx).getString(rec.key, null) ?: return true
        // If the delete fails, the stored code is kept so revoke can be retried.
        val ok = runCatching { R2Helper.deleteObject(PREFIX + "$code.json") }.getOrDefault(false)
        if (ok) prefs(ctx).edit().remove(rec.key).apply()
        return ok
    }

    // ── Save a shared copy into the recipient's own cloud ─────────────────
    sealed class CopyResult {
        data class Ok(val rec: CloudUploader.CloudRec) : CopyResult()
        object NoEntitlement : CopyResult()
        data class NotEnoughSpace(val neededBytes: Long, val freeBytes: Long) : CopyResult()
        object Failed : CopyResult()
    }

    /** Copies [shared] into the current household's own cloud space. */
    fun saveOwnCopy(ctx: Context, shared: CloudUploader.CloudRec): CopyResult {
        val myHh = HouseholdIdentity.dvrHouseholdId(ctx)
        val myPrefix = CloudDvrStore.prefixFor(myHh)
        // Already ours → nothing to do.
        if (shared.key.startsWith(myPrefix)) return CopyResult.Ok(shared)

        if (!EntitlementStore.hasCloudDvr(ctx)) return CopyResult.NoEntitlement
        // Quota is in decimal gigabytes, e.g. 50 GB is 50,000,000,000 bytes. A quota of 0 skips
        // the space check.
        val quotaBytes = EntitlementStore.cloudDvrQuotaGb(ctx) * 1_000_000_000L
        val usedBytes = CloudUploader.list(ctx).asSequence()
            .filter { it.key.startsWith(myPrefix) }.sumOf { it.sizeBytes }
        // A zero or unknown size still counts as 1 byte, so it must fit in the remaining space.
        val incoming = shared.sizeBytes.coerceAtLeast(1L)
        if (quotaBytes > 0 && usedBytes + incoming > quotaBytes) {
            // Free space is clamped at 0 when usage is already over the quota.
            return CopyResult.NotEnoughSpace(incoming, (quotaBytes - usedBytes).coerceAtLeast(0L))
        }

        val newId = "copy-" + System.currentTimeMillis()
        val newKey = CloudDvrStore.objectKey(myHh, newId, shared.ext)
        val copiedSize = R2Helper.copyObject(shared.key, newKey) ?: return CopyResult.Failed

        val mine = shared.copy(
            id = newId,
            key = newKey,
            sizeBytes = copiedSize.takeIf { n -> n > 0 } ?: shared.sizeBytes,
            category = "",
        )
        // Registering before deleting the shared entry means a failed delete leaves both entries
        // rather than neither.
        CloudUploader.registerCloudRec(ctx, myHh, mine)
        // Best-effort removal of the shared entry now that we have our own copy.
        runCatching { CloudUploader.delete(ctx, shared) }
        return CopyResult.Ok(mine)
    }

    /**
     * True when the owner has deleted / stopped sharing the recording, i.e. its
     * object no longer exists in the shared bucket. Returns false when the listing
     * fails, so the copy is only flagged when the owner is positively gone.
     */
    fun sourceGone(shared: CloudUploader.CloudRec): Boolean {
        val objects = runCatching { R2Helper.listObjects(shared.key) }.getOrNull() ?: return false
        // The listing matches by prefix and may include longer keys, so only an exact key match
        // counts.
        return objects.none { it.key == shared.key }
    }

    // ── Redeem ────────────────────────────────────────────────────────────
    sealed class RedeemResult {
        data class Ok(val rec: CloudUploader.CloudRec, val from: String) : RedeemResult()
        object NotFound : RedeemResult()
        object Expired : RedeemResult()
        object AlreadyUsed : RedeemResult()
        object OwnRecording : RedeemResult()
    }

    /** Looks up a code, registers the shared recording into this household's
     *  library and marks the code used. */
    fun redeem(ctx: Context, rawCode: String): RedeemResult {
        // Case, spaces and dashes are ignored, so "ab-c d12" becomes "ABCD12".
        val code = rawCode.trim().uppercase().replace(Regex("[^A-Z0-9]"), "")
        // Fewer than 4 characters cannot match any code, so no lookup is made.
        if (code.length < 4) return RedeemResult.NotFound
        val obj = runCatching { R2Helper.getObject(PREFIX + "$code.json") }.getOrNull()
            ?: return RedeemResult.NotFound
        val json = runCatching { JSONObject(obj) }.getOrNull() ?: return RedeemResult.NotFound
        val key = json.optString("key").takeIf { it.isNotBlank() } ?: return RedeemResult.NotFound

        val myHh = HouseholdIdentity.dvrHouseholdId(ctx)
        // A code minted by this household (ownerHh match, or key under our prefix)
        // points at a recording already in this library.
        val isOwnRecording = json.optString("ownerHh") == myHh || key.startsWith(CloudDvrStore.prefixFor(myHh))
        // This check runs before the used and expiry checks, so a household opening its own code
        // never consumes or purges it.
        if (isOwnRecording) return RedeemResult.OwnRecording

        val usedBy = json.optString("usedByHh")
        // The household that already used the code may redeem it again. Only other households are
        // refused.
        if (usedBy.isNotBlank() && usedBy != myHh) return RedeemResult.AlreadyUsed

        // Expiry only applies to codes nobody has redeemed. An entry without "expiresAt" never
        // expires.
        if (usedBy.isBlank() && json.optLong("expiresAt", Long.MAX_VALUE) < System.currentTimeMillis()) {
            // Expired and never redeemed → purge the registry entry.
            runCatching { R2Helper.deleteObject(PREFIX + "$code.json") }
            return RedeemResult.Expired
        }

        // Register it into our library, then mark the code used so it is one-time.
        val fromName = json.optString("from").ifBlank { "a friend" }
        // The id comes from the code, so redeeming the same code again yields the same id.
        val receivedId = "shared-$code"
        val rec = CloudUploader.CloudRec(
            id = receivedId,
            key = key,
            ext = json.optString("ext").ifBlank { "ts" },
            sizeBytes = json.optLong("sizeBytes"),
            channel = json.optString("channel"),
            title = json.optString("title").ifBlank { "Shared recording" },
            episode = json.optString("episode"),
            description = listOfNotNull("Shared by $fromName", json.optString("description").ifBlank { null }).joinToString(" — "),
            category = "Shared",
            0L,
            0L,
            startedAtMs = json.optLong("startedAtMs"),
            endedAtMs = json.optLong("endedAtMs"),
            recordedAt = json.optLong("createdAt", System.currentTimeMillis()),
        )
        CloudUploader.registerCloudRec(ctx, myHh, rec)
        // On a repeat redemption by the same household, the entry is left as it is.
        if (usedBy.isBlank()) {
            // Consume the code only when it hasn't been redeemed yet.
            json.put("usedByHh", myHh)
            json.put("usedByName", DvrActiveBeacon.deviceName(ctx))
            json.put("usedAt", System.currentTimeMillis())
            // A failed write is ignored, and the recording stays registered either way.
            runCatching { R2Helper.putObject(PREFIX + "$code.json", json.toString()) }
        }
        return RedeemResult.Ok(rec, fromName)
    }
}
