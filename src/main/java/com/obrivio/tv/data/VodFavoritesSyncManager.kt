package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.admin.AdminConfig
import com.obrivio.tv.admin.DeviceIdentity
import com.obrivio.tv.admin.R2Helper
import com.obrivio.tv.ui.remote.InternalLogBuffer
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * R2-backed sync for movie + series favorites.
 *
 * Schema v2: favorites carry their source providerId. Older v1 payloads are
 * still readable — entries with no providerId on the wire fall back to
 * "primary-xtream".
 *
 * The file is keyed by a credential hash — see [r2KeyFor]. The older
 * device-ID key ([legacyR2KeyFor]) is still mirrored on push and used as a
 * pull fallback.
 *
 * A failed push sets a sticky `pending_push` flag in the sync prefs; it is
 * drained by [retryPendingIfAny] and by [maybePullOnLaunch].
 *
 * Push timing:
 *  - [schedulePush] pushes after a 3s debounce.
 * Pull timing:
 *  - [maybePullOnLaunch] — drains a pending push first, then pulls if local is empty.
 *  - [applySyncCommand] — pulls and overwrites local.
 */
object VodFavoritesSyncManager {

    private const val TAG = "VodFavSync"
    private const val PREFS = "vod_favorites_sync_v1"
    private const val KEY_LAST_PULL_AT = "last_pull_at_ms"
    private const val KEY_SEEDED_FIRST_PUSH = "seeded_first_push_v1"
    private const val KEY_PENDING_PUSH = "pending_push"

    private const val PUSH_DEBOUNCE_MS = 3000L
    private const val SCHEMA_VERSION = 2
    private const val SCHEMA = "vod_favorites/v2"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var debounceJob: Job? = null
    private val mutex = Mutex()

    /** Called on every favorite toggle (movies or series). 3s debounce then a single push. */
    fun schedulePush(context: Context) {
        if (!AdminConfig.isEnabled()) return
        // Only the application context is kept, because the delayed job can outlive the caller.
        val app = context.applicationContext
        // Cancelling the previous job collapses toggles made within 3s of each other into one
        // push. The push reads prefs when it runs, so it sends the latest state.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(PUSH_DEBOUNCE_MS)
            pushNow(app)
        }
    }

    /**
     * The mutex serialises every push and pull, so a pull never reads prefs halfway through a push
     * and two pushes never interleave. The mutex is not reentrant, so nothing inside this block
     * may call pullAndApply or pushNow.
     */
    suspend fun pushNow(context: Context, fromQueue: Boolean = false) = mutex.withLock {
        val app = context.applicationContext
        val key = r2KeyFor(app)
        if (key == null) {
            log("skip push — no credentials yet")
            return@withLock
        }

        val prefs = AppPreferences.get(app)
        val movieIds = prefs.movieFavoriteIds
        val seriesIds = prefs.seriesFavoriteIds
        val movieProviders = prefs.movieFavoriteProviderMap
        val seriesProviders = prefs.seriesFavoriteProviderMap

        val moviesArr = JSONArray().apply {
            for (id in movieIds) put(JSONObject().apply {
                put("id", id); put("providerId", movieProviders[id] ?: "primary-xtream"); put("name", "")
            })
        }
        val seriesArr = JSONArray().apply {
            for (id in seriesIds) put(JSONObject().apply {
                put("id", id); put("providerId", seriesProviders[id] ?: "primary-xtream"); put("name", "")
            })
        }

        val doc = JSONObject().apply {
            put("schema", SCHEMA)
            put("version", SCHEMA_VERSION)
            put("updatedAt", System.currentTimeMillis())
            put("movieCount", movieIds.size)
            put("seriesCount", seriesIds.size)
            put("movies", moviesArr)
            put("series", seriesArr)
        }

        // An exception from putObject counts as a failure, so it queues the sticky retry flag
        // instead of propagating.
        val primaryOk = runCatching { R2Helper.putObject(key, doc.toString()) }.getOrDefault(false)
        if (primaryOk) {
            log("push OK ($key, ${movieIds.size} movies / ${seriesIds.size} series)")
            clearPendingPush(app)
        } else {
            log("push FAILED ($key) — queued for retry")
            queuePendingPush(app)
        }

        // Mirror to the legacy device-keyed path.
        // Best-effort — failure here doesn't fail the push.
        val legacyKey = legacyR2KeyFor(app)
        // Legacy mirror failures never set the pending flag. Only the credential-keyed write
        // decides retry state.
        if (legacyKey != null && legacyKey != key) {
            val legacyOk = runCatching { R2Helper.putObject(legacyKey, doc.toString()) }
                .getOrDefault(false)
            if (legacyOk) log("legacy mirror OK ($legacyKey)")
            else log("legacy mirror FAILED ($legacyKey) — non-fatal")
        }
    }

    /** Fetches R2 + union-unifies into local. Returns true if local was modified. */
    suspend fun pullAndApply(context: Context, overwrite: Boolean = false): Boolean = mutex.withLock {
        val app = context.applicationContext
        val key = r2KeyFor(app)
        if (key == null) {
            log("skip pull — no credentials yet")
            return@withLock false
        }
        // An exception or a blank body both count as "no data" and trigger the legacy-key
        // fallback.
        var raw = runCatching { R2Helper.getObject(key) }.getOrNull()
        var pulledFromKey = key
        if (raw.isNullOrBlank()) {
            val legacyKey = legacyR2KeyFor(app)
            if (legacyKey != null && legacyKey != key) {
                val legacyRaw = runCatching { R2Helper.getObject(legacyKey) }.getOrNull()
                if (!legacyRaw.isNullOrBlank()) {
                    log("pull — falling back to legacy key $legacyKey")
                    raw = legacyRaw
                    pulledFromKey = legacyKey
                }
            }
        }
        if (raw.isNullOrBlank()) {
            log("pull — no R2 data at $key (legacy also empty)")
            return@withLock false
        }

        val doc = runCatching { JSONObject(raw) }.getOrNull()
        if (doc == null) {
            log("pull — malformed JSON at $pulledFromKey")
            return@withLock false
        }

        // Documents with no version are read as v1. Newer versions are rejected before any local
        // state is touched.
        val version = doc.optInt("version", 1)
        if (version > SCHEMA_VERSION) {
            log("pull — doc v$version newer than client $SCHEMA_VERSION; skipping")
            return@withLock false
        }

        val movieEntries = readEntriesArray(doc, "movies")
        val seriesEntries = readEntriesArray(doc, "series")
        val pulledMovieIds = movieEntries.map { it.first }
        val pulledSeriesIds = seriesEntries.map { it.first }

        val prefs = AppPreferences.get(app)
        val localMovieIds = prefs.movieFavoriteIds
        val localSeriesIds = prefs.seriesFavoriteIds
        val localMovieProviders = prefs.movieFavoriteProviderMap
        val localSeriesProviders = prefs.seriesFavoriteProviderMap

        // overwrite replaces local with the remote copy; otherwise the two are unioned.
        // The sync command path uses overwrite=true, the launch path overwrite=false.
        val newMovieIds = if (overwrite) pulledMovieIds
                          else (localMovieIds + pulledMovieIds).distinct()
        val newSeriesIds = if (overwrite) pulledSeriesIds
                           else (localSeriesIds + pulledSeriesIds).distinct()
        // Map.plus lets right-hand entries win, so a local providerId overrides the remote one for
        // the same id.
        val newMovieProviders = if (overwrite) movieEntries.toMap()
                                else movieEntries.toMap() + localMovieProviders // local wins on conflicts
        val newSeriesProviders = if (overwrite) seriesEntries.toMap()
                                 else seriesEntries.toMap() + localSeriesProviders

        // Lists are compared in order, so an overwrite that only reorders ids still counts as a
        // change.
        val changed = newMovieIds != localMovieIds
            || newSeriesIds != localSeriesIds
            || newMovieProviders != localMovieProviders
            || newSeriesProviders != localSeriesProviders
        if (!changed) {
            log("pull — no change (already in sync)")
            return@withLock false
        }

        prefs.bulkReplaceMovieFavoriteIdsSilently(newMovieIds)
        prefs.bulkReplaceSeriesFavoriteIdsSilently(newSeriesIds)
        prefs.bulkReplaceMovieFavoriteProvidersSilently(newMovieProviders)
        prefs.bulkReplaceSeriesFavoriteProvidersSilently(newSeriesProviders)
        log("pull applied — movies ${localMovieIds.size}→${newMovieIds.size}, " +
            "series ${localSeriesIds.size}→${newSeriesIds.size} (overwrite=$overwrite)")

        // The last-pull timestamp is written only when a change was applied, not on no-op pulls.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_PULL_AT, System.currentTimeMillis())
            .apply()
        true
    }

    /** Launch sync: migrate key, drain a pending push, then pull if local is empty or seed a first push. */
    fun maybePullOnLaunch(context: Context) {
        val app = context.applicationContext
        val prefs = AppPreferences.get(app)
        val movieIds = prefs.movieFavoriteIds
        val seriesIds = prefs.seriesFavoriteIds
        // This is a snapshot taken before the coroutine starts. Later toggles do not affect which
        // branch runs.
        val localHasData = movieIds.isNotEmpty() || seriesIds.isNotEmpty()

        scope.launch {
            // Copy a file from the old device-ID-keyed path to the credential-keyed path.
            migrateR2KeyIfNeeded(app)

            // Drain any push that failed in a previous session before pulling.
            if (hasPendingPush(app)) {
                pushNow(app, fromQueue = true)
            }

            if (!localHasData) {
                // No local favorites: pull instead of pushing.
                pullAndApply(app, overwrite = false)
            } else if (!hasSeededFirstPush(app)) {
                // One-shot seed push of the existing local favorites.
                pushNow(app, fromQueue = false)
                // The flag is set even if the seed push failed. In that case the pending flag
                // carries the retry instead.
                markSeededFirstPush(app)
                log("seed push fired (movies=${movieIds.size} series=${seriesIds.size})")
            }
        }
    }

    /** Pulls and overwrites local favorites with the remote copy. */
    fun applySyncCommand(context: Context) {
        // With overwrite, a remote doc whose arrays are empty clears local favorites. A missing or
        // blank remote file leaves local untouched.
        scope.launch { pullAndApply(context.applicationContext, overwrite = true) }
    }

    /**
     * Retries a previously failed push if one is queued. Acquires the mutex via pushNow.
     */
    fun retryPendingIfAny(context: Context) {
        val app = context.applicationContext
        if (!hasPendingPush(app)) return
        scope.launch { pushNow(app, fromQueue = true) }
    }

    // === Helpers ===

    /** Reads the array at [key], handling both v1 plain-string and v2 object forms. */
    private fun readEntriesArray(doc: JSONObject, key: String): List<Pair<String, String>> {
        val arr = doc.optJSONArray(key) ?: return emptyList()
        val out = ArrayList<Pair<String, String>>(arr.length())
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            // Try object form first.
            val obj = arr.optJSONObject(i)
            // Entries may be v2 objects with an "id" or v1 plain strings. Blank ids are dropped.
            val id = obj?.optString("id")?.takeIf { it.isNotBlank() }
                ?: arr.optString(i, "").takeIf { it.isNotBlank() }
                ?: continue
            // For duplicate ids the first occurrence wins, including its providerId.
            if (!seen.add(id)) continue
            // v1 string entries carry no provider and get "primary-xtream".
            val provider = obj?.optString("providerId")?.takeIf { it.isNotBlank() } ?: "primary-xtream"
            out.add(id to provider)
        }
        return out
    }

    /**
     * Key built from a hash of the account credentials and the profile name.
     * Null while no credentials are set.
     */
    private fun r2KeyFor(ctx: Context): String? {
        val prefs = AppPreferences.get(ctx)
        if (prefs.username.isBlank() || prefs.baseUrl.isBlank()) return null
        val credHash = credentialsHash(prefs.username, prefs.baseUrl)
        val rawProfile = prefs.profileName.ifBlank { "_default" }
        // Any character outside [A-Za-z0-9_-] becomes "_". For example, "Kids Room" becomes
        // "Kids_Room".
        val safeProfile = rawProfile.replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { "_default" }
        return "users/$credHash/$safeProfile/vod_favorites.json"
    }

    /** Older key form built from the device ID. */
    private fun legacyR2KeyFor(ctx: Context): String? {
        // This is a non-local return: a blank device ID makes the whole function return null.
        val deviceId = DeviceIdentity.getDeviceId(ctx).ifBlank { return null }
        val rawProfile = AppPreferences.get(ctx).profileName.ifBlank { "_default" }
        val safeProfile = rawProfile.replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { "_default" }
        return "users/$deviceId/$safeProfile/vod_favorites.json"
    }

    /** One-shot copy of favorites from legacy device-keyed path to stable credential-hash path. */
    private suspend fun migrateR2KeyIfNeeded(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The flag is set on every terminal path except a failed copy, so only that case retries
        // on the next launch.
        if (sp.getBoolean(KEY_R2_KEY_MIGRATED_V2, false)) return
        val stableKey = r2KeyFor(ctx) ?: return
        val legacyKey = legacyR2KeyFor(ctx) ?: run {
            sp.edit().putBoolean(KEY_R2_KEY_MIGRATED_V2, true).apply()
            return
        }
        if (legacyKey == stableKey) {
            sp.edit().putBoolean(KEY_R2_KEY_MIGRATED_V2, true).apply()
            return
        }
        val stableExists = runCatching { R2Helper.getObject(stableKey) }.getOrNull()
        // An existing credential-keyed file is never overwritten by legacy data.
        if (!stableExists.isNullOrBlank()) {
            log("migrate skipped — device-keyed file already at $stableKey")
            sp.edit().putBoolean(KEY_R2_KEY_MIGRATED_V2, true).apply()
            return
        }
        val legacy = runCatching { R2Helper.getObject(legacyKey) }.getOrNull()
        if (legacy.isNullOrBlank()) {
            log("migrate — no legacy file at $legacyKey, nothing to copy")
            sp.edit().putBoolean(KEY_R2_KEY_MIGRATED_V2, true).apply()
            return
        }
        val ok = runCatching { R2Helper.putObject(stableKey, legacy) }.getOrDefault(false)
        if (ok) {
            log("migrate OK — copied $legacyKey → $stableKey")
            sp.edit().putBoolean(KEY_R2_KEY_MIGRATED_V2, true).apply()
        } else {
            log("migrate FAILED — will retry next launch")
        }
    }

    private const val KEY_R2_KEY_MIGRATED_V2 = "r2_key_migrated_v2"

    private fun credentialsHash(user: String, baseUrl: String): String {
        val raw = "$user:$baseUrl"
        val md5 = MessageDigest.getInstance("MD5")
        val hash = md5.digest(raw.toByteArray())
        // MD5 gives 16 bytes, which is 32 hex chars. Only the first 8 are kept, so the key segment
        // is always 8 lowercase hex characters.
        return hash.joinToString("") { "%02x".format(it) }.take(8)
    }

    private fun hasPendingPush(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PENDING_PUSH, false)

    private fun hasSeededFirstPush(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SEEDED_FIRST_PUSH, false)

    private fun markSeededFirstPush(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_SEEDED_FIRST_PUSH, true).apply()
    }

    private fun queuePendingPush(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PENDING_PUSH, true).apply()
    }

    private fun clearPendingPush(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PENDING_PUSH, false).apply()
    }

    private fun log(msg: String) {
        Log.i(TAG, msg)
        InternalLogBuffer.log("VOD_FAVORITES_SYNC", msg)
    }
}
