package com.obrivio.tv.share

import android.content.Context
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.watchparty.WatchPartyConfig
import com.obrivio.tv.watchparty.transport.FirebaseRtdbTransport
import java.security.MessageDigest
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * ShareCodeService — Hudson's profile-level share-code system.
 *
 * One login (username + server) = one household. That household shares ONE
 * code. Each profile under that household gets its own SUB-CODE (household
 * code plus letters from the profile name) so an invite reaches the
 * specific person, not everyone in the house.
 *
 * How it works:
 *  1. On launch, read households/{hash} to get the household code, keyed by
 *     a credentials hash. If no code exists yet, keep retrying (escalating
 *     backoff) until one is minted.
 *  2. Register the household code and ONE sub-code per named profile:
 *     codes/{householdCode} + codes/{householdCode}{profileletters}.
 *     The ACTIVE profile's sub-code is used for outgoing invites.
 *  3. SEND: write to inbox/{targetCode}/{uuid}.
 *
 * Switching profiles switches the "from" identity on every outgoing invite.
 */
object ShareCodeService {

    private const val TAG = "ShareCodeService"

    private val transport by lazy { FirebaseRtdbTransport(WatchPartyConfig.DB_URL) }

    private val _householdCode = MutableStateFlow<String?>(null)
    val householdCode: StateFlow<String?> = _householdCode

    // Profile name → sub-code (household code + lowercase name letters).
    @Volatile private var profileCodes: Map<String, String> = emptyMap()

    fun myActiveSubCode(): String? {
        val ctx = appContext
        val name = if (ctx != null) {
            try { com.obrivio.tv.ui.ProfilesStore.getActiveName(ctx) } catch (_: Throwable) { null }
        } else null
        // An active profile without a sub-code sends as the household.
        return if (name != null) profileCodes[name] ?: _householdCode.value
        else _householdCode.value
    }

    fun myReceivingCodes(): List<String> {
        val codes = ArrayList<String>()
        _householdCode.value?.let { codes.add(it) }
        codes.addAll(profileCodes.values)
        // A letterless profile's sub-code equals the household code, so duplicates are dropped.
        return codes.distinct()
    }

    fun myDisplayCode(): String? = myActiveSubCode()
    fun currentHouseholdCode(): String? = _householdCode.value
    fun profileSubCodes(): Map<String, String> = HashMap(profileCodes)

    @Volatile private var scope: CoroutineScope? = null
    @Volatile private var appContext: Context? = null
    @Volatile private var credsHash: String = ""

    /** Fired (off the main thread) whenever the household code or the code
     *  roster changes. */
    @Volatile var onCodesUpdated: (() -> Unit)? = null

    @JvmName("installOnCodesUpdated")
    fun setOnCodesUpdated(listener: () -> Unit) {
        onCodesUpdated = listener
    }

    fun init(context: Context, appScope: CoroutineScope) {
        appContext = context.applicationContext
        scope = appScope
        refresh()
    }

    fun refresh() {
        val ctx = appContext ?: return
        val sc = scope ?: return
        val prefs = AppPreferences.get(ctx)
        val creds = credentialsHash(prefs.username, prefs.storedBaseUrl)
        credsHash = creds
        // A blank hash means no username is stored. Nothing is resolved, and the household code
        // keeps whatever value it already had.
        if (creds.isNotBlank()) {
            sc.launch(Dispatchers.IO) { resolveAndRegister(ctx, creds) }
        }
    }

    /**
     * Re-register the per-profile sub-codes after a profile is created,
     * renamed, or deleted — WITHOUT touching the account-shared household
     * code. If the household code hasn't been resolved yet, a full refresh
     * runs instead.
     */
    fun onProfilesChanged() {
        val ctx = appContext ?: return
        val sc = scope ?: return
        // Sub-codes are built from the household code, so without it the full resolve has to run
        // first.
        if (_householdCode.value == null) { refresh(); return }
        sc.launch(Dispatchers.IO) {
            registerProfileSubCodes(ctx, credsHash, _householdCode.value!!)
        }
    }

    private fun credentialsHash(username: String, storedBaseUrl: String): String {
        if (username.isBlank()) return ""
        // A blank stored URL hashes as "proxy", so a username alone still yields a non-empty hash.
        val server = storedBaseUrl.ifBlank { "proxy" }
        val raw = "$username:$server"
        val digest = MessageDigest.getInstance("MD5").digest(raw.toByteArray())
        // A 16-byte MD5 digest gives 32 hex characters, and only the first 8 are kept.
        return digest.joinToString("") { "%02x".format(it) }.take(8)
    }

    /**
     * Stable, ACCOUNT-level identifier — the same for every profile on one
     * username. Unlike [credentialsHash] it does not include the server.
     * Empty when no username is stored.
     */
    fun accountKey(): String {
        val ctx = appContext ?: return ""
        val username = AppPreferences.get(ctx).username.trim().lowercase()
        if (username.isBlank()) return ""
        // Unlike credentialsHash, the username is trimmed and lowercased here, so case variants
        // share one key.
        val digest = MessageDigest.getInstance("MD5").digest(username.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }.take(8)
    }

    // ── Resolve household code (retry until found) ────────────────────────
    private suspend fun resolveAndRegister(ctx: Context, hash: String) {
        var tries = 0
        while (true) {
            // refresh() stores the new hash before launching, so a loop started for older
            // credentials stops on its next pass instead of publishing a stale household code.
            if (credsHash != hash) return // credentials changed — abandon
            val code = readHouseholdCode(hash)
            if (!code.isNullOrBlank()) {
                _householdCode.value = code
                android.util.Log.i(TAG, "Household code resolved: $code (hash=$hash)")
                registerProfileSubCodes(ctx, hash, code)
                return
            }
            tries++
            val backoff = when {
                // Attempts 1–6 wait 10s (60s total), attempts 7–20 wait 30s (14 × 30s = 7
                // minutes), and every later attempt waits 120s. The loop never gives up while the
                // credentials stay the same.
                tries <= 6       -> 10_000L  // 10s for first minute
                tries <= 20      -> 30_000L  // 30s for the next 7 minutes
                else             -> 120_000L  // 2min thereafter
            }
            android.util.Log.d(TAG, "Household code not minted yet (attempt $tries) — retrying in ${backoff}ms")
            delay(backoff)
        }
    }

    private suspend fun readHouseholdCode(hash: String): String? {
        val node = transport.get("households/$hash") ?: return null
        return node.optString("code", "").trim().takeIf { it.isNotBlank() }
    }

    // ── Register one sub-code per named profile ───────────────────────────
    private suspend fun registerProfileSubCodes(ctx: Context, hash: String, household: String) {
        val profiles = try {
            com.obrivio.tv.ui.ProfilesStore.getProfiles(ctx).map { it.name }
        } catch (_: Throwable) { emptyList() }
        // With no profiles, no codes are written at all, not even the household route, but the
        // listener is still told the roster changed.
        if (profiles.isEmpty()) {
            profileCodes = emptyMap()
            try { onCodesUpdated?.invoke() } catch (_: Throwable) {}
            return
        }
        // Insertion order follows the profile list, so earlier profiles get first claim on the
        // shorter codes.
        val out = LinkedHashMap<String, String>()
        val seen = HashSet<String>()
        for (name in profiles) {
            val code = uniqueSubCode(household, name, seen)
            seen.add(code)
            out[name] = code
        }
        profileCodes = out
        // The whole-home household code is itself a code route, registered
        // alongside the profile sub-codes.
        try {
            val hv = JSONObject()
            hv.put("householdHash", hash)
            hv.put("profile", "Whole home")
            hv.put("isHousehold", true)
            hv.put("mintedAt", System.currentTimeMillis())
            transport.put("codes/$household", hv)
        } catch (e: Throwable) {
            android.util.Log.w(TAG, "register household code failed: ${e.message}")
        }
        for ((name, code) in out) {
            try {
                val info = JSONObject()
                info.put("householdHash", hash)
                info.put("profile", name)
                info.put("mintedAt", System.currentTimeMillis())
                if (code != household) transport.put("codes/$code", info)
                // Profile names can contain characters that are reserved in keys, so they are
                // sanitized before use as a path segment.
                transport.put("households/$hash/profiles/${sanitizeKey(name)}", JSONObject().put("value", code))
            } catch (e: Throwable) {
                android.util.Log.w(TAG, "register sub-code failed for $name: ${e.message}")
            }
        }
        android.util.Log.i(TAG, "Registered ${out.size} profile sub-codes: ${out.values}")
        // Everything this device can receive on just changed; notify the listener.
        try { onCodesUpdated?.invoke() } catch (_: Throwable) {}
    }

    /** Household code plus the first (up to 3) letters of the name; takes more letters, then a number, on collision. */
    private fun uniqueSubCode(household: String, name: String, used: Set<String>): String {
        // Worked example: household "ab12" and name "Mary Ann" give "maryann". The first try is
        // "ab12mar", then "ab12mary", "ab12marya" and so on while earlier profiles hold them. A
        // name with no letters maps to the household code itself.
        val letters = name.trim().lowercase().filter { it.isLetter() }
        if (letters.isEmpty()) return household
        var extra = minOf(3, letters.length)
        var s = letters.take(extra)
        while (used.contains(household + s) && extra < letters.length) {
            extra += 1
            s = letters.take(extra)
        }
        var candidate = household + s
        var n = 2
        while (used.contains(candidate)) {
            candidate = household + s + n
            n += 1
        }
        return candidate
    }

    // Replaces characters not allowed in database keys.
    private fun sanitizeKey(s: String): String = Regex("[.\$#\\[\\]/]").replace(s, "_")

    // True when [s] is usable as a single database key (no path separators or reserved characters).
    private fun isSingleKey(s: String): Boolean = !Regex("[.\$#\\[\\]/]").containsMatchIn(s)

    // ── Send an invite ─────────────────────────────────────────────────────
    /**
     * Send a share invite to [toCode] by writing it to the target's inbox.
     */
    suspend fun send(toCode: String, kind: String, fields: JSONObject): Boolean {
        // Sub-code letters are stored lowercase, so typed codes are normalized the same way before
        // lookup.
        val target = toCode.trim().lowercase()
        if (target.isBlank()) return false
        // A code containing "/" or another reserved character would address a different path than
        // inbox/{code}, so it is rejected.
        if (!isSingleKey(target)) return false
        // Round-tripping through a string builds a new object, so the puts below do not alter the
        // caller's fields.
        val invite = JSONObject(fields.toString())
        invite.put("kind", kind)
        invite.put("fromCode", myFromCode())
        invite.put("fromName", myFromName())
        invite.put("at", System.currentTimeMillis())
        val inviteId = UUID.randomUUID().toString()
        // A fresh UUID per invite keeps several invites to the same inbox from overwriting each
        // other.
        val ok = transport.put("inbox/$target/$inviteId", invite)

        android.util.Log.i(TAG, "send kind=$kind to=$target ok=$ok")
        return ok
    }

    /**
     * Look up who owns a code. Returns the profile name stored for the
     * code, else null.
     */
    suspend fun resolveCodeName(code: String): String? {
        val c = code.trim().lowercase()
        if (c.isBlank()) return null
        if (!isSingleKey(c)) return null
        val v = transport.get("codes/$c") ?: return null
        return v.optString("profile", "").trim().takeIf { it.isNotBlank() }
    }

    /**
     * True if [code] is the household code or any code registered under
     * codes/.
     */
    suspend fun codeExists(code: String): Boolean {
        val c = code.trim().lowercase()
        if (c.isBlank()) return false
        // A match on the household code skips the network read, but only if that code is stored
        // lowercase, since the input was lowercased.
        if (c == _householdCode.value) return true
        if (!isSingleKey(c)) return false
        return transport.get("codes/$c") != null
    }

    // ── Identity helpers ────────────────────────────────────────────────────
    private fun myFromCode(): String = myActiveSubCode() ?: _householdCode.value ?: ""

    private fun myFromName(): String {
        val ctx = appContext ?: return "A friend"
        val active = try { com.obrivio.tv.ui.ProfilesStore.getActiveName(ctx) } catch (_: Throwable) { null }
        // The sender name falls back from the active profile name, to the account's userName, and
        // finally to "A friend".
        active?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        val user = try { AppPreferences.get(ctx).userName } catch (_: Throwable) { null }
        return user?.trim()?.takeIf { it.isNotBlank() } ?: "A friend"
    }

}
