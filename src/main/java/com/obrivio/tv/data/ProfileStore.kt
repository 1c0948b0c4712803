/*
 * Keeps up to three profiles as a JSON array in one SharedPreferences file, along with the
 * selected profile id and a continue-watching JSON list for each profile. Each read parses the
 * stored string again and skips malformed entries. Each write re-serializes the whole list and
 * then repairs the selection. A flagged one-time migration copies an older continue-watching list
 * into one profile.
 */
package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class ProfileStore(context: Context) {

    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    data class Profile(
        val id: String,
        val name: String,
        val avatarId: Int,
        val pinned: Boolean = true
    )

    fun hasAnyProfiles(): Boolean = getProfiles().isNotEmpty()

    fun getProfiles(): List<Profile> {
        val raw = prefs.getString(KEY_PROFILES_JSON, "[]") ?: "[]"
        // Corrupt or non-array JSON gives an empty list instead of throwing.
        val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        val out = mutableListOf<Profile>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val id = obj.optString("id").trim()
            val name = obj.optString("name").trim()
            val avatarId = obj.optInt("avatarId", 0)
            val pinned = obj.optBoolean("pinned", true)
            // Entries whose id or name is blank after trimming are skipped, and avatarId is
            // clamped to 0..5, so 9 becomes 5.
            if (id.isBlank() || name.isBlank()) continue
            out += Profile(id = id, name = name, avatarId = avatarId.coerceIn(0, 5), pinned = pinned)
        }
        // The sort is stable, so pinned profiles come first and each group keeps its stored order.
        return out.sortedByDescending { it.pinned }
    }

    /** Toggles the pinned state of a single profile and persists the list. */
    fun togglePin(profileId: String): Boolean {
        // Returns the new pinned state, or false for an unknown id, so a false result alone does
        // not tell those two cases apart.
        val profiles = getProfiles().toMutableList()
        val idx = profiles.indexOfFirst { it.id == profileId }
        if (idx < 0) return false
        val toggled = profiles[idx].copy(pinned = !profiles[idx].pinned)
        profiles[idx] = toggled
        // The list is already pinned-first, so saving it also rewrites the stored order.
        upsertProfiles(profiles)
        return toggled.pinned
    }

    fun upsertProfiles(newProfiles: List<Profile>) {
        // Profiles past the third are dropped silently, so a fourth appended profile is lost.
        val safe = newProfiles.take(MAX_PROFILES)

        val arr = JSONArray()
        safe.forEach { p ->
            arr.put(
                JSONObject().apply {
                    put("id", p.id)
                    put("name", p.name)
                    put("avatarId", p.avatarId.coerceIn(0, 5))
                    put("pinned", p.pinned)
                }
            )
        }

        prefs.edit().putString(KEY_PROFILES_JSON, arr.toString()).apply()

        // If the saved list lacks the selected id, including a blank one, the first saved profile
        // becomes selected. An empty list leaves the old selection as it was.
        if (safe.isNotEmpty() && safe.none { it.id == getSelectedProfileId().trim() }) {
            setSelectedProfileId(safe.first().id)
        }
    }

    /**
     * Only builds the object with a random UUID, and nothing is stored until upsertProfiles runs.
     * A blank name becomes "Profile".
     */
    fun createProfile(name: String, avatarId: Int): Profile {
        return Profile(
            id = UUID.randomUUID().toString(),
            name = name.trim().ifBlank { "Profile" },
            avatarId = avatarId.coerceIn(0, 5)
        )
    }

    fun getSelectedProfileId(): String = prefs.getString(KEY_SELECTED_PROFILE_ID, "") ?: ""

    fun setSelectedProfileId(id: String) {
        prefs.edit().putString(KEY_SELECTED_PROFILE_ID, id.trim()).apply()
    }

    fun getSelectedProfile(): Profile? {
        val id = getSelectedProfileId().trim()
        if (id.isBlank()) return null
        // A selected id whose profile was removed yields null, not a fallback.
        return getProfiles().firstOrNull { it.id == id }
    }

    fun getContinueWatching(profileId: String): JSONArray {
        val key = cwKey(profileId)
        val raw = prefs.getString(key, "[]") ?: "[]"
        return runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
    }

    fun setContinueWatching(profileId: String, items: JSONArray) {
        prefs.edit().putString(cwKey(profileId), items.toString()).apply()
    }

    fun migrateLegacyContinueWatchingIfNeeded(profileIdForMigration: String) {
        // Runs at most once, because the flag is set even when nothing is copied.
        if (prefs.getBoolean(KEY_CW_MIGRATED, false)) return
        val legacyRaw = appContext
            .getSharedPreferences(LEGACY_CW_PREFS, Context.MODE_PRIVATE)
            .getString(LEGACY_CW_KEY, "[]")
            ?: "[]"
        val legacyItems = runCatching { JSONArray(legacyRaw) }.getOrDefault(JSONArray())
        val existing = getContinueWatching(profileIdForMigration)
        // Legacy items are copied only into an empty list, so existing history for the profile is
        // never overwritten.
        if (existing.length() == 0 && legacyItems.length() > 0) {
            setContinueWatching(profileIdForMigration, legacyItems)
        }
        prefs.edit().putBoolean(KEY_CW_MIGRATED, true).apply()
    }

    /**
     * The id is trimmed so a padded id maps to the same key.
     */
    private fun cwKey(profileId: String): String = "cw_items_${profileId.trim()}"

    companion object {
        private const val PREFS_NAME = "hudson_tv_prefs"
        private const val MAX_PROFILES = 3
        private const val KEY_PROFILES_JSON = "profiles_json_v1"
        private const val KEY_SELECTED_PROFILE_ID = "selected_profile_id_v1"

        private const val LEGACY_CW_PREFS = "hudson_continue_watching"
        private const val LEGACY_CW_KEY = "continue_items_v1"
        private const val KEY_CW_MIGRATED = "cw_migrated_v1"
    }
}
