package com.obrivio.tv.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obrivio.tv.R
import com.obrivio.tv.ui.ProfilesStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/**
 * Keeps profiles and their lists in sync across the devices of a household.
 *
 * It is a MERGE, never a replace:
 *  - read the backup documents (if any) and merge their profiles INTO the
 *    local set — add what's missing, union-merge the lists per item,
 *  - then push the merged set back (this device's own doc + household doc).
 */
object HouseholdProfileSync {

    private const val TAG = "HouseholdSync"
    private const val PREFS = "hudson_household_sync"
    private const val KEY_NEW_NAMES = "new_profile_names"

    /** True if this device first saw [name] via the household sync. */
    fun isNewProfile(context: Context, name: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_NEW_NAMES, emptySet())
            ?.contains(name.trim().lowercase()) == true

    /** Drops the "new profile" mark for [name]. */
    fun clearNewProfile(context: Context, name: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val set = prefs.getStringSet(KEY_NEW_NAMES, emptySet()) ?: emptySet()
        // Marks are stored trimmed and lowercased, the same form isNewProfile looks up.
        val key = name.trim().lowercase()
        if (!set.contains(key)) return
        prefs.edit().putStringSet(KEY_NEW_NAMES, set - key).apply()
    }

    private fun recordNewProfile(ctx: Context, name: String) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val set = prefs.getStringSet(KEY_NEW_NAMES, emptySet()) ?: emptySet()
        prefs.edit().putStringSet(KEY_NEW_NAMES, set + name.trim().lowercase()).apply()
    }

    /**
     * SupervisorJob keeps one failed sync or push from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Debounced push. */
    @Volatile private var pendingPush: Job? = null
    @Volatile private var pendingSince: Long = 0
    private const val PUSH_DEBOUNCE_MS = 10_000L
    /** Hard ceiling: under continuous change, push anyway (writes never starve). */
    private const val MAX_DEBOUNCE_MS = 30_000L

    fun pushSoon(context: Context) {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        // Still pending → restart the debounce, unless we've been deferring too long.
        val pending = pendingPush
        if (pending != null && pending.isActive) {
            // After 30s of continuous deferral the running job is kept rather than restarted.
            // Changes every 5s from t=0 therefore push at about t=35s, not never.
            if (now - pendingSince >= MAX_DEBOUNCE_MS) return // already scheduled; write soon anyway
            pendingPush?.cancel()
        } else {
            // The deferral window starts only when no push is pending, so restarts inside a window
            // keep the original start time.
            pendingSince = now
        }
        pendingPush = scope.launch {
            delay(PUSH_DEBOUNCE_MS)
            // This device's own backup, then the household copy.
            runCatching { ProfileStateBackup.backupAllProfiles(app) }
                .onFailure { Log.w(TAG, "push failed: ${it.message}") }
            // Without a household key, only this device's own backup is written.
            val key = ProfileStateBackup.householdKey(app) ?: return@launch
            runCatching { ProfileStateBackup.backupAllProfiles(app, key) }
                .onFailure { Log.w(TAG, "household push failed: ${it.message}") }
        }
    }

    /**
     * Merge this device's backup doc, then the household doc, into local state.
     *
     * @return Triple(anyDocFound, anyChanged, householdDocMissing)
     */
    private suspend fun pullMergeAll(ctx: Context): Triple<Boolean, Boolean, Boolean> {
        var found = false
        var changed = false
        var householdMissing = false
        // A failure fetching this device's own doc is ignored and counts as not found.
        runCatching {
            val doc = ProfileStateBackup.fetchLatestBackup(ctx)
            if (doc != null) { found = true; if (merge(ctx, doc)) changed = true }
        }
        val hk = ProfileStateBackup.householdKey(ctx)
        if (hk != null) {
            // A failed household fetch is treated the same as a missing document, which later
            // schedules a push to seed it.
            val doc = runCatching { ProfileStateBackup.fetchLatestBackup(ctx, hk) }.getOrNull()
            if (doc == null) householdMissing = true
            else { found = true; if (merge(ctx, doc)) changed = true }
        }
        return Triple(found, changed, householdMissing)
    }

    /**
     * Reconcile this device's profiles with the household document.
     *
     * Throttled to at most once per [PULL_GATE_MS]. An immediate re-sync is
     * available via [syncNow], which is rate-limited on its own.
     */
    private const val PULL_GATE_MS = 15 * 60 * 1000L

    fun syncOnLaunch(context: Context) {
        val app = context.applicationContext
        scope.launch {
            try {
                val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val last = prefs.getLong("last_pull_at", 0L)
                // The gate is stamped before pulling, so a pull that fails still blocks another
                // one for 15 minutes.
                if (System.currentTimeMillis() - last < PULL_GATE_MS) return@launch
                prefs.edit().putLong("last_pull_at", System.currentTimeMillis()).apply()

                val (found, changed, householdMissing) = pullMergeAll(app)
                // With no document anywhere, this device's profiles become the first copy.
                if (!found) {
                    Log.i(TAG, "no profile doc — seeding from this device")
                    pushSoon(app); return@launch
                }
                // Only spend a write when the merge changed something or the
                // household doc is missing.
                if (changed || householdMissing) {
                    Log.i(TAG, "pushing (changed=$changed, seedHousehold=$householdMissing)")
                    pushSoon(app)
                } else {
                    Log.i(TAG, "merge: already in sync")
                }
            } catch (e: Throwable) {
                Log.w(TAG, "syncOnLaunch failed: ${e.message}")
            }
        }
    }

    @Volatile private var lastSyncNowAt: Long = 0
    private const val SYNC_NOW_THROTTLE_MS = 30_000L

    /**
     * Immediate re-sync, at most once per [SYNC_NOW_THROTTLE_MS]. [onDone] runs
     * on the main thread with (newly seen profile names, changed, error).
     */
    fun syncNow(context: Context, onDone: ((List<String>, Boolean, String?) -> Unit)? = null) {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        // A throttled call still reports back, with no names, no change and no error.
        if (now - lastSyncNowAt < SYNC_NOW_THROTTLE_MS) {
            if (onDone != null) {
                Handler(Looper.getMainLooper()).post { onDone(emptyList(), false, null) }
            }
            return
        }
        lastSyncNowAt = now
        scope.launch {
            var new = emptyList<String>()
            var changed = false
            var err: String? = null
            try {
                // Stamping the pull time here makes a launch sync within 15 minutes skip.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong("last_pull_at", System.currentTimeMillis()).apply()
                val before = newNamesSnapshot(app)
                val (found, c, hhMissing) = pullMergeAll(app)
                if (!found) { pushSoon(app); }
                else {
                    changed = c
                    // Names marked new by this merge alone, taken as the difference from the
                    // snapshot before it.
                    new = (newNamesSnapshot(app) - before).toList()
                    if (changed || hhMissing) pushSoon(app)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "syncNow failed: ${e.message}")
                err = e.message ?: "sync failed"
            }
            if (onDone != null) {
                android.os.Handler(android.os.Looper.getMainLooper()).post { onDone(new, changed, err) }
            }
        }
    }

    private fun newNamesSnapshot(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_NEW_NAMES, emptySet())?.toSet() ?: emptySet()

    /**
     * @return true if anything changed locally.
     */
    private fun merge(ctx: Context, doc: JSONObject): Boolean {
        var changed = false
        val docProfiles = doc.optJSONArray("profiles") ?: return false
        val profiles = ProfilesStore.getProfiles(ctx)
        // Profiles match by trimmed, case-insensitive name, so "Kids " and "kids" are the same
        // profile.
        val byNameLower = profiles.associateBy { it.name.trim().lowercase() }

        // 1) Add missing profiles; union-merge the lists of existing ones.
        for (i in 0 until docProfiles.length()) {
            val hp = docProfiles.optJSONObject(i) ?: continue
            val name = hp.optString("name").trim()
            // Blank names and names like "Default" or "default 2" are never imported from the
            // document.
            if (name.isBlank() || name.matches(Regex("^Default(\\s+\\d+)?$", RegexOption.IGNORE_CASE))) continue
            val existing = byNameLower[name.lowercase()]
            if (existing == null) {
                // Reuse the household's id when one is given.
                val hid = hp.optString("id").trim()
                val ok = runCatching {
                    // An avatarRes of 0 (absent) falls back to the launcher icon, and a blank id
                    // is passed as null.
                    ProfilesStore.addProfile(ctx, name, hp.optInt("avatarRes", 0)
                        .let { if (it == 0) com.obrivio.tv.R.mipmap.ic_launcher_round else it },
                        hid.ifBlank { null })
                }.getOrDefault(false)
                if (ok) {
                    changed = true
                    recordNewProfile(ctx, name) // first seen via household sync
                    Log.i(TAG, "created household profile '$name'")
                    hp.optString("avatarUrl").trim().takeIf { it.isNotBlank() }?.let {
                        runCatching { ProfilesStore.setAvatarUrl(ctx, name, it) }
                    }
                    val p = ctx.getSharedPreferences(
                        "hudson_tv_prefs_profile_${ProfileStateBackup.sanitize(name)}", Context.MODE_PRIVATE)
                    p.edit().apply {
                        val lts = hp.optJSONObject("listsTouchedAt")
                        val lmeta = hp.optJSONObject("listsMeta")
                        for ((jsonKey, prefKey) in ProfileStateBackup.LIST_KEYS) {
                            putString(prefKey, ProfileStateBackup.pipeFromJsonArray(hp.optJSONArray(jsonKey)))
                            // Carry over the list timestamps and per-item meta.
                            putLong("${prefKey}_touched_at", lts?.optLong(jsonKey, 0L) ?: 0L)
                            lmeta?.optJSONObject(jsonKey)?.let {
                                putString("${prefKey}_meta_v3", it.toString())
                            }
                        }
                        // Profile settings carry over too.
                        putBoolean("parental_lock_enabled", hp.optBoolean("parentalLockEnabled", false))
                        val pin = hp.optString("parentalPin")
                        // An empty remote PIN leaves any PIN already stored for this name
                        // untouched.
                        if (pin.isNotBlank()) putString("parental_pin", hp.optString("parentalPin"))
                        putString("ww_backdrop_style_v1", hp.optString("wwBackdropStyle", "new_releases"))
                        putInt("ww_auto_pick_hours_v1", hp.optInt("wwAutoPickHours", 1))
                        putInt("pref_caption_text_size_sp", hp.optInt("captionTextSizeSp", 24))
                        apply()
                    }
                }
            } else {
                // Adopt the household's id when it differs from the local one.
                val remoteId = hp.optString("id").trim()
                android.util.Log.i(TAG, "id check '${name}': local='${existing.id}' remote='${remoteId}'")
                if (remoteId.isNotBlank() && existing.id != remoteId) {
                    if (runCatching { ProfilesStore.adoptHouseholdId(ctx, name, remoteId) }.getOrDefault(false)) {
                        Log.i(TAG, "adopted household id for '$name' ($remoteId)")
                        changed = true
                    }
                }
                // Union-merge each list per item: adds (a) and removals (r) are
                // timestamped facts, so a removal replicates instead of being
                // resurrected by the other side.
                val p = ctx.getSharedPreferences(
                    "hudson_tv_prefs_profile_${ProfileStateBackup.sanitize(name)}", Context.MODE_PRIVATE)
                val lts = hp.optJSONObject("listsTouchedAt")
                val lmeta = hp.optJSONObject("listsMeta")
                for ((jsonKey, prefKey) in ProfileStateBackup.LIST_KEYS) {
                    val remoteTouched = lts?.optLong(jsonKey, 0L) ?: 0L
                    val localTouched = p.getLong("${prefKey}_touched_at", 0L)
                    // A remote list that was never touched carries no facts, so the local list is
                    // left exactly as it is.
                    if (remoteTouched <= 0L) continue
                    val localList = (p.getString(prefKey, "") ?: "").split("|")
                        .map { it.trim() }.filter { it.isNotBlank() }
                    val remoteList = ProfileStateBackup.pipeFromJsonArray(hp.optJSONArray(jsonKey))
                        .split("|").map { it.trim() }.filter { it.isNotBlank() }
                    // Missing or unparsable meta becomes an empty object, so every local item
                    // falls back to the local touched time.
                    val localMeta = runCatching {
                        org.json.JSONObject(p.getString("${prefKey}_meta_v3", "") ?: "")
                    }.getOrElse { org.json.JSONObject() }
                    val remoteMeta = lmeta?.optJSONObject(jsonKey) ?: org.json.JSONObject()
                    val (mergedList, mergedMeta) = unionMerge(
                        localList, localMeta, localTouched,
                        remoteList, remoteMeta, remoteTouched
                    )
                    val mergedStr = mergedList.joinToString("|")
                    val localStr = localList.joinToString("|")
                    p.edit()
                        .putString(prefKey, mergedStr)
                        .putString("${prefKey}_meta_v3", mergedMeta.toString())
                        .putLong("${prefKey}_touched_at", maxOf(localTouched, remoteTouched))
                        .apply()
                    // The merged values are written even when unchanged, but only a real
                    // difference in the list counts as a change that triggers a push.
                    if (mergedStr != localStr) {
                        changed = true
                        Log.i(TAG, "union-merged $prefKey for '$name': ${localList.size} local + ${remoteList.size} remote → ${mergedList.size}")
                    }
                }
            }
        }

        // 2) Push when local profiles are missing from the document.
        val remoteNames = (0 until docProfiles.length())
            .mapNotNull { docProfiles.optJSONObject(it)?.optString("name")?.trim()?.lowercase()?.takeIf { n -> n.isNotBlank() } }
            .toHashSet()
        // Local profiles absent from this document schedule a push. The debounce merges this with
        // any push the caller schedules.
        val missing = profiles.filter { it.name.trim().lowercase() !in remoteNames }
        if (missing.isNotEmpty()) {
            Log.i(TAG, "publishing ${missing.size} local-only profile(s) to household: ${missing.joinToString { it.name }}")
            pushSoon(ctx)
        }
        return changed
    }

    /**
     * One side's (add, remove) timestamps for [key]. An item listed without
     * meta counts as added at that side's touched time.
     */
    private fun unionMergeFact(key: String, meta: org.json.JSONObject, fallbackLive: Boolean, fallbackTouched: Long): Pair<Long, Long> {
        // A listed item with no meta counts as added at the side's touched time, floored at 1 so
        // it stays live even when that side never recorded a touch. For example, touched=0 gives
        // (1, 0), which beats the (0, 0) of an item the other side never had.
        val f = meta.optJSONObject(key)
        return if (f != null) f.optLong("a", 0L) to f.optLong("r", 0L)
        else if (fallbackLive) maxOf(fallbackTouched, 1L) to 0L
        else 0L to 0L
    }

    /**
     * Per-item union merge of two lists with add/remove facts.
     * Newest timestamp wins per item; a removal wins ties. Returns the merged
     * list of live items and the merged per-item meta.
     */
    private fun unionMerge(
        localList: List<String>, localMeta: org.json.JSONObject, localTouched: Long,
        remoteList: List<String>, remoteMeta: org.json.JSONObject, remoteTouched: Long
    ): Pair<List<String>, org.json.JSONObject> {
        val localSet = localList.toSet()
        val remoteSet = remoteList.toSet()
        val allKeys = LinkedHashSet<String>().apply {
            addAll(localList); addAll(remoteList)
            localMeta.keys().forEach { add(it) }; remoteMeta.keys().forEach { add(it) }
        }
        val meta = org.json.JSONObject()
        val live = HashSet<String>()
        for (key in allKeys) {
            val (la, lr) = unionMergeFact(key, localMeta, key in localSet, localTouched)
            val (ra, rr) = unionMergeFact(key, remoteMeta, key in remoteSet, remoteTouched)
            val a = maxOf(la, ra); val r = maxOf(lr, rr)
            // Strict comparison, so a removal wins a tie. With a=500 and r=500 the item is
            // dropped, but with a=501 it stays live.
            if (a > r) live.add(key)
            // Keys with no fact on either side are left out of the merged meta rather than stored
            // as empty objects.
            if (a > 0L || r > 0L) {
                meta.put(key, org.json.JSONObject().apply {
                    if (a > 0L) put("a", a)
                    if (r > 0L) put("r", r)
                })
            }
        }
        // Order: local order first, then remote-only items.
        val order = ArrayList<String>(live.size)
        localList.filterTo(order) { it in live }
        remoteList.filterTo(order) { it in live && it !in localSet }
        return order to meta
    }
}
