package com.obrivio.tv.ui.DVR

import android.content.Context
import android.util.Log
import com.obrivio.tv.admin.DeviceIdentity
import com.obrivio.tv.admin.R2Helper
import com.obrivio.tv.data.FollowRuleScanner
import com.obrivio.tv.data.FollowRuleStore
import com.obrivio.tv.data.HouseholdIdentity
import com.obrivio.tv.data.LiveChannelSnapshot
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cross-TV follow-rule bridge, via R2.
 *
 * Each TV has an inbox key that other devices append follow entries to
 * ([push]), and a state key where it publishes its current follow list
 * ([publishState]).
 *
 * [pullOwn] reads this TV's own inbox (throttled to [PULL_THROTTLE_MS]),
 * merges the entries into [FollowRuleStore], clears the inbox and, when
 * rules were added or set, asks [FollowRuleScanner] to schedule them.
 *
 * [householdFollows] reads the published follow lists of this TV and its
 * peers.
 */
object FollowRuleSync {

    /** Minimum gap between pull passes. */
    private const val PULL_THROTTLE_MS = 60_000L
    @Volatile private var lastPullMs = 0L

    private fun householdId(ctx: Context) = HouseholdIdentity.dvrHouseholdId(ctx)
    private fun inboxKey(ctx: Context, targetDeviceId: String) =
        "dvr/${householdId(ctx)}/follow-rules/$targetDeviceId.json"

    /** A device's published follow list. Overwritten in place by
     *  [publishState]. */
    private fun stateKey(ctx: Context, deviceId: String) =
        "dvr/${householdId(ctx)}/follow-state/$deviceId.json"

    /**
     * Appends a follow entry for [title] with [action] to [targetDeviceId]'s
     * inbox. Returns true once it's written, false on blank input or any
     * failure.
     */
    fun push(ctx: Context, targetDeviceId: String, title: String,
             autoTune: Boolean, record: Boolean, action: String = "add"): Boolean {
        return try {
            if (targetDeviceId.isBlank() || title.isBlank()) return false
            val key = inboxKey(ctx, targetDeviceId)
            val entries = JSONArray()
            // A failed read throws to the outer catch, so push returns false and writes nothing.
            val existing = R2Helper.getObject(key, strict = true)
            if (existing != null) {
                // An existing body that isn't valid JSON throws to the outer catch, so push
                // returns false and writes nothing.
                val arr = JSONObject(existing).optJSONArray("entries") ?: JSONArray()
                // Existing entries are copied in order, so the new entry is always last.
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { entries.put(it) }
            }
            entries.put(JSONObject().apply {
                put("title", title.trim())
                put("autoTune", autoTune)
                put("record", record)
                put("action", action)
                put("from", DvrActiveBeacon.deviceName(ctx))
                put("at", System.currentTimeMillis())
            })
            val body = JSONObject().put("entries", entries).toString()
            R2Helper.putObject(key, body)
            true
        } catch (t: Throwable) { false }
    }

    /**
     * Pull THIS device's own inbox (throttled) and merge anything into its
     * follow rules. Returns how many entries were applied.
     */
    fun pullOwn(ctx: Context): Int {
        val now = System.currentTimeMillis()
        // lastPullMs starts at 0, so the first call always runs. After a pass at t, calls before t
        // + 60_000 return 0, and a call at t + 60_000 runs.
        if (now - lastPullMs < PULL_THROTTLE_MS) return 0
        // The stamp is set before any work, so a pass that fails or finds nothing still uses up
        // the whole throttle window.
        lastPullMs = now
        val myId = try { DeviceIdentity.getDeviceId(ctx) } catch (t: Throwable) { "" }
        if (myId.isBlank()) return 0
        val key = inboxKey(ctx, myId)
        val body = try { R2Helper.getObject(key) } catch (t: Throwable) { null }
        if (body == null) { publishState(ctx); return 0 }   // nothing incoming → still advertise current follows
        val entries = try { JSONObject(body).optJSONArray("entries") } catch (t: Throwable) { null }
        // A body that isn't valid JSON lands here too, and the inbox is left as it is rather than
        // cleared.
        if (entries == null || entries.length() == 0) { publishState(ctx); return 0 }
        // Live schedule snapshot, used to cancel or schedule matching airings.
        val live = try { LiveChannelSnapshot.ensureLoaded(ctx) } catch (t: Throwable) { emptyList() }
        var applied = 0
        var ruleChanged = false
        for (i in 0 until entries.length()) {
            val e = entries.optJSONObject(i) ?: continue
            val title = e.optString("title").trim()
            if (title.isBlank()) continue
            // An unknown action falls through to the add branch, just like a missing one.
            val action = e.optString("action").ifBlank { "add" }
            val autoTune = e.optBoolean("autoTune", false)
            // record defaults to true here, but householdFollows defaults it to false for
            // published lists.
            val record = e.optBoolean("record", true)
            val isSports = e.optString("matchMode") == "contains"
            val keywords = e.optJSONArray("keywords")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
            } ?: emptyList()
            val league = e.optString("league", "")
            val endPad = e.optInt("endPadMin", 0)
            // Sports rules are keyed by league plus title, so a remove or set only matches a rule
            // with the same league.
            val normKey = if (isSports) "sport:$league:${FollowRuleStore.normalize(title)}"
                          else FollowRuleStore.normalize(title)
            when (action) {
                "remove" -> {
                    FollowRuleStore.remove(ctx, normKey)
                    // With an empty snapshot the rule is still removed, but no scheduled airings
                    // are cancelled.
                    if (live.isNotEmpty()) {
                        try { FollowRuleScanner.cancelScheduled(ctx, live, title) } catch (t: Throwable) {}
                    }
                }
                "set" -> {
                    // Any rule under the same key is dropped first, so set rebuilds the rule from
                    // this entry alone.
                    FollowRuleStore.remove(ctx, normKey)
                    if (isSports) FollowRuleStore.setSports(
                        ctx, title, keywords, league, autoTune, record, endPad, now
                    ) else FollowRuleStore.set(ctx, title, autoTune, record, now)
                    ruleChanged = true
                }
                else -> {
                    if (isSports) FollowRuleStore.setSports(
                        ctx, title, keywords, league, autoTune, record, endPad, now
                    ) else FollowRuleStore.set(ctx, title, autoTune, record, now)
                    ruleChanged = true
                }
            }
            // This counts every entry with a non-blank title, including removes.
            applied++
            Log.i("HUDSONDVR", "follow $action: '$title' from ${e.optString("from")}")
        }
        // Clear the inbox — best-effort; an empty entries list marks it drained. It is read again
        // and only the entries applied above are dropped, so one another TV appended since stays.
        try {
            // If this read or write fails, the same entries are applied again on the next pass.
            val current = JSONObject(R2Helper.getObject(key, strict = true) ?: "{}").optJSONArray("entries") ?: JSONArray()
            val rest = JSONArray().apply { for (i in entries.length() until current.length()) put(current.get(i)) }
            R2Helper.putObject(key, JSONObject().put("entries", rest).toString())
        } catch (t: Throwable) { /* leave it */ }
        // Schedule airings of added or changed follows right away.
        if (ruleChanged && live.isNotEmpty()) {
            try { FollowRuleScanner.scanAndSchedule(ctx, live) } catch (t: Throwable) {}
        }
        publishState(ctx)   // keep peers' view of this TV's follows fresh
        return applied
    }

    /** Overwrite this TV's sync-state record with its current follow list.
     *  Best-effort. */
    fun publishState(ctx: Context) {
        try {
            val myId = DeviceIdentity.getDeviceId(ctx)
            if (myId.isBlank()) return
            val follows = JSONArray()
            FollowRuleStore.all(ctx).forEach { f ->
                follows.put(JSONObject().apply {
                    put("title", f.title)
                    put("autoTune", f.autoTune)
                    put("record", f.record)
                    put("createdMs", f.createdMs)
                    // Sports fields are written only for sports rules, under the same names
                    // pullOwn reads.
                    if (f.isSports) {
                        put("matchMode", "contains")
                        put("keywords", JSONArray(f.keywords))
                        put("league", f.league)
                        put("endPadMin", f.endPadMin)
                    }
                })
            }
            R2Helper.putObject(stateKey(ctx, myId), JSONObject().apply {
                put("deviceId", myId)
                put("device", DvrActiveBeacon.deviceName(ctx))
                put("updatedAt", System.currentTimeMillis())
                put("follows", follows)
            }.toString())
        } catch (t: Throwable) { /* best-effort */ }
    }

    data class DeviceFollows(
        val deviceId: String,
        val deviceName: String,
        val updatedAt: Long,
        val follows: List<FollowRuleStore.Rule>
    )

    /** Every TV's published follow list (self first). Each follow is read
     *  as {title, autoTune, record, createdMs}; unreadable records are
     *  skipped. */
    fun householdFollows(ctx: Context): List<DeviceFollows> {
        val out = mutableListOf<DeviceFollows>()
        /**
         * Insertion order keeps this TV first, and a peer reporting the same id as this TV is
         * listed only once.
         */
        val ids = LinkedHashSet<String>()
        val mine = try { DeviceIdentity.getDeviceId(ctx) } catch (t: Throwable) { null }
        if (!mine.isNullOrBlank()) ids.add(mine)
        try { RemoteScheduleSync.others(ctx).forEach { ids.add(it.id) } } catch (t: Throwable) {}
        for (id in ids) {
            // A device with no published state, or whose read fails, is left out.
            val body = try { R2Helper.getObject(stateKey(ctx, id)) } catch (t: Throwable) { null } ?: continue
            // A record that fails to parse is dropped on its own, and the rest of the devices are
            // still read.
            try {
                val o = JSONObject(body)
                val arr = o.optJSONArray("follows") ?: JSONArray()
                val rules = mutableListOf<FollowRuleStore.Rule>()
                for (i in 0 until arr.length()) {
                    val fo = arr.optJSONObject(i) ?: continue
                    rules.add(
                        FollowRuleStore.Rule(
                            title = fo.optString("title"),
                            autoTune = fo.optBoolean("autoTune", false),
                            record = fo.optBoolean("record", false),
                            createdMs = fo.optLong("createdMs")
                        )
                    )
                }
                out.add(
                    DeviceFollows(
                        deviceId = o.optString("deviceId").ifBlank { id },
                        deviceName = o.optString("device").ifBlank { "Another TV" },
                        updatedAt = o.optLong("updatedAt"),
                        follows = rules
                    )
                )
            } catch (t: Throwable) {}
        }
        return out
    }
}
