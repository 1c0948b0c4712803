package com.obrivio.tv.ui.DVR

import android.content.Context
import android.util.Log
import com.obrivio.tv.admin.DeviceIdentity
import com.obrivio.tv.admin.R2Helper
import com.obrivio.tv.data.FollowRuleScanner
import com.obrivio.tv.data.HouseholdIdentity
import com.obrivio.tv.data.ManualEpgStore
import com.obrivio.tv.guide.TvGuideEpgManager
import org.json.JSONObject

/**
 * Cross-device schedule sync over R2.
 *
 *  - `dvr/<hh>/devices.json`: household roster; each TV claims its own slot (id + name + lastSeen)
 *    at most every 6h.
 *  - `dvr/<hh>/remote-sched/<deviceId>.json`: a target device's entry queue (add / move / remove).
 *    The target pulls its own queue, applies it to its own ManualEpgStore and clears it back to empty.
 *  - `dvr/<hh>/remote-sched-acks.json`: ids imported by a target device, with its name and time.
 *  - `dvr/<hh>/scheduled/<deviceId>.json`: a device's published upcoming schedule.
 */
object RemoteScheduleSync {
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. Rows older than this are dropped by announceSelf
     * and hidden by others.
     */
    private const val ROSTER_TTL_MS = 7L * 24 * 60 * 60 * 1000 // 7 days
    private const val PULL_THROTTLE_MS = 60_000L // own-inbox pull at most once a minute
    /**
     * These stamps live only in memory, so both throttles reset when the process restarts.
     */
    @Volatile
    private var lastAnnounceMs = 0L
    @Volatile
    private var lastPullMs = 0L

    /** When off, publishSchedule does nothing. */
    @Volatile
    var reassignV1Enabled: Boolean = true

    private fun householdId(ctx: Context) = HouseholdIdentity.dvrHouseholdId(ctx)
    private fun rosterKey(ctx: Context) = "dvr/${householdId(ctx)}/devices.json"
    private fun inboxKey(ctx: Context, deviceId: String) = "dvr/${householdId(ctx)}/remote-sched/$deviceId.json"
    // imported entry ids, each with the importing device's name and time; read-modify-write, best-effort.
    private fun ackKey(ctx: Context) = "dvr/${householdId(ctx)}/remote-sched-acks.json"
    // a device's upcoming schedule, published under its own deviceId so a peer can read it directly.
    private fun scheduleKey(ctx: Context, deviceId: String) = "dvr/${householdId(ctx)}/scheduled/$deviceId.json"

    /**
     * lastSeen is epoch milliseconds as written by announceSelf.
     */
    data class Device(val id: String, val name: String, val lastSeen: Long)

    /** Roster claim, at most every 6h. Self-pruning: drops rows past the TTL and rows carrying this
     *  device's name that have not been seen for over an hour. */
    fun announceSelf(ctx: Context) {
        val now = System.currentTimeMillis()
        /**
         * The stamp is taken before the id check and before the write, so a blank id or a failed
         * PUT still waits the full 6h before the next try.
         */
        if (now - lastAnnounceMs < 6L * 60 * 60 * 1000L) return
        lastAnnounceMs = now
        val me = runCatching { DeviceIdentity.getDeviceId(ctx) }.getOrDefault("")
        if (me.isBlank()) return
        val label = runCatching { DvrActiveBeacon.deviceName(ctx) }.getOrDefault("")
        runCatching {
            val keep = org.json.JSONArray()
            // An absent roster restarts with only this device's row. A failed read, or a read
            // that is not valid JSON, throws, and then nothing is written.
            val existing = R2Helper.getObject(rosterKey(ctx), strict = true)
            if (existing != null) {
                val arr = JSONObject(existing).optJSONArray("devices") ?: org.json.JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // This device's old row is always dropped here and appended fresh below, so
                    // the roster holds at most one row for this id.
                    if (o.optString("id") == me) continue
                    if (now - o.optLong("lastSeen") > ROSTER_TTL_MS) continue // prune expired ghosts
                    // Another id carrying this device's name (case-insensitive) that has been idle
                    // for over an hour is treated as a twin of this TV and dropped. Within the
                    // hour both rows stay.
                    if (label.isNotBlank() &&
                        o.optString("name").equals(label, ignoreCase = true) &&
                        now - o.optLong("lastSeen") > 60L * 60 * 1000L) continue // prune stale name-dup twins
                    keep.put(o)
                }
            }
            keep.put(JSONObject().put("id", me).put("name", label).put("lastSeen", now))
            // The whole roster is rewritten from the rows read above, not merged on the server.
            R2Helper.putObject(rosterKey(ctx), JSONObject().put("devices", keep).toString())
        }
    }

    /** Other household devices recently seen (read-only; never writes). */
    fun others(ctx: Context): List<Device> {
        val me = runCatching { DeviceIdentity.getDeviceId(ctx) }.getOrDefault("")
        val raw = runCatching { R2Helper.getObject(rosterKey(ctx)) }.getOrNull() ?: return emptyList()
        val now = System.currentTimeMillis()
        return runCatching {
            val arr = JSONObject(raw).optJSONArray("devices") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // This device's own row and rows past the TTL are excluded. Rows with a blank id
                // are skipped, and a blank name is shown as "Another TV".
                if (id == me || now - o.optLong("lastSeen") > ROSTER_TTL_MS) return@mapNotNull null
                Device(id, o.optString("name").ifBlank { "Another TV" }, o.optLong("lastSeen"))
            }
        }.getOrDefault(emptyList())
    }

    /** Append a scheduled entry to ONE device's inbox (read-modify-write). True when the PUT landed. */
    fun push(ctx: Context, target: Device, e: ManualEpgStore.Entry, action: String = "add"): Boolean =
        runCatching {
            val key = inboxKey(ctx, target.id)
            val arr = org.json.JSONArray()
            // A failed fetch, or a fetched body that does not parse, throws to the outer
            // runCatching and returns false, leaving the stored queue untouched.
            R2Helper.getObject(key, strict = true)?.let { raw ->
                val old = JSONObject(raw).optJSONArray("entries") ?: org.json.JSONArray()
                for (i in 0 until old.length()) {
                    val o = old.optJSONObject(i) ?: continue
                    arr.put(o)
                }
            }
            // Entries are appended without dedup. The receiver skips adds and moves whose id it
            // already holds.
            arr.put(
                JSONObject()
                    .put("id", e.id)
                    .put("action", action)
                    .put("streamId", e.streamId)
                    .put("channelId", e.channelId)
                    .put("channelName", e.channelName)
                    .put("title", e.title)
                    .put("dayMask", e.dayMask)
                    .put("startMinOfDay", e.startMinOfDay)
                    .put("durationMin", e.durationMin)
                    .put("autoTune", e.autoTune)
                    .put("record", e.record)
                    .put("from", DvrActiveBeacon.deviceName(ctx))
                    .put("fromDevice", DeviceIdentity.getDeviceId(ctx))
                    .put("at", System.currentTimeMillis())
            )
            R2Helper.putObject(key, JSONObject().put("entries", arr).toString())
            true
        }.getOrDefault(false)

    /** Apply THIS device's own queue (add / move / remove; adds and moves skipped when the id is
     *  already present), then clear the queue. Throttled to once a minute. Returns the number of
     *  entries applied (0 on throttle/no-op). */
    fun pullOwn(ctx: Context): Int {
        val now = System.currentTimeMillis()
        // The throttle is consumed before the fetch, so a failed fetch is not retried for a
        // minute.
        if (now - lastPullMs < PULL_THROTTLE_MS) return 0
        lastPullMs = now
        val me = runCatching { DeviceIdentity.getDeviceId(ctx) }.getOrDefault("")
        if (me.isBlank()) return 0
        val key = inboxKey(ctx, me)
        val raw = runCatching { R2Helper.getObject(key) }.getOrNull() ?: return 0
        val arr = runCatching { JSONObject(raw).optJSONArray("entries") }.getOrNull() ?: return 0
        if (arr.length() == 0) return 0
        // This id snapshot is taken once and is not updated as adds are applied within this batch.
        val existing = ManualEpgStore.all(ctx).map { it.id }.toHashSet()
        val channels = com.obrivio.tv.data.LiveChannelSnapshot.ensureLoaded(ctx)
        var imported = 0
        val applied = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").takeIf { it.isNotBlank() } ?: continue
            val action = o.optString("action").ifBlank { "add" }
            // A remove is counted and acked even when the id is not stored locally, so a repeated
            // remove stays harmless.
            if (action == "remove") {
                val currentEntries = ManualEpgStore.all(ctx)
                currentEntries.firstOrNull { it.id == id }?.let { existingEntry ->
                    runCatching { com.obrivio.tv.data.ManualEpgScheduler.cancelReminders(ctx, existingEntry) }
                    ManualEpgStore.remove(ctx, existingEntry.id)
                }
                imported++
                applied.add(id)
                continue
            }
            if (action == "move") {
                // A move already held here is acked without reading the source schedule, so no
                // second remove is pushed to the source.
                if (existing.contains(id)) {
                    // this device already owns the entry; just ack it
                    imported++
                    applied.add(id)
                } else {
                    // When fromDevice is blank or its schedule has no matching sourceEntry,
                    // nothing is applied. The queue is still cleared below, so that move is
                    // discarded rather than retried.
                    val from = o.optString("fromDevice")
                    val source = runCatching { readScheduledSourceEntry(ctx, from, id) }.getOrNull()
                    if (source != null) {
                        val channel = channels.firstOrNull { TvGuideEpgManager.epgKeyFor(it) == source.streamId }
                            ?: channels.firstOrNull { it.name.equals(source.channelName, ignoreCase = true) }
                        val liveUrl = channel?.let { runCatching { FollowRuleScanner.liveUrl(ctx, it) }.getOrNull() } ?: ""
                        val epgKey = channel?.let { TvGuideEpgManager.epgKeyFor(it) } ?: source.streamId
                        val chId = channel?.id ?: source.channelId
                        val chName = channel?.name ?: source.channelName
                        val entry = source.copy(
                            streamId = epgKey,
                            channelId = chId,
                            channelName = chName,
                            streamUrl = liveUrl,
                            createdMs = System.currentTimeMillis(),
                        )
                        ManualEpgStore.add(ctx, entry)
                        // ask the source device to drop its copy
                        if (from.isNotBlank()) runCatching { push(ctx, Device(from, "", 0L), source, "remove") }
                        imported++
                        applied.add(id)
                        Log.i("ACMEDVR", "remote schedule MOVED in: '${entry.title}' from $from")
                    }
                    // missing/unreadable source -> no-op
                }
            } else if (!existing.contains(id)) {
                val streamId = o.optString("streamId")
                val chName = o.optString("channelName")
                // The channel is matched first by EPG key, then by case-insensitive name.
                // Unmatched fields keep the queued values, and liveUrl stays empty.
                val channel = channels.firstOrNull { TvGuideEpgManager.epgKeyFor(it) == streamId }
                    ?: channels.firstOrNull { it.name.equals(chName, ignoreCase = true) }
                val liveUrl = channel?.let { runCatching { FollowRuleScanner.liveUrl(ctx, it) }.getOrNull() } ?: ""
                val epgKey = channel?.let { TvGuideEpgManager.epgKeyFor(it) } ?: streamId
                val chId = channel?.id ?: o.optString("channelId")
                val finalChName = channel?.name ?: chName
                ManualEpgStore.add(
                    ctx,
                    ManualEpgStore.Entry(
                        id = id,
                        streamId = epgKey,
                        channelId = chId,
                        channelName = finalChName,
                        title = o.optString("title"),
                        dayMask = o.optInt("dayMask"),
                        startMinOfDay = o.optInt("startMinOfDay"),
                        durationMin = o.optInt("durationMin", 60),
                        autoTune = o.optBoolean("autoTune"),
                        record = o.optBoolean("record", true),
                        streamUrl = liveUrl,
                        createdMs = System.currentTimeMillis(),
                    ),
                )
                imported++
                applied.add(id)
                Log.i("ACMEDVR", "remote schedule imported: '${o.optString("title")}' from ${o.optString("from")}")
            }
        }
        // Clear the queue (fresh object, not mutating). It is read again and only the entries
        // applied above are dropped, so one another TV appended since stays.
        runCatching {
            val current = JSONObject(R2Helper.getObject(key, strict = true) ?: "{}").optJSONArray("entries") ?: org.json.JSONArray()
            val rest = org.json.JSONArray().apply { for (i in arr.length() until current.length()) put(current.get(i)) }
            R2Helper.putObject(key, JSONObject().put("entries", rest).toString())
        }
        // Reminders are resynced and acks written only when at least one entry was applied.
        if (imported > 0) {
            runCatching { com.obrivio.tv.data.ManualEpgScheduler.syncReminders(ctx) }
            ackImport(ctx, applied)
        }
        return imported
    }

    /** Read one scheduled entry's body from its source device's published schedule
     *  (dvr/<hh>/scheduled/<fromDevice>.json, written by publishSchedule). Returns null on any
     *  miss (blank device, fetch failure, no matching upcoming item or no sourceEntry). */
    private fun readScheduledSourceEntry(ctx: Context, fromDevice: String, id: String): ManualEpgStore.Entry? {
        if (fromDevice.isBlank()) return null
        val raw = runCatching { R2Helper.getObject(scheduleKey(ctx, fromDevice)) }.getOrNull() ?: return null
        val arr = runCatching { JSONObject(raw).optJSONArray("upcoming") }.getOrNull() ?: return null
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("id") != id) continue
            val src = o.optJSONObject("sourceEntry") ?: return null
            // A sourceEntry without its own id falls back to the upcoming item's id.
            val eid = src.optString("id").ifBlank { id }
            // liveUrl is left blank here. pullOwn fills it from the matched channel.
            return ManualEpgStore.Entry(
                id = eid,
                streamId = src.optString("streamId"),
                channelId = src.optString("channelId"),
                channelName = src.optString("channelName"),
                title = src.optString("title"),
                dayMask = src.optInt("dayMask"),
                startMinOfDay = src.optInt("startMinOfDay"),
                durationMin = src.optInt("durationMin", 60),
                autoTune = src.optBoolean("autoTune"),
                record = src.optBoolean("record", true),
                streamUrl = "",
                createdMs = System.currentTimeMillis(),
            )
        }
        return null
    }

    /** Record each imported id with this device's name and the time in the shared ack file,
     *  dropping receipts older than ~2 days. Failures are swallowed. */
    fun ackImport(ctx: Context, ids: List<String>) {
        if (ids.isEmpty()) return
        runCatching {
            val key = ackKey(ctx)
            val existing = R2Helper.getObject(key, strict = true)
            val acks = if (existing != null) JSONObject(existing) else JSONObject()
            val deviceName = DvrActiveBeacon.deviceName(ctx)
            val now = System.currentTimeMillis()
            // cap: drop receipts older than ~2 days so the ack file never accumulates forever
            val cutoff = now - 2L * 24L * 60L * 60L * 1000L
            // A value that is not an object reads as now and is never pruned. An object lacking
            // "at" reads 0 and is pruned.
            acks.keys().asSequence().filter { k ->
                (acks.optJSONObject(k)?.optLong("at") ?: now) < cutoff
            }.toList().forEach { acks.remove(it) }
            // Re-acking an id overwrites the earlier receipt with this device's name and time.
            ids.forEach { id -> acks.put(id, JSONObject().put("device", deviceName).put("at", now)) }
            R2Helper.putObject(key, acks.toString())
        }
    }

    /** Returns the receiving device's label if entry [entryId] has been acked (imported) by another
     *  device, else null.
     */
    fun ackFor(ctx: Context, entryId: String): String? {
        return runCatching {
            // The receipt's device name is returned whichever device wrote it. A missing file,
            // missing id or blank name all give null.
            val raw = R2Helper.getObject(ackKey(ctx)) ?: return@runCatching null
            val ack = JSONObject(raw).optJSONObject(entryId) ?: return@runCatching null
            ack.optString("device").takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /** Publish THIS device's upcoming-schedule timeline to its own per-device key so peers can read
     *  it. No-op when reassignV1Enabled is off. Best-effort; never throws. */
    fun publishSchedule(ctx: Context, upcoming: org.json.JSONArray) {
        runCatching {
            // The flag is read inside runCatching, so toggling it off stops later publishes but
            // leaves the last published schedule in place.
            if (!reassignV1Enabled) return@runCatching
            val me = DeviceIdentity.getDeviceId(ctx).takeIf { it.isNotBlank() } ?: return@runCatching
            val body = JSONObject()
                .put("deviceId", me)
                .put("device", DvrActiveBeacon.deviceName(ctx))
                .put("updatedAt", System.currentTimeMillis())
                .put("upcoming", upcoming)
            // Each publish replaces the whole per-device object. readScheduledSourceEntry looks
            // items up in "upcoming" by id and reads their "sourceEntry".
            R2Helper.putObject(scheduleKey(ctx, me), body.toString())
        }
    }
}
