package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.admin.AdminConfig
import com.obrivio.tv.admin.DeviceIdentity
import com.obrivio.tv.admin.R2Helper
import com.obrivio.tv.ui.remote.InternalLogBuffer
import com.obrivio.tv.watchparty.WatchPartyConfig
import com.obrivio.tv.watchparty.transport.FirebaseRtdbTransport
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
 * Syncs the local VodProgressStore with a remote copy.
 *
 * PUSH (debounced): the full local snapshot goes to Firebase RTDB at
 * `vod_progress_hh/{HHID}/{DEVICE}` when RTDB is configured and a household
 * id is known, otherwise to the R2 blob `users/{DEVICE}/vod_progress.json`.
 * A failed push is queued for retry.
 *
 * PULL: merges every device doc under the household node, pruning stale
 * sibling docs. If nothing was merged from there, falls back to the legacy
 * flat RTDB node `vod_progress/{DEVICE}` and then the R2 blob.
 *
 * Remote errors are swallowed; the local store stays the runtime source.
 */
object VodProgressSyncManager {

    private const val TAG = "VodProgressSync"
    private const val PREFS = "vod_progress_sync_v1"
    private const val KEY_PENDING_PUSH = "pending_push"
    private const val KEY_SEEDED_FIRST_PUSH = "seeded_first_push_v2"
    /** SharedPreferences key for the time (epoch ms) of the last pull that changed local data. */
    private const val KEY_LAST_PULL_AT = "last_pull_at_ms"

    private const val SCHEMA = "vod_progress/v1"
    private const val SCHEMA_VERSION = 1

    private const val PUSH_DEBOUNCE_MS = 5_000L

    /**
     * SupervisorJob keeps one failed launch from cancelling the other sync jobs on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    @Volatile private var debounceJob: Job? = null

    /**
     * This is re-read on every access, so a DB_URL set later takes effect.
     */
    private val fbEnabled: Boolean get() = WatchPartyConfig.DB_URL.isNotBlank()
    /**
     * The transport is built on first use with the DB_URL of that moment.
     */
    internal val fb by lazy { FirebaseRtdbTransport(WatchPartyConfig.DB_URL) }

    /**
     * Per-(household, device) RTDB node — the PUSH target.
     *
     * Layout:
     *   /vod_progress_hh/{HHID}/{DEVICE_ID}/
     *
     * Resolves to `null` when the household id or the device id is blank.
     */
    private fun rtdbPathFor(ctx: Context): String? {
        // A blank household id is treated the same as none.
        val hhid = HouseholdIdentity.syncHouseholdId(ctx)?.takeIf { it.isNotBlank() } ?: return null
        val device = DeviceIdentity.getDeviceId(ctx)?.takeIf { it.isNotBlank() } ?: return null
        return "vod_progress_hh/$hhid/$device"
    }

    /**
     * Household parent node — all devices in the same household live as
     * siblings under it. The PULL reads it to merge every device's doc.
     *
     * Resolves to `null` when the household id is blank.
     */
    private fun householdNodePath(ctx: Context): String? {
        val hhid = HouseholdIdentity.syncHouseholdId(ctx)?.takeIf { it.isNotBlank() } ?: return null
        return "vod_progress_hh/$hhid"
    }

    /**
     * Legacy flat per-device node `/vod_progress/{DEVICE}/`, still read by
     * the PULL as a fallback.
     */
    private fun rtdbLegacyDevicePath(ctx: Context): String? {
        val device = DeviceIdentity.getDeviceId(ctx)?.takeIf { it.isNotBlank() } ?: return null
        return "vod_progress/$device"
    }

    /** Extract a flat JSONArray of entries from either the flat shape
     *  (`items: [...]`) or the RTDB nested shape
     *  (`items: {"0": {...}, "1": {...}}`). Returns null when empty. */
    private fun extractItems(doc: JSONObject): JSONArray? {
        doc.optJSONArray("items")?.let { return it }
        val obj = doc.optJSONObject("items") ?: return null
        val out = JSONArray()
        var i = 0
        // This walks keys "0", "1", … in order and stops at the first missing index, so entries
        // after a gap are dropped.
        while (obj.opt(i.toString()) != null) {
            out.put(obj.opt(i.toString())!!); i++
        }
        return if (out.length() > 0) out else null
    }

    // ─────────────────────────────────────────────────────────────────
    //  PUSH
    // ─────────────────────────────────────────────────────────────────

    /** Schedule a debounced push so a burst of saves coalesces into a
     *  single PUT. Does nothing unless AdminConfig is enabled. */
    fun schedulePush(context: Context) {
        // Only this debounced path checks AdminConfig; pushNow, the launch seed and retries do
        // not.
        if (!AdminConfig.isEnabled()) return
        // The application context lets the delayed coroutine outlive the caller without holding
        // it.
        val app = context.applicationContext
        // Each call restarts the 5 s window, so pushes happen 5 s after the last save of a burst.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(PUSH_DEBOUNCE_MS)
            pushNow(app)
        }
    }

    /** Push the full VodProgressStore snapshot to a single destination:
     *  RTDB when available, otherwise the R2 blob. On failure the push
     *  is queued for retry. */
    suspend fun pushNow(context: Context, fromQueue: Boolean = false) {
        // This shares one mutex with pullAndMerge, so a snapshot is never taken while a pull is
        // merging into the store.
        mutex.withLock {
            val app = context.applicationContext
            // Both destinations key on the device id, so with no device id nothing is pushed and
            // nothing is queued.
            val r2Key = r2KeyFor(app) ?: run {
                log("skip push — no device id yet")
                return@withLock
            }
            val store = VodProgressStore(app)
            // Since 0 with a 5000-row limit, this is the whole store up to 5000 rows. itemCount
            // reflects the rows actually sent.
            val rows = store.listUpdatedSince(0L, null, 5000)
            val items = store.toSyncJson(rows)
            val payload = JSONObject().apply {
                put("schema", SCHEMA)
                put("version", SCHEMA_VERSION)
                put("updatedAt", System.currentTimeMillis())
                put("itemCount", rows.size)
                put("items", items)
            }

            // RTDB @ /vod_progress_hh/{HHID}/{DEVICE_ID}/ when DB_URL is set
            // and the path resolves; otherwise the R2 blob.
            val rtdbPath = rtdbPathFor(app)
            // If no household id is known, the push goes to R2 even when RTDB is configured.
            val useRtdb = fbEnabled && rtdbPath != null

            val ok: Boolean = if (useRtdb) {
                // A thrown exception is treated like a false result, so the push gets queued.
                runCatching { fb.put(rtdbPath, payload) }.getOrElse { false }
            } else {
                runCatching { R2Helper.putObject(r2Key, payload.toString()) }.getOrElse { false }
            }

            if (ok) {
                val target = if (useRtdb) "rtdb:$rtdbPath" else "r2:$r2Key"
                log("push OK ($target, ${rows.size} entries)")
                clearPendingPush(app)
            } else {
                log("push FAILED — queued for retry")
                // The queue is a single flag, not the failed payload. A retry re-reads and pushes
                // the store as it is then.
                queuePendingPush(app)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────
    //  PULL + MERGE
    // ─────────────────────────────────────────────────────────────────

    /**
     * Pulls remote progress and merges it into the local store.
     *
     *  (1) Household node `/vod_progress_hh/{HHID}/` — a map of
     *      `{deviceId → entryDoc}`. Each doc is merged via
     *      `VodProgressStore.mergeIncoming(...)`. Docs of other devices
     *      whose `updatedAt` is older than STALE_DEVICE_MS are not merged
     *      but deleted from the node.
     *
     *  (2) If no household doc was merged: the legacy flat node
     *      `/vod_progress/{DEV}/`, else the R2 blob.
     *
     * Returns true iff at least one merge changed the local store.
     */
    suspend fun pullAndMerge(context: Context): Boolean {
        return mutex.withLock {
            val app = context.applicationContext
            val store = VodProgressStore(app)
            val nodePath = householdNodePath(app)
            val myDevice = DeviceIdentity.getDeviceId(app)
            val staleHhDeviceIds = mutableListOf<String>()
            var anyMergeChanged = false
            var mergedDocs = 0

            // ── PATH 1: household-nested read ───────────────────────────
            if (fbEnabled && nodePath != null) {
                val householdDoc = runCatching { fb.get(nodePath) }.getOrNull()
                if (householdDoc != null) {
                    val now = System.currentTimeMillis()
                    val childKeys = householdDoc.keys()
                    while (childKeys.hasNext()) {
                        val devId = childKeys.next()
                        // Children that are not JSON objects are skipped. They are neither merged,
                        // counted nor pruned.
                        val entryDoc = householdDoc.optJSONObject(devId) ?: continue
                        val updatedAt = entryDoc.optLong("updatedAt", 0L)
                        // Only docs whose updatedAt is in 1..(now - 60 days - 1) count as stale.
                        // With STALE_DEVICE_MS = 5,184,000,000, a doc stamped exactly now -
                        // 5,184,000,000 is still merged. A missing or zero updatedAt is never
                        // stale.
                        val isStale = updatedAt in 1L..(now - STALE_DEVICE_MS - 1L)
                        // This device's own doc is merged and never pruned, however old it is.
                        if (isStale && devId != myDevice) {
                            staleHhDeviceIds.add(devId)
                            continue
                        }
                        if (mergeDoc(store, entryDoc)) anyMergeChanged = true
                        // This counts every object child that was merged, even when nothing
                        // changed or it had no items. Any such doc suppresses the legacy fallback
                        // below.
                        mergedDocs++
                    }
                    if (mergedDocs > 0) {
                        log("pull: merged $mergedDocs household device docs (changed=$anyMergeChanged)")
                    }
                }
            }
            // Best-effort prune of stale sibling device docs.
            if (staleHhDeviceIds.isNotEmpty() && nodePath != null) {
                for (s in staleHhDeviceIds) {
                    // Delete failures are ignored; the doc is simply found stale again on the next
                    // pull.
                    runCatching { fb.delete("$nodePath/$s") }
                }
                log("pull: pruned ${staleHhDeviceIds.size} stale device doc(s) from household node")
            }

            // ── PATH 2: legacy fallback (flat /vod_progress/, then R2 blob) ──
            if (mergedDocs == 0) {
                val legacyRtdb: JSONObject? = if (fbEnabled) {
                    val lp = rtdbLegacyDevicePath(app)
                    runCatching { if (lp != null) fb.get(lp) else null }.getOrNull()
                } else null
                // Legacy RTDB wins whenever its read returns a doc, even one without items. R2 is
                // only read when that doc is null or the read failed.
                val fallback: JSONObject? = legacyRtdb ?: r2KeyFor(app)?.let { key ->
                    val raw = runCatching { R2Helper.getObject(key) }.getOrNull()
                    if (raw.isNullOrBlank()) null else runCatching { JSONObject(raw) }.getOrNull()
                }
                if (mergeDoc(store, fallback)) {
                    log("pull: merged legacy doc (migration)")
                    anyMergeChanged = true
                }
            }

            // Stamp the last-pull time only when the local store changed.
            if (anyMergeChanged) {
                context.applicationContext
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putLong(KEY_LAST_PULL_AT, System.currentTimeMillis()).apply()
            }
            anyMergeChanged
        }
    }

    /**
     * Merges a single progress doc into the store. Skips docs whose
     * version is newer than SCHEMA_VERSION (forward-compat guard).
     */
    private fun mergeDoc(store: VodProgressStore, doc: JSONObject?): Boolean {
        if (doc == null) return false
        // A doc without a version is treated as the current schema.
        val remoteVersion = doc.optInt("version", SCHEMA_VERSION)
        if (remoteVersion > SCHEMA_VERSION) {
            return false
        }
        val items = extractItems(doc) ?: return false
        // A flat items array can be empty; that counts as no change.
        if (items.length() == 0) return false
        return store.mergeIncoming(items)
    }

    /**
     * Fire-and-forget at app launch — pulls + merges in background.
     * The first launch also fires a one-time seed push.
     */
    fun maybePullOnLaunch(context: Context) {
        val app = context.applicationContext
        scope.launch {
            // Flush a queued retry from a previous session before pulling.
            if (hasPendingPush(app)) pushNow(app, fromQueue = true)
            pullAndMerge(app)
            if (!hasSeededFirstPush(app)) {
                // One-time seed push of the local store.
                pushNow(app, fromQueue = false)
                // This is marked even if the seed push failed; that failure is left to the
                // pending-push flag.
                markSeededFirstPush(app)
                log("seed push fired")
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────
    //  Household helpers
    // ─────────────────────────────────────────────────────────────────

    /** Age (60 days) after which another device's doc in the household
     *  node counts as stale and is pruned during a pull. */
    private const val STALE_DEVICE_MS = 60L * 24L * 60L * 60L * 1000L

    /**
     * Deletes this device's own doc at `/vod_progress_hh/{HHID}/{DEVICE_ID}`.
     * Never touches any sibling device's doc.
     */
    fun forgetDeviceInHousehold(context: Context) {
        val app = context.applicationContext
        val path = rtdbPathFor(app) ?: return
        if (!fbEnabled) return
        scope.launch {
            // isSuccess only means no exception was thrown; the result of delete is not checked.
            val ok = runCatching { fb.delete(path) }.isSuccess
            if (ok) log("left household — removed own device doc at $path")
        }
    }

    /**
     * Reports the number of device docs in this device's household node
     * and the last-pull timestamp. The count is 0 when RTDB is unavailable
     * or the read fails.
     */
    fun householdStatus(context: Context, cb: (Int, Long) -> Unit) {
        val app = context.applicationContext
        val pref = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastTs = pref.getLong(KEY_LAST_PULL_AT, 0L)
        val nodePath = householdNodePath(app)
        // Here the callback runs synchronously on the caller's thread; in the launch below it runs
        // on an IO thread.
        if (!fbEnabled || nodePath == null) {
            cb(0, lastTs); return
        }
        scope.launch {
            val doc = runCatching { fb.get(nodePath) }.getOrNull()
            var count = 0
            if (doc != null) {
                val keys = doc.keys()
                // This counts every child key, including stale and non-object docs.
                while (keys.hasNext()) { keys.next(); count++ }
            }
            cb(count, lastTs)
        }
    }

    // ─────────────────────────────────────────────────────────────────
    //  Internals
    // ─────────────────────────────────────────────────────────────────

    /** Re-runs a queued push, if one is pending. */
    fun retryPendingIfAny(context: Context) {
        val app = context.applicationContext
        if (!hasPendingPush(app)) return
        scope.launch { pushNow(app, fromQueue = true) }
    }

    private fun r2KeyFor(ctx: Context): String? {
        val id = DeviceIdentity.getDeviceId(ctx) ?: return null
        if (id.isBlank()) return null
        return "users/$id/vod_progress.json"
    }

    internal fun hasPendingPush(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PENDING_PUSH, false)

    internal fun hasSeededFirstPush(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SEEDED_FIRST_PUSH, false)

    internal fun markSeededFirstPush(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_SEEDED_FIRST_PUSH, true).apply()
    }

    private fun queuePendingPush(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_PENDING_PUSH, true).apply()
    }

    private fun clearPendingPush(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_PENDING_PUSH, false).apply()
    }

    internal fun log(msg: String) {
        Log.i(TAG, msg)
        InternalLogBuffer.log("VOD_PROGRESS_SYNC", msg)
    }
}
