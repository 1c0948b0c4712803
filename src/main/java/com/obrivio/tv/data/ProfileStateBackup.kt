package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.admin.R2Helper
import com.obrivio.tv.ui.ProfilesStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale

/**
 * Credential-keyed profile-state BACKUP to R2.
 *
 * Snapshots every profile's per-profile SharedPreferences
 * (`hudson_tv_prefs_profile_<sane_name>`) into a single JSON document stored under
 * the credentials hash:
 *
 * ```
 * users/<sha256(user:pass)[:16]>/profile-backup.json
 * ```
 *
 * The parental PIN is included in clear text.
 *
 * No-op semantics:
 *  - Devices without credentials in AppPreferences: the backup skips unless a key
 *    override is given.
 *  - Failed or timed-out R2 round-trips are logged WARN and reported as false.
 */
object ProfileStateBackup {

    private const val TAG = "ProfileBackup"

    /** Schema version of the JSON body. */
    private const val SCHEMA_VERSION = 3

    /** Timeout for the R2 upload. */
    private const val PUSH_TIMEOUT_MS = 8_000L

    /**
     * Snapshot ALL profiles on the device + upload to R2. No-op when no credentials
     * exist yet and no [keyOverride] is given.
     *
     * Returns true on successful upload, false when there is nothing to back up or the
     * upload fails, times out or throws.
     */
    suspend fun backupAllProfiles(context: Context, keyOverride: String? = null): Boolean = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val prefs = AppPreferences.get(app)
        val key = keyOverride ?: run {
            val u = prefs.username
            val pw = prefs.password
            if (u.isBlank() || pw.isBlank()) {
                Log.i(TAG, "skip — no credentials yet (no account to attach backup to)")
                return@withContext false
            }
            "users/${credentialsHash(u, pw)}/profile-backup.json"
        }

        runCatching {
            val profiles = ProfilesStore.getProfiles(app)
            if (profiles.isEmpty()) {
                Log.i(TAG, "skip — no profiles to back up")
                return@withContext false
            }

            val body = JSONArray()
            for (profile in profiles) {
                val sp = app.getSharedPreferences(
                    "hudson_tv_prefs_profile_${sanitize(profile.name)}", Context.MODE_PRIVATE
                )
                val p = JSONObject().apply {
                    put("name", profile.name)
                    put("avatarRes", profile.avatarRes)
                    put("avatarPath", profile.avatarPath ?: "")
                    put("id", profile.id)
                    put("pinned", profile.pinned)
                    put("avatarUrl", ProfilesStore.avatarUrlOf(profile) ?: "")
                    // Per-list touched-at timestamps.
                    val touched = JSONObject()
                    for ((backupKey, localKey) in LIST_KEYS) {
                        touched.put(backupKey, sp.getLong("${localKey}_touched_at", 0L))
                    }
                    put("listsTouchedAt", touched)
                    // Per-list meta side-cars, stored as a JSON OBJECT (listKey -> meta object).
                    // Unparseable meta is skipped.
                    val meta = JSONObject()
                    for ((backupKey, localKey) in LIST_KEYS) {
                        val m = sp.getString("${localKey}_meta_v3", "") ?: ""
                        if (m.isNotBlank()) runCatching { meta.put(backupKey, JSONObject(m)) }
                    }
                    put("listsMeta", meta)
                    // Lists — stored as JSONArray; backup converts pipe-list -> JSONArray,
                    // restore does the inverse.
                    put("channelFavorites", listFromPipe(sp.getString("channel_favorites", "")))
                    put("movieFavorites", listFromPipe(sp.getString("movie_favorites", "")))
                    put("seriesFavorites", listFromPipe(sp.getString("series_favorites", "")))
                    put("movieWatchLater", listFromPipe(sp.getString("movie_watch_later", "")))
                    put("seriesWatchLater", listFromPipe(sp.getString("series_watch_later", "")))
                    put("movieClassics", listFromPipe(sp.getString("movie_classics", "")))
                    put("seriesClassics", listFromPipe(sp.getString("series_classics", "")))
                    // Per-profile parental lock flag + PIN (PIN in clear text).
                    put("parentalLockEnabled", sp.getBoolean("parental_lock_enabled", false))
                    put("parentalPin", sp.getString("parental_pin", ""))
                    // Per-profile backdrop style + auto-pick interval.
                    put("wwBackdropStyle", sp.getString("ww_backdrop_style_v1", "new_releases"))
                    put("wwAutoPickHours", sp.getInt("ww_auto_pick_hours_v1", 1))
                    // Captions: per-profile text size.
                    put("captionTextSizeSp", sp.getInt("pref_caption_text_size_sp", 24))
                }
                body.put(p)
            }

            val envelope = JSONObject().apply {
                put("schemaVersion", SCHEMA_VERSION)
                put("exportedAt", System.currentTimeMillis())
                put("appVersionCode", 11228)
                put("appVersionName", "11.1.8")
                put("profileCount", profiles.size)
                put("profiles", body)
            }

            val ok = withTimeoutOrNull(PUSH_TIMEOUT_MS) {
                R2Helper.putObject(key, envelope.toString())
            } ?: false

            if (ok) {
                Log.i(TAG, "backup OK ($key, ${profiles.size} profile(s))")
            } else {
                Log.w(TAG, "backup FAILED or timed out ($key)")
            }
            ok
        }.getOrElse {
            Log.w(TAG, "backup threw: ${it.message}")
            false
        }
    }

    /**
     * On-app-open restore: if every profile's local lists are blank, fetch the R2 backup
     * and apply it. Attempted at most once (a flag in `hudson_admin_flags` records the
     * attempt so a later start doesn't re-attempt + double-write favorites).
     *
     * Returns TRUE if a restore was applied, FALSE otherwise (no-op, no creds, no R2
     * backup, local non-empty).
     */
    suspend fun restoreIfNeeded(context: Context): Boolean = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val prefs = AppPreferences.get(app)
        if (prefs.username.isBlank() || prefs.password.isBlank()) {
            Log.i(TAG, "restore: skip — no credentials yet")
            return@withContext false
        }
        val sharedFlags = app.getSharedPreferences("hudson_admin_flags", Context.MODE_PRIVATE)
        if (sharedFlags.getBoolean("profile_backup_restore_attempted", false)) {
            return@withContext false
        }

        // A device counts as "empty" ONLY when every profile on it has every
        // list/watchlist/classic key blank.
        val profiles = ProfilesStore.getProfiles(app)
        if (profiles.isEmpty()) {
            Log.i(TAG, "restore: skip — no profiles")
            return@withContext false
        }
        val localEmpty = profiles.all { p ->
            val sp = app.getSharedPreferences(
                "hudson_tv_prefs_profile_${sanitize(p.name)}", Context.MODE_PRIVATE
            )
            LIST_KEYS.all { (_, localKey) -> sp.getString(localKey, "").isNullOrBlank() }
        }
        if (!localEmpty) {
            sharedFlags.edit().putBoolean("profile_backup_restore_attempted", true).apply()
            Log.i(TAG, "restore: skip — at least one profile has local content")
            return@withContext false
        }
        val envelope = fetchLatestBackup(app) ?: run {
            Log.i(TAG, "restore: no R2 backup to apply")
            return@withContext false
        }
        sharedFlags.edit().putBoolean("profile_backup_restore_attempted", true).apply()
        val docProfiles = envelope.optJSONArray("profiles") ?: return@withContext false
        val backupVer = envelope.optInt("appVersionCode", 0)
        var restored = 0
        for (i in 0 until docProfiles.length()) {
            val p = docProfiles.optJSONObject(i) ?: continue
            val name = p.optString("name", "").trim()
            if (name.isBlank()) continue
            val sp = app.getSharedPreferences(
                "hudson_tv_prefs_profile_${sanitize(name)}", Context.MODE_PRIVATE
            )
            val edit = sp.edit()
            edit.putString("channel_favorites",
                pipeFromJsonArray(p.optJSONArray("channelFavorites")))
            edit.putString("movie_favorites",
                pipeFromJsonArray(p.optJSONArray("movieFavorites")))
            edit.putString("series_favorites",
                pipeFromJsonArray(p.optJSONArray("seriesFavorites")))
            edit.putString("movie_watch_later",
                pipeFromJsonArray(p.optJSONArray("movieWatchLater")))
            edit.putString("series_watch_later",
                pipeFromJsonArray(p.optJSONArray("seriesWatchLater")))
            edit.putString("movie_classics",
                pipeFromJsonArray(p.optJSONArray("movieClassics")))
            edit.putString("series_classics",
                pipeFromJsonArray(p.optJSONArray("seriesClassics")))
            // Parental lock flag; the PIN is only overwritten when the backup has a
            // non-blank one.
            edit.putBoolean("parental_lock_enabled",
                p.optBoolean("parentalLockEnabled", false))
            val restoredPin = p.optString("parentalPin", "")
            if (restoredPin.isNotBlank()) {
                edit.putString("parental_pin", p.optString("parentalPin", ""))
            }
            // Restore per-profile display prefs.
            edit.putString("ww_backdrop_style_v1", p.optString("wwBackdropStyle", "new_releases"))
            edit.putInt("ww_auto_pick_hours_v1", p.optInt("wwAutoPickHours", 1))
            edit.putInt("pref_caption_text_size_sp", p.optInt("captionTextSizeSp", 24))
            edit.apply()
            restored++
        }
        Log.i(TAG, "restore OK — applied $restored profile(s) from R2 backup " +
            "(backup from versionCode=$backupVer)")
        true
    }

    /**
     * Fetch the backup document stored under the credentials key.
     * Returns null when there are no credentials, nothing is stored, or the document
     * can't be fetched or parsed.
     *
     * [keyOverride] — when non-null, that key is used verbatim instead of the
     * credentials key.
     */
    suspend fun fetchLatestBackup(context: Context, keyOverride: String? = null): JSONObject? = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val prefs = AppPreferences.get(app)
        val key = keyOverride ?: run {
            val u = prefs.username
            val pw = prefs.password
            if (u.isBlank() || pw.isBlank()) return@withContext null
            "users/${credentialsHash(u, pw)}/profile-backup.json"
        }
        val raw = try { R2Helper.getObject(key) } catch (t: Throwable) { null }
        if (raw.isNullOrBlank()) null else try { JSONObject(raw) } catch (t: Throwable) { null }
    }

    // ── helpers ─────────────────────────────────────────────────────────────────

    /** Per-backup-key + per-local-key pair list. Backup key is the JSON field name;
     *  local key is the SharedPreferences key in `hudson_tv_prefs_profile_<sane>`. */
    val LIST_KEYS: List<Pair<String, String>> = listOf(
        "movieFavorites"     to "movie_favorites",
        "seriesFavorites"    to "series_favorites",
        "movieWatchLater"    to "movie_watch_later",
        "seriesWatchLater"   to "series_watch_later",
        "movieClassics"      to "movie_classics",
        "seriesClassics"     to "series_classics",
        "channelFavorites"   to "channel_favorites"
    )

    private fun listFromPipe(raw: String?): JSONArray {
        val arr = JSONArray()
        if (raw.isNullOrBlank()) return arr
        raw.split("|").filter { it.isNotBlank() }.map { it.trim() }.forEach { arr.put(it) }
        return arr
    }

    fun pipeFromJsonArray(arr: JSONArray?): String {
        if (arr == null || arr.length() == 0) return ""
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            val s = arr.optString(i).trim()
            if (s.isNotBlank()) out.add(s)
        }
        return out.joinToString("|")
    }

    /**
     * Lowercases the name; anything that's not [a-z0-9_] becomes _. Truncated to
     * 40 chars; a blank result becomes "default".
     */
    fun sanitize(name: String): String =
        name.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_]"), "_").take(40).ifBlank { "default" }

    /**
     * HOUSEHOLD-keyed backup path. Returns `households/<householdId>/profile-backup.json`
     * or null when the device isn't paired yet or has no household id.
     */
    fun householdKey(context: Context): String? {
        val app = context.applicationContext
        if (!HouseholdIdentity.hasPaired(app)) return null
        val hid = HouseholdIdentity.householdId(app).takeIf { it.isNotBlank() } ?: return null
        return "households/$hid/profile-backup.json"
    }

    /** Hash of (trimmed lowercase user, trimmed password): SHA-256 truncated to 16 hex
     *  chars. */
    private fun credentialsHash(user: String, password: String): String {
        val raw = "${user.trim().lowercase(Locale.ROOT)}:${password.trim()}"
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(raw.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }.take(16)
    }
}
