/*
 * Keeps the device's viewer profiles as a JSON array in private SharedPreferences, along with the
 * active profile's name and two one-time flags. Reads go through getProfiles. It first runs
 * ensureDefaults, which seeds a Guest, renames legacy placeholder names and backfills blank ids.
 * It then normalizes the list so placeholders and duplicate names are hidden and exactly one Guest
 * follows the alphabetical names, and finally sorts pinned profiles first. Most mutators load that
 * normalized list, match a profile by trimmed, case-insensitive name, edit a copy and pass the
 * whole list to saveProfiles. The active profile is tracked by name, so renames and deletions move
 * it explicitly.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.SharedPreferences
import com.obrivio.tv.R
import com.obrivio.tv.admin.DeviceIdentity
import com.obrivio.tv.data.HouseholdProfileSync
import com.obrivio.tv.share.ShareCodeService
import com.obrivio.tv.share.ShareDirectory
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton; each method takes a Context only to reach the preferences file, whose
 * handle is cached after first use.
 */
object ProfilesStore {

    /**
     * Stored as one JSON object per profile; edits always copy the record and rewrite the whole
     * list. An avatarPath starting with "http" is treated as a URL, and any other non-blank value
     * as a local file path.
     */
    data class Profile(
        val name: String,
        val avatarRes: Int,
        val avatarPath: String? = null,
        val updatedAt: Long = 0L,
        /** Stable identity; "" until minted or adopted. */
        val id: String = "",
        /** Pinned profiles sort to the top; profiles start pinned. */
        val pinned: Boolean = true
    )

    private const val PREFS = "hudson_profiles"
    private const val KEY_LIST = "profiles_json_v1"
    private const val KEY_ACTIVE = "active_profile"
    /**
     * Set once an onboarding name has been taken up, so adoptOnboardingName changes profiles at
     * most once per install.
     */
    private const val KEY_NAME_ADOPTED = "onboard_name_adopted_v1"
    /**
     * Marks that maybeMigrateLegacyNames has run; a first-run seed sets it at once because there
     * are no legacy names to rename.
     */
    private const val KEY_MIGRATED_V2 = "profiles_migrated_v2"

    // Cached SharedPreferences handle, resolved once per process.
    private val cachedSp = java.util.concurrent.atomic.AtomicReference<SharedPreferences?>(null)
    /**
     * Opens the file from the application context, so the cached handle never holds an Activity.
     */
    private fun sp(context: Context): SharedPreferences {
        val existing = cachedSp.get()
        if (existing != null) return existing
        val created = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        cachedSp.set(created)
        return created
    }

    /** Locally-authored profile ids use this prefix + 8 random hex chars. */
    fun newProfileId(): String =
        "p_" + UUID.randomUUID().toString().replace("-", "").take(8)

    /** Reserved id for the "Guest" profile of this device. */
    fun guestIdFor(deviceId: String): String =
        "guest_" + deviceId.replace("-", "").take(8).ifBlank { "device00" }

    // Once per process: backfills every blank id.
    @Volatile private var idsBackfilled = false

    /**
     * First-run path: with no stored list, or a blank one, it writes a single Guest, keeps any
     * already stored active name, marks migration done and returns before the id backfill.
     */
    fun ensureDefaults(context: Context) {
        val sp = sp(context)
        val raw = sp.getString(KEY_LIST, null)
        if (raw.isNullOrBlank()) {
            // guestIdFor strips dashes and keeps 8 characters, so device id "ab12-cd34-ef56" gives
            // "guest_ab12cd34"; an id with nothing left after stripping gives "guest_device00".
            val deviceId = DeviceIdentity.getDeviceId(context.applicationContext)
            val defaults = listOf(
                Profile(
                    name = "Guest",
                    avatarRes = R.mipmap.ic_launcher_round,
                    id = guestIdFor(deviceId)
                )
            )
            sp.edit().putString(KEY_LIST, toJson(defaults).toString()).apply()

            if (sp.getString(KEY_ACTIVE, null).isNullOrBlank()) {
                sp.edit().putString(KEY_ACTIVE, defaults.first().name).apply()
            }
            sp.edit().putBoolean(KEY_MIGRATED_V2, true).apply()
            return
        }

        // Migrate legacy names before backfilling ids.
        maybeMigrateLegacyNames(context, sp)
        // Runs after the migration, so an entry renamed to "Guest" there (from "Profile 0")
        // receives the device guest id rather than a random one.
        maybeMintMissingIds(context, sp)
    }

    private fun maybeMintMissingIds(context: Context, sp: SharedPreferences) {
        // The flag is set before any work, so even a pass that patches nothing is not repeated in
        // this process; a first-run ensureDefaults returns before reaching here, leaving the
        // backfill to the next call.
        if (idsBackfilled) return
        idsBackfilled = true
        // Reads the raw stored list rather than the normalized one, so entries hidden from
        // getProfiles also get ids.
        val list = fromJson(sp.getString(KEY_LIST, "[]") ?: "[]")
        if (list.isEmpty()) return
        if (list.none { it.id.isBlank() }) return
        val deviceId = DeviceIdentity.getDeviceId(context.applicationContext)
        // Existing ids are kept; any entry named "Guest" in any case gets the device-derived id,
        // and the others get "p_" plus 8 hex characters.
        val patched = list.map { p ->
            if (p.id.isNotBlank()) p
            else p.copy(id = if (p.name.equals("Guest", ignoreCase = true)) guestIdFor(deviceId) else newProfileId())
        }
        sp.edit().putString(KEY_LIST, toJson(patched).toString()).commit()
    }

    /**
     * sortedByDescending is stable, so each pinned group keeps the normalized order. Example:
     * stored "bob", "Profile 2", "Alice", "BOB", "Guest", all pinned, become Alice, bob, Guest.
     */
    fun getProfiles(context: Context): List<Profile> {
        ensureDefaults(context)
        val sp = sp(context)
        val raw = sp.getString(KEY_LIST, "[]") ?: "[]"
        val list = fromJson(raw)
        val normalized = normalizeVisibleProfiles(list)
        // Compares the data-class lists by value and writes back only when normalization changed
        // something; the pinned-first order is never persisted.
        if (normalized != list) {
            sp.edit().putString(KEY_LIST, toJson(normalized).toString()).apply()

            val activeName = (sp.getString(KEY_ACTIVE, "Guest") ?: "").trim()
            // When the active name was among the dropped entries, the active profile falls back to
            // Guest.
            if (normalized.none { it.name.equals(activeName, ignoreCase = true) }) {
                sp.edit().putString(KEY_ACTIVE, "Guest").apply()
            }
        }
        return normalized.sortedByDescending { it.pinned }
    }

    /** Flips a profile's pin. Returns the new pinned state. */
    fun togglePin(context: Context, profileId: String): Boolean {
        // Works on the raw stored list and writes with apply, bypassing saveProfiles, so a pin
        // change triggers no household push. If no profile carries profileId, nothing is written
        // and true is returned.
        val sp = sp(context)
        val list = fromJson(sp.getString(KEY_LIST, "[]") ?: "[]")
        val idx = list.indexOfFirst { it.id == profileId }
        if (idx < 0) return list.firstOrNull { it.id == profileId }?.pinned ?: true
        val updated = list[idx].copy(pinned = !list[idx].pinned)
        val next = list.toMutableList().also { it[idx] = updated }
        sp.edit().putString(KEY_LIST, toJson(next).toString()).apply()
        return updated.pinned
    }

    /**
     * Returns the stored name trimmed, or "Guest" when it is absent or blank; it does not check
     * that the name still exists in the list.
     */
    fun getActiveName(context: Context): String {
        ensureDefaults(context)
        val active = sp(context).getString(KEY_ACTIVE, "Guest")?.trim().orEmpty()
        return active.ifBlank { "Guest" }
    }

    /** Current id of the named profile, or "" when unknown. */
    fun idForName(context: Context, name: String): String =
        getProfiles(context).firstOrNull { it.name.equals(name, ignoreCase = true) }?.id.orEmpty()

    /**
     * Stores the trimmed name without checking that such a profile exists; blank names are
     * ignored.
     */
    fun setActive(context: Context, name: String) {
        val trimmed = name.trim()
        if (trimmed.isBlank()) return
        sp(context).edit().putString(KEY_ACTIVE, trimmed).apply()
    }

    fun adoptOnboardingName(context: Context, rawName: String) {
        val sp = sp(context)
        if (sp.getBoolean(KEY_NAME_ADOPTED, false)) return
        val name = rawName.trim()
        val lower = name.lowercase()
        if (name.isBlank()) return
        // Generic greetings and reserved words return before the flag is set, so a later real name
        // can still be adopted.
        if (lower == "you" || lower == "user" || lower == "there" || lower == "guest" || lower == "default") return
        val current = getProfiles(context)
        val exists = current.any { it.name.equals(name, ignoreCase = true) }
        if (!exists) {
            // A new name gets the legacy avatar, while an existing match is only made active.
            // setActive stores the name as typed, which may differ in case from the stored
            // profile.
            addProfile(context, name, R.drawable.avatar_hudson_legacy)
        }
        setActive(context, name)
        sp.edit().putBoolean(KEY_NAME_ADOPTED, true).apply()
    }

    /**
     * A non-blank [presetId] becomes the new profile's id; otherwise one is minted via [newProfileId].
     */
    fun addProfile(
        context: Context,
        name: String,
        avatarRes: Int = R.mipmap.ic_launcher_round,
        presetId: String? = null
    ): Boolean {
        val cleanName = name.trim()
        // Blank names and names already used in any case return false.
        if (cleanName.isBlank()) return false
        val list = getProfiles(context).toMutableList()
        if (list.any { it.name.equals(cleanName, ignoreCase = true) }) return false
        val now = System.currentTimeMillis()
        val id = presetId?.trim()?.takeIf { it.isNotBlank() } ?: newProfileId()
        list.add(Profile(cleanName, avatarRes, updatedAt = now, id = id))
        // Rejects names that normalization would hide, such as "Profile 5", "Guest 3", "Default 2"
        // or "Kids" with the default avatar, because they would vanish from getProfiles once
        // saved.
        if (normalizeVisibleProfiles(list).none { it.name.equals(cleanName, ignoreCase = true) }) return false
        // Saves the pinned-sorted list with the new entry appended at the end; the next
        // getProfiles re-sorts it.
        saveProfiles(context, list)
        return true
    }

    fun renameProfile(context: Context, oldName: String, newName: String): Boolean {
        val o = oldName.trim()
        val n = newName.trim()
        if (o.isBlank() || n.isBlank()) return false

        val list = getProfiles(context).toMutableList()
        val idx = list.indexOfFirst { it.name.equals(o, ignoreCase = true) }
        if (idx == -1) return false
        // The second condition lets a case-only rename such as "bob" to "Bob" through.
        if (list.any { it.name.equals(n, ignoreCase = true) && !it.name.equals(o, ignoreCase = true) }) return false
        list[idx] = list[idx].copy(name = n, updatedAt = System.currentTimeMillis())
        saveProfiles(context, list)
        // The photo's crop offset moves to the new name, so a reframed photo keeps its framing.
        if (o != n) {
            // Crop offsets live in a separate preferences file keyed by exact name, so the
            // case-sensitive check above moves them even for a case-only rename; missing offsets
            // are copied as 0f.
            val crop = context.getSharedPreferences("hudson_avatar_crop", Context.MODE_PRIVATE)
            crop.edit().putFloat("${n}_x", crop.getFloat("${o}_x", 0f)).putFloat("${n}_y", crop.getFloat("${o}_y", 0f))
                .remove("${o}_x").remove("${o}_y").apply()
        }

        // The active name is checked after saving, and it follows the rename when it matched the
        // old name in any case.
        val active = getActiveName(context)
        if (active.equals(o, ignoreCase = true)) setActive(context, n)
        // Best-effort: refresh the share-code registry and the self-directory entry.
        runCatching { ShareCodeService.refresh() }
        runCatching { ShareDirectory.republishSelf(context) }
        return true
    }

    fun deleteProfile(context: Context, name: String): Boolean {
        val cleanName = name.trim()
        if (cleanName.isBlank()) return false

        // "Guest" is always present in the normalized list, so it cannot be deleted.
        if (cleanName.equals("Guest", ignoreCase = true)) return false
        val list = getProfiles(context).toMutableList()
        // Guest is always in the normalized list, so a size of one means only Guest is left.
        if (list.size <= 1) return false

        // Normalization already keeps names unique, so at most one entry is removed.
        val removed = list.removeAll { it.name.equals(cleanName, ignoreCase = true) }
        if (!removed) return false
        saveProfiles(context, list)

        val active = getActiveName(context)
        if (active.equals(cleanName, ignoreCase = true)) {
            // Falls back to the first entry in pinned-first order, which may be Guest.
            setActive(context, list.first().name)
        }
        return true
    }

    fun setAvatar(context: Context, name: String, avatarRes: Int): Boolean {
        val cleanName = name.trim()
        if (cleanName.isBlank()) return false

        val list = getProfiles(context).toMutableList()
        val idx = list.indexOfFirst { it.name.equals(cleanName, ignoreCase = true) }
        if (idx == -1) return false

        // Leaves avatarPath as it was, so a file or URL set earlier stays stored next to the new
        // resource.
        list[idx] = list[idx].copy(avatarRes = avatarRes, updatedAt = System.currentTimeMillis())
        saveProfiles(context, list)
        return true
    }

    fun setAvatarFile(context: Context, name: String, absolutePath: String): Boolean {
        val cleanName = name.trim()
        val path = absolutePath.trim()
        if (cleanName.isBlank() || path.isBlank()) return false

        val list = getProfiles(context).toMutableList()
        val idx = list.indexOfFirst { it.name.equals(cleanName, ignoreCase = true) }
        if (idx == -1) return false

        // The path is stored without checking that the file exists; resolveAvatarFile does that
        // check when the avatar is read.
        list[idx] = list[idx].copy(avatarPath = path, updatedAt = System.currentTimeMillis())
        saveProfiles(context, list)
        return true
    }

    /**
     * Stores an http(s) avatar URL in avatarPath and clears the avatar resource.
     */
    fun setAvatarUrl(context: Context, name: String, url: String): Boolean {
        val cleanName = name.trim()
        val cleanUrl = url.trim()
        // Any value that begins with "http" in any case passes, covering both http and https.
        if (cleanName.isBlank() || !cleanUrl.startsWith("http", ignoreCase = true)) return false

        val list = getProfiles(context).toMutableList()
        val idx = list.indexOfFirst { it.name.equals(cleanName, ignoreCase = true) }
        if (idx == -1) return false

        list[idx] = list[idx].copy(avatarRes = 0, avatarPath = cleanUrl, updatedAt = System.currentTimeMillis())
        saveProfiles(context, list)
        return true
    }

    /** http(s) URL stored in avatarPath, else null. */
    fun avatarUrlOf(profile: Profile): String? =
        profile.avatarPath?.trim()?.takeIf { it.startsWith("http", ignoreCase = true) }

    /**
     * Returns null for blank paths, for URLs, and for paths that are missing or name a directory.
     */
    fun resolveAvatarFile(context: Context, profile: Profile): File? {
        val path = profile.avatarPath?.trim().orEmpty()
        if (path.isBlank()) return null
        if (path.startsWith("http", ignoreCase = true)) return null  // URL avatar, not a local file
        val f = File(path)
        return if (f.exists() && f.isFile) f else null
    }

    /**
     * Returns the absolute path of the written file, or null for a blank name, empty bytes, more
     * than 4 MiB (4,194,304 bytes) or a failed write. It does not touch the profile list;
     * setAvatarFile records the path.
     */
    fun saveAvatarBytes(context: Context, profileName: String, bytes: ByteArray, mimeType: String?): String? {
        val name = profileName.trim()
        if (name.isBlank()) return null
        if (bytes.isEmpty()) return null
        if (bytes.size > 4 * 1024 * 1024) return null

        val dir = File(context.filesDir, "profile_avatars").apply { mkdirs() }
        // Null or unrecognised MIME types fall back to the "jpg" extension.
        val ext = when ((mimeType ?: "").lowercase()) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        // Example: "Mary Ann!" becomes "mary_ann_", then "mary_ann" after trimming; a name with no
        // ASCII letters or digits becomes "guest".
        val base = name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').ifBlank { "guest" }
        // The millisecond suffix gives each save its own file name.
        val out = File(dir, "${base}_${System.currentTimeMillis()}.$ext")
        return runCatching { out.writeBytes(bytes); out.absolutePath }.getOrNull()
    }

    /**
     * Rebinds the named profile's id to [householdId], keeping every other attribute.
     * Returns true when the id actually changed.
     */
    fun adoptHouseholdId(context: Context, name: String, householdId: String): Boolean {
        val id = householdId.trim()
        val who = name.trim()
        // Blank input, an unknown name or an id that already matches all return false without
        // saving, so no sync push happens for a no-op.
        if (id.isBlank() || who.isBlank()) return false
        val list = getProfiles(context).toMutableList()
        val idx = list.indexOfFirst { it.name.equals(who, ignoreCase = true) }
        if (idx == -1) return false
        val current = list[idx]
        if (current.id == id) return false
        list[idx] = current.copy(id = id)
        saveProfiles(context, list)
        return true
    }

    private fun saveProfiles(context: Context, list: List<Profile>) {
        // commit writes synchronously before returning. The sync call is wrapped in runCatching,
        // so a failure there never fails or undoes the local save.
        sp(context).edit().putString(KEY_LIST, toJson(list).toString()).commit()
        // Best-effort push of the change to the household.
        runCatching { HouseholdProfileSync.pushSoon(context) }
    }

    /**
     * Runs once per install. "Profile N" becomes "Guest N+1", and clashing names get a numeric
     * suffix. Example: "Profile 3" becomes "Guest 4", "Profile 0" becomes "Guest", and two "Alice"
     * entries become "Alice" and "Alice 2".
     */
    private fun maybeMigrateLegacyNames(context: Context, sp: SharedPreferences) {
        if (sp.getBoolean(KEY_MIGRATED_V2, false)) return

        val list = fromJson(sp.getString(KEY_LIST, "[]") ?: "[]")
        if (list.isEmpty()) {
            sp.edit().putBoolean(KEY_MIGRATED_V2, true).apply()
            return
        }

        val used = HashSet<String>()
        var changed = false

        val patched = list.map { p ->
            val originalName = p.name.trim()

            val generic = Regex("^Profile\\s+\\d+$", RegexOption.IGNORE_CASE).matches(originalName)
            val baseName = if (originalName.isBlank()) {
                "Guest"
            } else if (generic) {
                // Joins every digit in the name, so "Profile 12" gives 12 and then "Guest 13".
                val idx = originalName.filter { it.isDigit() }.toIntOrNull()
                if (idx != null && idx > 0) "Guest ${idx + 1}" else "Guest"
            } else {
                originalName
            }

            var finalName = baseName
            val keyBase = baseName.lowercase()
            if (used.contains(keyBase)) {
                // The suffix starts at 2 and climbs until the lowercase name is unused.
                var n = 2
                while (used.contains("$baseName $n".lowercase())) {
                    n++
                }
                finalName = "$baseName $n"
            }
            used.add(finalName.lowercase())
            if (finalName != p.name) changed = true
            p.copy(name = finalName)
        }

        if (changed) {
            sp.edit().putString(KEY_LIST, toJson(patched).toString()).apply()

            val active = (sp.getString(KEY_ACTIVE, "") ?: "")
            val activeMatch = patched.firstOrNull { it.name.equals(active, ignoreCase = true) }
            // Keeps the active profile when its name still matches in any case; otherwise it moves
            // to the first patched entry.
            val newActive = activeMatch?.name ?: patched.first().name
            sp.edit().putString(KEY_ACTIVE, newActive).apply()
        }

        sp.edit().putBoolean(KEY_MIGRATED_V2, true).apply()
    }

    /**
     * Guest's avatar, time, id and pin come from the first stored Guest. When no Guest is stored,
     * the appended one has an empty id and is pinned.
     */
    private fun normalizeVisibleProfiles(input: List<Profile>): List<Profile> {
        val out = mutableListOf<Profile>()
        val used = HashSet<String>()
        val existingGuest = input.firstOrNull { it.name.trim().equals("Guest", ignoreCase = true) }
        val guestAvatar = existingGuest?.avatarRes ?: R.mipmap.ic_launcher_round
        val guestAvatarPath = existingGuest?.avatarPath
        val guestUpdatedAt = existingGuest?.updatedAt ?: 0L
        // The appended Guest keeps the existing Guest's id and pin state.
        val guestId = existingGuest?.id ?: ""
        val guestPinned = existingGuest?.pinned ?: true

        // "Guest" is reserved for the single visible fallback profile.
        used.add("guest")

        input.forEach { p ->
            val name = p.name.trim()
            if (name.isBlank()) return@forEach
            if (name.equals("Guest", ignoreCase = true)) return@forEach

            // Hide legacy placeholder/system-ish entries.
            if (name.matches(Regex("^Profile\\s*\\d+$", RegexOption.IGNORE_CASE))) return@forEach
            // Also hides the "Guest N" names produced by the legacy migration.
            if (name.matches(Regex("^Guest\\s+\\d+$", RegexOption.IGNORE_CASE))) return@forEach
            // "Kids" is hidden only while it still uses the default launcher avatar.
            if (name.equals("Kids", ignoreCase = true) && p.avatarRes == R.mipmap.ic_launcher_round) return@forEach
            if (name.matches(Regex("^Default(\\s+\\d+)?$", RegexOption.IGNORE_CASE))) return@forEach

            val key = name.lowercase()
            // For names that differ only in case, the first stored spelling wins.
            if (used.contains(key)) return@forEach
            used.add(key)
            out.add(p.copy(name = name))
        }

        // Sorts the names alphabetically and ignores case; Guest is appended afterwards, so it is
        // always last.
        out.sortBy { it.name.lowercase() }
        out.add(
            Profile(
                name = "Guest",
                avatarRes = guestAvatar,
                avatarPath = guestAvatarPath,
                updatedAt = guestUpdatedAt,
                id = guestId,
                pinned = guestPinned
            )
        )
        return out
    }

    private fun toJson(list: List<Profile>): JSONArray {
        val arr = JSONArray()
        list.forEach { p ->
            val obj = JSONObject()
            obj.put("name", p.name)
            obj.put("avatarRes", p.avatarRes)
            // A null avatarPath is written as "", and fromJson maps blank values back to null.
            obj.put("avatarPath", p.avatarPath.orEmpty())
            obj.put("updatedAt", p.updatedAt)
            obj.put("id", p.id)
            obj.put("pinned", p.pinned)
            arr.put(obj)
        }
        return arr
    }

    private fun fromJson(raw: String): List<Profile> {
        // Unparseable text becomes an empty array. Non-object entries and blank names are skipped,
        // and missing fields default to the launcher avatar, 0, "" and pinned.
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        val out = ArrayList<Profile>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val name = obj.optString("name").trim()
            val avatar = obj.optInt("avatarRes", R.mipmap.ic_launcher_round)
            val avatarPath = obj.optString("avatarPath").trim().ifBlank { null }
            val updatedAt = obj.optLong("updatedAt", 0L)
            val id = obj.optString("id").trim()
            val pinned = obj.optBoolean("pinned", true)
            if (name.isNotBlank()) out.add(Profile(name, avatar, avatarPath, updatedAt, id, pinned))
        }

        // Safety: guarantee at least one visible profile
        if (out.isEmpty()) out.add(Profile("Guest", R.mipmap.ic_launcher_round))
        return out
    }
}
