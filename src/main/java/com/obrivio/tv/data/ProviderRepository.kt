/*
 * Keeps a provider list made of one primary entry, rebuilt on every read from the credentials in
 * AppPreferences, followed by extra providers stored as a JSON array in a private
 * SharedPreferences file. There is no in-memory cache: each change reloads the whole extras array,
 * edits it and writes it back. A swap writes a capped backup first, moves an extra's credentials
 * into preferences, stores the displaced credentials in that extra's row and swaps favorite
 * provider tags. Credential changes call ContentRefreshWorker.onCredentialsChanged inside
 * runCatching, so a failure there never reaches the caller.
 */
package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so the only instance comes from get() in the companion.
 */
class ProviderRepository private constructor(context: Context) {
    /**
     * Holds the application context rather than the caller's, because the instance lives in a
     * static field for the life of the process.
     */
    private val ctx = context.applicationContext
    /**
     * This file holds only the extras JSON and the swap backups; the primary credentials live in
     * AppPreferences.
     */
    private val store = ctx.getSharedPreferences("provider_repo", Context.MODE_PRIVATE)
    private val prefs = AppPreferences.get(ctx)

    /**
     * The primary always comes first, even when its credentials are blank, so the result is never
     * empty.
     */
    fun list(): List<Provider> {
        val primary = buildPrimaryFromPrefs()
        val extras = loadExtras()
        return listOf(primary) + extras
    }

    /**
     * The primary is always built with enabled = true, so only hasUsableCredentials can drop it.
     */
    fun enabled(): List<Provider> = list().filter { it.enabled && it.hasUsableCredentials() }

    /**
     * Rebuilds the full list on each call; the id "primary-xtream" resolves to the primary entry.
     */
    fun byId(id: String): Provider? = list().firstOrNull { it.id == id }

    fun extraCount(): Int = loadExtras().size

    /**
     * Values are written even when unchanged; only the refresh depends on the change check.
     */
    fun updatePrimary(baseUrl: String, username: String, password: String) {
        val trimmedBase = baseUrl.trim()
        val trimmedUser = username.trim()
        val trimmedPass = password.trim()
        // The check compares trimmed input with stored values, so re-saving "host " over "host"
        // with the same user and password counts as unchanged and starts no refresh.
        val changed = trimmedBase != prefs.baseUrl ||
            trimmedUser != prefs.username ||
            trimmedPass != prefs.password
        prefs.baseUrl = trimmedBase
        prefs.username = trimmedUser
        prefs.password = trimmedPass
        if (changed && trimmedUser.isNotBlank()) {
            runCatching { ContentRefreshWorker.onCredentialsChanged(ctx) }
        }
    }

    /**
     * Throws IllegalArgumentException for a primary; a blank id is replaced with a random UUID,
     * and the row is appended at the end.
     */
    fun addProvider(p: Provider): Provider {
        require(!p.isPrimary) { "Cannot add a second primary provider" }
        val withId = if (p.id.isBlank()) {
            p.copy(id = UUID.randomUUID().toString())
        } else p
        val extras = loadExtras().toMutableList()
        extras.add(withId)
        saveExtras(extras)
        return withId
    }

    fun updateProvider(p: Provider) {
        // For the primary only baseUrl, username and password are applied; its other fields come
        // from preferences and cannot change here.
        if (p.isPrimary) {
            updatePrimary(p.baseUrl, p.username, p.password)
            return
        }
        val extras = loadExtras().toMutableList()
        val idx = extras.indexOfFirst { it.id == p.id }
        // An unknown id is ignored and nothing is written.
        if (idx >= 0) {
            extras[idx] = p
            saveExtras(extras)
        }
    }

    fun deleteProvider(id: String) {
        // The primary cannot be deleted; for extras every row with the id is removed and the list
        // is saved even when nothing matched.
        if (id == "primary-xtream") return
        val extras = loadExtras().toMutableList()
        extras.removeAll { it.id == id }
        saveExtras(extras)
    }

    fun secondaryIdForKey(providerKey: String): String {
        // Example: " My Host.TV:8080 " trims and lowercases to "my host.tv:8080", each run of
        // other characters becomes "_" giving "my_host_tv_8080", so the id is
        // "sec_my_host_tv_8080"; a blank key gives "sec_".
        val safe = providerKey.trim().lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
        return "sec_$safe"
    }

    /**
     * Only enabled extras count; unparsable URLs are dropped by runCatching, null hosts by
     * mapNotNull, and duplicates by the set.
     */
    fun secondaryHosts(): Set<String> =
        loadExtras()
            .filter { it.enabled }
            .mapNotNull { runCatching { java.net.URI(it.baseUrl).host?.lowercase() }.getOrNull() }
            .toSet()

    fun primaryProviderKey(): String {
        val u = prefs.username.trim().lowercase()
        if (u.isBlank()) return ""
        val host = runCatching { java.net.URI(prefs.baseUrl.trim()).host }.getOrNull()?.lowercase().orEmpty()
        return "$u@$host"
    }

    fun upsertSecondaryByKey(p: Provider): Provider {
        require(!p.isPrimary) { "Cannot add a second primary provider" }
        val extras = loadExtras().toMutableList()
        // A row matches on a non-blank providerKey, compared ignoring case, or on the same id; the
        // first match wins.
        val idx = extras.indexOfFirst {
            (it.providerKey.isNotBlank() && it.providerKey.equals(p.providerKey, ignoreCase = true)) ||
                it.id == p.id
        }
        // A match keeps its original addedAt and position while every other field is taken from p;
        // otherwise p is appended with its id as given.
        val stored = if (idx >= 0) {
            p.copy(addedAt = extras[idx].addedAt).also { extras[idx] = it }
        } else {
            extras.add(p)
            p
        }
        saveExtras(extras)
        return stored
    }

    fun removeSecondaryByKey(providerKey: String): Boolean {
        val key = providerKey.trim().lowercase()
        // The key is lowercased here, and a row is also removed when its id equals
        // secondaryIdForKey(key).
        if (key.isBlank()) return false
        val extras = loadExtras().toMutableList()
        val before = extras.size
        extras.removeAll { it.providerKey.equals(key, ignoreCase = true) || it.id == secondaryIdForKey(key) }
        // Nothing is saved when no row matched, and false is returned.
        if (extras.size == before) return false
        saveExtras(extras)
        return true
    }

    fun secondaryProviderKeys(): List<String> =
        loadExtras()
            .filter { it.providerKey.isNotBlank() }
            .map { it.providerKey }

    /**
     * Indices are positions within the extras only, one less than in list(), and the primary stays
     * at the top.
     */
    fun reorderProvider(id: String, delta: Int) {
        if (id == "primary-xtream") return
        val extras = loadExtras().toMutableList()
        val idx = extras.indexOfFirst { it.id == id }
        if (idx < 0) return
        // idx >= 0 means the list has at least one row, so the range is never empty; e.g. four
        // extras, idx 1, delta +5 gives target 3, the end.
        val target = (idx + delta).coerceIn(0, extras.size - 1)
        if (target == idx) return
        val moved = extras.removeAt(idx)
        extras.add(target, moved)
        saveExtras(extras)
    }

    fun setEnabled(id: String, enabled: Boolean) {
        // mutate searches only the extras, so this and the two setters below do nothing for the
        // primary.
        mutate(id) { p -> p.copy(enabled = enabled) }
    }

    fun setUseForLive(id: String, on: Boolean) {
        mutate(id) { p -> p.copy(useForLive = on) }
    }

    fun setUseForVod(id: String, on: Boolean) {
        mutate(id) { p -> p.copy(useForVod = on) }
    }

    enum class SwapResult {
        OK,
        INVALID_TARGET,
        MISSING_TARGET_CREDS,
        MISSING_PRIMARY_CREDS,
        DUPLICATE_CREDS,
    }

    /**
     * Swap the promoted provider's credentials into [AppPreferences] (the "primary slot"),
     * persisting the previous primary credentials as a backup. The displaced primary
     * credentials take over the promoted provider's row, so the list does not grow.
     */
    fun swapPrimary(secondaryId: String): Boolean =
        swapPrimaryDetailed(secondaryId) == SwapResult.OK

    /**
     * Checks run in order and return the first failing result; nothing is written until all pass.
     */
    fun swapPrimaryDetailed(secondaryId: String): SwapResult {
        if (secondaryId == "primary-xtream") return SwapResult.INVALID_TARGET
        val extras = loadExtras().toMutableList()
        val idx = extras.indexOfFirst { it.id == secondaryId }
        if (idx < 0) return SwapResult.INVALID_TARGET
        val promoted = extras[idx]
        if (promoted.type != Provider.Type.XTREAM) return SwapResult.INVALID_TARGET
        if (promoted.baseUrl.isBlank() || promoted.username.isBlank() || promoted.password.isBlank()) {
            return SwapResult.MISSING_TARGET_CREDS
        }
        val prevBase = prefs.baseUrl
        val prevUser = prefs.username
        val prevPass = prefs.password
        if (prevBase.isBlank() || prevUser.isBlank() || prevPass.isBlank()) {
            return SwapResult.MISSING_PRIMARY_CREDS
        }
        // baseUrl is compared ignoring case, while username and password must match exactly.
        if (promoted.baseUrl.equals(prevBase, ignoreCase = true) &&
            promoted.username == prevUser &&
            promoted.password == prevPass
        ) {
            return SwapResult.DUPLICATE_CREDS
        }
        // Empty when the old URL has no parsable host; it becomes the backup's displayName.
        val prevHost = runCatching { java.net.URI(prevBase).host }.getOrNull().orEmpty()
        // Read before prefs are overwritten, so the key describes the old primary.
        val prevKey = primaryProviderKey()
        // ── Persist the backup before mutating anything else.
        writeSwapBackup(
            SwapBackup(
                baseUrl = prevBase,
                username = prevUser,
                password = prevPass,
                displayName = prevHost,
                createdAtMs = System.currentTimeMillis(),
                reason = "swap_to:$secondaryId",
            ),
        )
        // ── Swap credentials.
        prefs.baseUrl = promoted.baseUrl
        prefs.username = promoted.username
        prefs.password = promoted.password
        // ── Store the displaced credentials in the promoted row and reset its sync state.
        val displacedDisplayName = runCatching { java.net.URI(prevBase).host }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: promoted.name
        // The row keeps the promoted provider's id, type, flags, addedAt and position, so the list
        // size stays the same, and its sync state is reset as if never synced.
        extras[idx] = promoted.copy(
            name = displacedDisplayName,
            baseUrl = prevBase,
            username = prevUser,
            password = prevPass,
            providerKey = prevKey,
            lastSyncOk = true,
            lastSyncTs = 0L,
            lastError = "",
        )
        saveExtras(extras)
        // Runs after the extras are saved, so favorites move with the credentials: the old
        // primary's tags now name this row's id.
        rewriteFavoriteProviderTagsOnSwap(secondaryId)
        // ── Trigger a refresh against the new credentials.
        runCatching { ContentRefreshWorker.onCredentialsChanged(ctx) }
        return SwapResult.OK
    }

    // ── Swap-backup storage (max 3, JSON) ─────────────────
    private fun writeSwapBackup(b: SwapBackup) {
        // Newest first; with three stored, adding a fourth drops the oldest at the end.
        val current = listSwapBackups().toMutableList()
        current.add(0, b)
        while (current.size > SWAP_BACKUP_MAX_COUNT) current.removeAt(current.size - 1)
        val arr = JSONArray()
        for (s in current) {
            arr.put(
                JSONObject()
                    .put("baseUrl", s.baseUrl)
                    .put("username", s.username)
                    .put("password", s.password)
                    .put("displayName", s.displayName)
                    .put("createdAtMs", s.createdAtMs)
                    .put("reason", s.reason),
            )
        }
        // apply() makes the value visible to reads right away and writes it to disk in the
        // background.
        store.edit().putString(KEY_SWAP_BACKUPS, arr.toString()).apply()
    }

    fun listSwapBackups(): List<SwapBackup> {
        // Missing or blank data gives an empty list, corrupt JSON also gives empty, non-object
        // entries are skipped and missing fields read as "" or 0.
        val raw = store.getString(KEY_SWAP_BACKUPS, "")?.trim().orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                SwapBackup(
                    baseUrl = o.optString("baseUrl"),
                    username = o.optString("username"),
                    password = o.optString("password"),
                    displayName = o.optString("displayName"),
                    createdAtMs = o.optLong("createdAtMs", 0L),
                    reason = o.optString("reason"),
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Revert to a prior saved swap. If the current primary credentials differ from the
     * backup, they are persisted as a new secondary first.
     */
    fun restoreSwapBackup(b: SwapBackup): Boolean {
        // An incomplete backup is rejected; the backup stays in the stored list after a restore.
        if (b.baseUrl.isBlank() || b.username.isBlank() || b.password.isBlank()) return false
        val curBase = prefs.baseUrl
        val curUser = prefs.username
        val curPass = prefs.password

        // Persist the currently-displaced primary as a secondary so the restore is
        // reversible without re-typing creds.
        if (curBase.isNotBlank() && curUser.isNotBlank() && curPass.isNotBlank() &&
            !(curBase.equals(b.baseUrl, ignoreCase = true) && curUser == b.username && curPass == b.password)
        ) {
            val curHost = runCatching { java.net.URI(curBase).host }.getOrNull().orEmpty()
            val secondary = Provider(
                id = UUID.randomUUID().toString(),
                name = curHost.ifBlank { "Displaced" },
                type = Provider.Type.XTREAM,
                baseUrl = curBase,
                username = curUser,
                password = curPass,
                enabled = true,
                useForLive = true,
                useForVod = true,
                addedAt = System.currentTimeMillis(),
            )
            val extras = loadExtras().toMutableList()
            // Inserted at index 0 so it appears right after the primary; it has no providerKey.
            extras.add(0, secondary)
            saveExtras(extras)
        }

        prefs.baseUrl = b.baseUrl
        prefs.username = b.username
        prefs.password = b.password

        // The refresh runs even when the backup matched the current credentials.
        runCatching { ContentRefreshWorker.onCredentialsChanged(ctx) }
        return true
    }

    /** User explicitly clears the recovery list. */
    fun clearSwapBackups() {
        store.edit().remove(KEY_SWAP_BACKUPS).apply()
    }

    /**
     * Walk every favorite entry and rewrite its providerTag so promoted/demoted providers
     * follow their favorites. After swapping A↔B:
     *   • Old favorites tagged `primary-xtream` now point at [promotedPrimaryId] (the new primary).
     *   • Old favorites tagged [promotedPrimaryId] now point at `primary-xtream` (the old primary).
     *
     * Empty maps are left alone; a favorites push is scheduled either way.
     */
    private fun rewriteFavoriteProviderTagsOnSwap(promotedPrimaryId: String) {
        val p = AppPreferences.get(ctx)
        val movies = p.movieFavoriteProviderMap
        val series = p.seriesFavoriteProviderMap
        // An empty map is skipped, but the push below is scheduled in every case.
        if (movies.isNotEmpty()) {
            p.bulkReplaceMovieFavoriteProvidersSilently(
                swapProviderTags(promotedPrimaryId, movies),
            )
        }
        if (series.isNotEmpty()) {
            p.bulkReplaceSeriesFavoriteProvidersSilently(
                swapProviderTags(promotedPrimaryId, series),
            )
        }
        VodFavoritesSyncManager.schedulePush(ctx)
    }

    /**
     * Example with promoted "abc": {m1: "primary-xtream", m2: "abc", m3: "xyz"} becomes {m1:
     * "abc", m2: "primary-xtream", m3: "xyz"}; swapPrimaryDetailed never passes "primary-xtream"
     * as promoted, so the two branches cannot overlap.
     */
    private fun swapProviderTags(promoted: String, map: Map<String, String>): Map<String, String> {
        return map.mapValues { (_, tag) ->
            when (tag) {
                "primary-xtream" -> promoted
                promoted -> "primary-xtream"
                else -> tag
            }
        }
    }

    fun recordSyncResult(id: String, success: Boolean, error: String = "") {
        // Sync results are kept only for extras; the timestamp is the time of this call.
        if (id == "primary-xtream") return
        mutate(id) { p ->
            p.copy(
                lastSyncOk = success,
                lastSyncTs = System.currentTimeMillis(),
                lastError = error,
            )
        }
    }

    /**
     * Shared read-modify-write for single rows: an unknown id returns early without saving.
     */
    private fun mutate(id: String, block: (Provider) -> Provider) {
        val extras = loadExtras().toMutableList()
        val idx = extras.indexOfFirst { it.id == id }
        if (idx < 0) return
        extras[idx] = block(extras[idx])
        saveExtras(extras)
    }

    fun renameProvider(id: String, name: String) {
        val trimmed = name.trim()
        // For the primary even a blank name is stored, which makes buildPrimaryFromPrefs fall back
        // to the host; for extras a blank name keeps the old one.
        if (id == "primary-xtream") {
            prefs.primaryProviderName = trimmed
            return
        }
        mutate(id) { p -> p.copy(name = if (trimmed.isBlank()) p.name else trimmed) }
    }

    private fun buildPrimaryFromPrefs(): Provider {
        val userPrimaryName = prefs.primaryProviderName
        val host = runCatching { java.net.URI(prefs.baseUrl).host }.getOrNull().orEmpty()
        val resolvedName = userPrimaryName.ifBlank { host.ifBlank { "Primary Xtream" } }
        return Provider(
            id = "primary-xtream",
            name = resolvedName,
            type = Provider.Type.XTREAM,
            baseUrl = prefs.baseUrl,
            username = prefs.username,
            password = prefs.password,
            enabled = true,
            useForLive = true,
            useForVod = true,
            addedAt = 0L,
        )
    }

    private fun loadExtras(): List<Provider> {
        // A missing key gives an empty list, and any entry that fails to parse makes the whole
        // list read as empty.
        val raw = store.getString(KEY_EXTRAS_JSON, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { Provider.fromJson(arr.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    /**
     * Replaces the whole stored array; callers pass the complete list, never just changed rows.
     */
    private fun saveExtras(list: List<Provider>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        store.edit().putString(KEY_EXTRAS_JSON, arr.toString()).apply()
    }

    /**
     * One-shot record persisting the previous primary credentials so a swap can be undone.
     * Stored separately from [Provider] because it's intentionally NOT a real provider row
     * — the user shouldn't see it in the providers list.
     */
    data class SwapBackup(
        val baseUrl: String,
        val username: String,
        val password: String,
        val displayName: String,
        val createdAtMs: Long,
        val reason: String,
    )

    /**
     * Keys and the backup cap are private to this class.
     */
    companion object {
        private const val KEY_EXTRAS_JSON = "extras_json"
        private const val KEY_SWAP_BACKUPS = "swap_backups_v1"
        private const val SWAP_BACKUP_MAX_COUNT = 3

        @Volatile private var instance: ProviderRepository? = null

        /**
         * Double-checked locking: the second null check inside synchronized keeps two racing
         * threads from building two instances.
         */
        fun get(context: Context): ProviderRepository =
            instance ?: synchronized(this) {
                instance ?: ProviderRepository(context).also { instance = it }
            }
    }
}
