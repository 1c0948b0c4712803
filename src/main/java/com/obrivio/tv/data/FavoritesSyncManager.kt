package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.admin.AdminConfig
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
 * Cloud sync for channel favorites.
 *
 * Storage layout in R2:
 *   users/<credentials_hash>/<profile>/favorites.json
 *
 * Schema (versioned for forward-compat):
 *   {
 *     "schema": "favorites/v1",
 *     "version": 1,
 *     "updatedAt": <millis>,
 *     "count": 12,
 *     "normalizedNames": [...],   // durable across feed regenerations
 *     "rawIds": [...]              // legacy / same-provider fast path
 *   }
 *
 * Cross-device merge strategy:
 *   - On launch, if local favorites are EMPTY and R2 has data, silently
 *     apply R2 (a new device just inherits the list).
 *   - Non-overwriting pulls union local and remote (additions win,
 *     deletions don't propagate, so a favorite is never lost).
 *   - A manual sync command always overwrites local.
 *
 * Debounced push: every favorites change triggers schedulePush() — three
 * seconds after the last change, the list is serialized and pushed. This
 * collapses bursty toggles into a single R2 PUT.
 *
 * Failed pushes are queued (favorites_sync_v1/pending_push = true). The
 * next successful pushNow clears the flag. This means a transient R2
 * outage just defers the upload — no user action needed.
 */
object FavoritesSyncManager {

    private const val TAG = "FavSync"
    private const val SCHEMA = "favorites/v1"
    private const val SCHEMA_VERSION = 1
    private const val PUSH_DEBOUNCE_MS = 3_000L
    private const val PREFS = "favorites_sync_v1"
    private const val KEY_PENDING_PUSH = "pending_push"
    private const val KEY_LAST_PULL_AT = "last_pull_at_ms"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    @Volatile private var debounceJob: Job? = null

    /**
     * Schedule a debounced push of the current local favorites. Cancels
     * any pending push that hasn't fired yet — the next pushNow uses the
     * freshest snapshot at fire time. No-op if sync isn't configured.
     */
    fun schedulePush(context: Context) {
        if (!AdminConfig.isEnabled()) return
        // The application context is captured because the coroutine outlives the caller for at
        // least 3 s.
        val ctx = context.applicationContext
        // Cancelling the previous timer restarts the 3 s window. Toggles at 0 s, 1 s and 2 s
        // produce one push at about 5 s.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(PUSH_DEBOUNCE_MS)
            pushNow(ctx, fromQueue = false)
        }
    }

    /**
     * Serialize the current local favorites and PUT to R2. Failures queue
     * pending_push so the next attempt retries. The R2 key is derived from
     * the active account (hash of username + base URL) and profile so
     * different users on the same device keep separate lists.
     */
    suspend fun pushNow(context: Context, fromQueue: Boolean = false) {
        val ctx = context.applicationContext
        // The Mutex is not reentrant. pushNow and pullAndApply must never call each other while
        // holding it, or they deadlock.
        mutex.withLock {
            val r2Key = r2KeyFor(ctx) ?: run {
                log("skip push — no credentials yet")
                return
            }
            val rawIds = AppPreferences.get(ctx).channelFavoriteIds
            // Build normalized-name list for cross-feed-regeneration durability
            val normalized = rawIds.map { normalizeFavoriteId(ctx, it) }.distinct()
            val payload = JSONObject().apply {
                put("schema", SCHEMA)
                put("version", SCHEMA_VERSION)
                put("updatedAt", System.currentTimeMillis())
                put("count", normalized.size)
                put("normalizedNames", JSONArray(normalized))
                put("rawIds", JSONArray(rawIds))
            }.toString()
            // A thrown exception is treated as a failed PUT, so it also sets the pending flag
            // instead of escaping the coroutine.
            val ok = runCatching { R2Helper.putObject(r2Key, payload) }.getOrDefault(false)
            if (ok) {
                log("push OK (${r2Key}, ${normalized.size} items)")
                clearPendingPush(ctx)
            } else {
                log("push FAILED ($r2Key) — queued for retry")
                queuePendingPush(ctx)
            }
        }
    }

    /**
     * Fetch the R2 favorites.json and apply it to local — replacing local
     * when [overwrite] is set, otherwise unioning with it. Returns true when
     * local favorites changed.
     */
    suspend fun pullAndApply(context: Context, overwrite: Boolean = false): Boolean = mutex.withLock {
        val ctx = context.applicationContext
        val r2Key = r2KeyFor(ctx) ?: run {
            log("skip pull — no credentials yet")
            return false
        }
        val raw = runCatching { R2Helper.getObject(r2Key) }.getOrNull()
        if (raw.isNullOrBlank()) {
            log("pull — no R2 data at $r2Key")
            return false
        }
        val parsed = runCatching { JSONObject(raw) }.getOrNull() ?: run {
            log("pull — malformed JSON at $r2Key")
            return false
        }
        // A document without "version" counts as version 1 and is accepted. Only a higher version
        // is skipped, leaving local untouched.
        if (parsed.optInt("version", 1) > SCHEMA_VERSION) {
            log("pull — doc version ${parsed.optInt("version", 1)} newer than client $SCHEMA_VERSION; skipping")
            return false
        }
        val rawIds = parsed.optJSONArray("rawIds")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }
        } ?: emptyList()
        val normalizedNames = parsed.optJSONArray("normalizedNames")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }
        } ?: emptyList()
        // Resolve the right set of IDs to apply locally:
        //   overwrite=true → the remote IDs resolved against the current feed
        //   overwrite=false (default) → union local ∪ remote
        val prefs = AppPreferences.get(ctx)
        val localIds = prefs.channelFavoriteIds
        val mergedIds = if (overwrite) {
            // Normalized names resolve cross-feed restores; still-valid raw IDs are added after them.
            resolveNormalizedToCurrentIds(ctx, normalizedNames, rawIds)
        } else {
            (localIds + resolveNormalizedToCurrentIds(ctx, normalizedNames, rawIds)).distinct()
        }
        // List comparison is order-sensitive, so a reordered but otherwise equal list also counts
        // as a change and gets rewritten.
        val changed = mergedIds != localIds
        if (changed) {
            prefs.replaceChannelFavoriteIdsSilently(mergedIds)
            log("pull applied — local: ${localIds.size} → ${mergedIds.size} (overwrite=$overwrite)")
            // This timestamp is written only when local favorites actually changed, not on every
            // successful pull.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LAST_PULL_AT, System.currentTimeMillis())
                .apply()
        } else {
            log("pull — no change (already in sync, ${localIds.size} items)")
        }
        changed
    }

    /**
     * Auto-sync on launch, only when local favorites are empty (new install /
     * cleared). Order matters:
     *   1. If a previous push failed, retry it first (so other devices see
     *      latest state before we apply theirs).
     *   2. Pull R2 and merge it into local, so cloud favorites are restored
     *      automatically.
     */
    fun maybePullOnLaunch(context: Context) {
        val ctx = context.applicationContext
        // Launch sync runs only on an empty list. A device that already has favorites waits for a
        // manual sync or its own pushes.
        if (AppPreferences.get(ctx).channelFavoriteIds.isNotEmpty()) return
        scope.launch {
            // 1. Flush any prior pending push
            if (hasPendingPush(ctx)) {
                pushNow(ctx, fromQueue = true)
            }
            // 2. Restore from R2 (silent, no UI handshake)
            pullAndApply(ctx, overwrite = false)
        }
    }

    /**
     * Handles a manual sync command. Always pulls + overwrites local.
     */
    fun applySyncCommand(context: Context) {
        scope.launch {
            pullAndApply(context.applicationContext, overwrite = true)
        }
    }

    /** Kick a pending push. No-op when no push is queued. */
    fun retryPendingIfAny(context: Context) {
        val ctx = context.applicationContext
        // The flag is read outside the lock, so a push may still be launched just after another
        // push has cleared it.
        if (!hasPendingPush(ctx)) return
        scope.launch { pushNow(ctx, fromQueue = true) }
    }

    // ── Private helpers ───────────────────────────────────────────────────

    /** R2 key path derived from the active account and profile. Sanitizes
     *  the profile name so weird characters can't break the path. */
    private fun r2KeyFor(ctx: Context): String? {
        val p = AppPreferences.get(ctx)
        // With no username or base URL there is no per-account key, so push and pull both skip
        // instead of writing to a shared path.
        if (p.username.isBlank() || p.baseUrl.isBlank()) return null
        val userHash = credentialsHash(p.username, p.baseUrl)
        val safeProfile = p.profileName.ifBlank { "_default" }
            .replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { "_default" }
        return "users/${userHash}/${safeProfile}/favorites.json"
    }

    /** Stable hash of (username + base URL) for the R2 path. */
    private fun credentialsHash(user: String, base: String): String {
        val raw = "$user:$base"
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(raw.toByteArray(Charsets.UTF_8))
        // MD5 yields 16 bytes, or 32 hex characters. Only the first 8 characters (4 bytes) go into
        // the path, so changing this length moves every user's favorites to a new key.
        return bytes.joinToString("") { "%02x".format(it) }.take(8)
    }

    /** Normalize a raw favorite ID to the stable cross-feed key. Uses the
     *  cached guide if available; otherwise returns the raw ID so we don't
     *  drop favorites when the cache hasn't been primed yet. */
    private fun normalizeFavoriteId(ctx: Context, rawId: String): String {
        // 604_800_000 ms is 7 days. Any failure or missing guide keeps the raw ID, so a favorite
        // is never dropped here.
        val guide = runCatching { GuideCacheStore(ctx).getIfFresh(604_800_000L) }.getOrNull() ?: return rawId
        val ch = guide.channels.firstOrNull { it.id == rawId } ?: return rawId
        return MergedLiveLoader.normalizeChannelName(ch.name)
    }

    /** Convert a list of normalized channel names back to current channel
     *  IDs by matching against the local cached guide. Names that don't map
     *  to a current channel are dropped silently (the channel no longer
     *  exists in the live feed). */
    private fun resolveNormalizedToCurrentIds(
        ctx: Context,
        normalizedNames: List<String>,
        fallbackRawIds: List<String>,
    ): List<String> {
        // The same 7-day window as normalizeFavoriteId, so names pushed from this guide resolve
        // against it.
        val guide = runCatching { GuideCacheStore(ctx).getIfFresh(604_800_000L) }.getOrNull()
        if (guide == null || guide.channels.isEmpty()) {
            // No guide cache to resolve against — fall back to raw IDs.
            // Same-feed restore just works; cross-feed restore is degraded
            // but still doesn't crash.
            return fallbackRawIds.distinct()
        }
        val nameToId = HashMap<String, String>(guide.channels.size)
        for (ch in guide.channels) {
            val key = MergedLiveLoader.normalizeChannelName(ch.name)
            // If multiple channels share a normalized name (HD vs SD etc.),
            // first one wins — favorite intent is "one entry per name"
            nameToId.putIfAbsent(key, ch.id)
        }
        val resolved = normalizedNames.mapNotNull { nameToId[it] }
            .distinct()
        // Also include any rawIds that still match (covers same-feed
        // restore where names collapsed but IDs are stable)
        val sameFeedPlus = fallbackRawIds.filter { rawId ->
            guide.channels.any { it.id == rawId }
        }
        // Name matches come first and raw-ID matches after, and duplicates between them are
        // removed.
        return (resolved + sameFeedPlus).distinct()
    }

    private fun hasPendingPush(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PENDING_PUSH, false)

    private fun queuePendingPush(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PENDING_PUSH, true).apply()
    }

    private fun clearPendingPush(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PENDING_PUSH, false).apply()
    }

    private fun log(msg: String) {
        Log.i(TAG, msg)
        InternalLogBuffer.log("FAVORITES_SYNC", msg)
    }
}
