package com.obrivio.tv.data

import android.content.Context
import com.obrivio.tv.admin.DeviceIdentity
import com.obrivio.tv.admin.R2Helper
import com.obrivio.tv.ui.DVR.DvrActiveBeacon
import com.obrivio.tv.watchparty.WatchPartyConfig
import com.obrivio.tv.watchparty.transport.FirebaseRtdbTransport
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live presence board — see the OTHER TVs in your house that are actively
 * playing right now, and what they're watching.
 *
 * Every TV writes its now-playing state to a single household-scoped object
 * in the R2 bucket (`dvr/{householdId}/watching.json`) and reads the
 * board. A device is "live" while its entry was refreshed recently, so a
 * device that stopped refreshing drops off the board on its own (stale
 * entries are filtered by [STALE_MS]); [clearWatching] additionally removes
 * the entry deliberately.
 *
 * Read-modify-write without locking: two TVs writing at the same moment
 * could overwrite one another's entry.
 */
object HouseholdWatch {

    /** Entries older than this are treated as gone (TV off / app closed
     *  without clearing). */
    private const val STALE_MS = 25_000L

    /**
     * Every TV in the same household reads and writes this one object.
     */
    private fun key(ctx: Context) =
        "dvr/${HouseholdIdentity.householdId(ctx)}/watching.json"

    /** Publish/refresh THIS device's now-playing entry and prune stale peers
     *  in the same write. Any failure is swallowed. */
    fun publishWatching(
        ctx: Context,
        title: String,
        kind: String,                 // "live" | "vod"
        positionMs: Long = 0L,
        vodId: String = "",
        containerExt: String = ""
    ) {
        val devId = runCatching { DeviceIdentity.getDeviceId(ctx) }.getOrDefault("")
        // Without a device id nothing is written, so no entry ever carries a blank deviceId.
        if (devId.isBlank()) return
        val now = System.currentTimeMillis()
        val devices = JSONArray()
        // If the read or parse fails, the board write below is skipped so peers' entries survive.
        val boardRead = runCatching {
            R2Helper.getObject(key(ctx), strict = true)?.let { raw ->
                val arr = JSONObject(raw).optJSONArray("devices") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val d = arr.optJSONObject(i) ?: continue
                    if (d.optString("deviceId") == devId) continue // we re-add fresh below
                    // A device already on the board is dropped here and appended again below, so
                    // each device keeps exactly one entry, the newest one.
                    if (now - d.optLong("updatedAtMs") > STALE_MS) continue
                    // A missing updatedAtMs reads as 0, so such entries always count as stale and
                    // are pruned.
                    devices.put(d)
                }
            }
        }
        devices.put(
            JSONObject()
                .put("deviceId", devId)
                .put("deviceName", DvrActiveBeacon.deviceName(ctx))
                .put("title", title)
                .put("kind", kind)
                .put("updatedAtMs", now)
                .put("positionMs", positionMs)
                .put("vodId", vodId)
                .put("containerExt", containerExt)
        )
        if (boardRead.isSuccess) runCatching {
            R2Helper.putObject(key(ctx), JSONObject().put("devices", devices).toString())
        }
        // Also publish into the household portal.
        runCatching {
            // With no active profile, an empty name is published.
            val profileName = ctx.getSharedPreferences("hudson_profiles", Context.MODE_PRIVATE)
                .getString("active_profile", "") ?: ""
            val portalState = JSONObject()
                .put("deviceId", devId)
                .put("deviceName", DvrActiveBeacon.deviceName(ctx))
                .put("profile", profileName)
                .put("title", title)
                .put("kind", kind)
            // For live playback the title is also sent as the channel name.
            if (kind == "live") portalState.put("channelName", title)
            portalState.put("updatedAtMs", now)
            portalState.put("positionMs", positionMs)
            // runBlocking holds the calling thread until the portal publish finishes.
            runBlocking {
                // STALE_MS is passed along so the portal uses the same freshness window as this
                // board.
                HouseholdPortal.publishNowPlaying(ctx, portalState, STALE_MS)
            }
        }
    }

    /** Remove THIS device's entry (playback stopped / entry point left). */
    fun clearWatching(ctx: Context) {
        val devId = runCatching { DeviceIdentity.getDeviceId(ctx) }.getOrDefault("")
        if (devId.isBlank()) return
        val now = System.currentTimeMillis()
        val devices = JSONArray()
        val boardRead = runCatching {
            R2Helper.getObject(key(ctx), strict = true)?.let { raw ->
                val arr = JSONObject(raw).optJSONArray("devices") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val d = arr.optJSONObject(i) ?: continue
                    if (d.optString("deviceId") == devId) continue
                    if (now - d.optLong("updatedAtMs") > STALE_MS) continue
                    devices.put(d)
                }
            }
        }
        // This write happens even when this device had no entry. An absent board is replaced with
        // an empty list; an unreadable board is left untouched.
        if (boardRead.isSuccess) runCatching { R2Helper.putObject(key(ctx), JSONObject().put("devices", devices).toString()) }
        // Clear THIS device's portal now-playing entry as well.
        runCatching {
            runBlocking {
                HouseholdPortal.clearNowPlaying(ctx, devId, STALE_MS)
            }
        }
    }

    data class Watcher(
        val deviceId: String,
        val deviceName: String,
        val title: String,
        val kind: String,
        val updatedAtMs: Long,
        val positionMs: Long = 0L,
        val vodId: String = "",
        val containerExt: String = ""
    )

    /** Every OTHER device that's actively playing (fresh entry). */
    fun othersWatching(ctx: Context): List<Watcher> {
        val devId = runCatching { DeviceIdentity.getDeviceId(ctx) }.getOrDefault("")
        val now = System.currentTimeMillis()
        /**
         * A missing object or any read failure means nobody else is shown.
         */
        val raw = runCatching { R2Helper.getObject(key(ctx)) }.getOrNull() ?: return emptyList()
        val arr = runCatching { JSONObject(raw).optJSONArray("devices") }.getOrNull()
            ?: return emptyList()
        val out = ArrayList<Watcher>()
        for (i in 0 until arr.length()) {
            val d = arr.optJSONObject(i) ?: continue
            val id = d.optString("deviceId")
            // Entries without an id are skipped. This device's own id is blank when the lookup
            // failed, so it never matches one of them.
            if (id.isBlank()) continue
            if (id == devId) continue
            // Uses the same freshness rule as the writers, so a TV that stopped refreshing
            // vanishes within 25 s.
            if (now - d.optLong("updatedAtMs") > STALE_MS) continue
            out += Watcher(
                deviceId = id,
                deviceName = d.optString("deviceName", "Another TV"),
                title = d.optString("title"),
                kind = d.optString("kind", "vod"),
                updatedAtMs = d.optLong("updatedAtMs"),
                positionMs = d.optLong("positionMs"),
                vodId = d.optString("vodId"),
                containerExt = d.optString("containerExt")
            )
        }
        return out
    }
    /** The OTHER TV with id [targetDeviceId] on the board, or null when it has
     *  dropped off the board (stale entry) / isn't playing. */
    fun getWatcher(ctx: Context, targetDeviceId: String): Watcher? =
        othersWatching(ctx).firstOrNull { it.deviceId == targetDeviceId }

    // ── Hand-off commands ──────────────────────────────────────────────────
    // Commands are written to the target device's admin RTDB node.
    // Any failure is swallowed.

    /** Write one RTDB command on [targetDeviceId]'s node; returns its id so
     *  the caller can later read the ack. */
    private fun sendCommand(
        targetDeviceId: String,
        cmdType: String,
        params: JSONObject,
        ttlMs: Long
    ): String {
        // A blank target writes nothing, and the empty id makes readAck return null at once.
        if (targetDeviceId.isBlank()) return ""
        val now = System.currentTimeMillis()
        // The id is the lowercased type plus the issue time in ms, e.g. "yield_playback-12345".
        // Two commands of one type issued in the same millisecond share a path, and the second
        // overwrites the first.
        val cmdId = "${cmdType.lowercase()}-$now"
        // expiresAt is issuedAt plus the TTL, e.g. 12345 + 60_000 gives 72345.
        val cmd = JSONObject()
            .put("id", cmdId)
            .put("cmdType", cmdType)
            .put("issuedAt", now)
            .put("expiresAt", now + ttlMs)
            .put("params", params)
        runCatching {
            val transport = FirebaseRtdbTransport(WatchPartyConfig.DB_URL)
            runBlocking {
                transport.put("admin/devices/$targetDeviceId/commands/$cmdId", cmd)
            }
        }
        // The id is returned even when the write failed. readAck then keeps returning null for it.
        return cmdId
    }

    /** Read one command's ack at `admin/devices/{id}/ack/{cmdId}` (null until
     *  the target has written it, or on any failure). */
    fun readAck(targetDeviceId: String, cmdId: String): JSONObject? {
        if (targetDeviceId.isBlank() || cmdId.isBlank()) return null
        return runCatching {
            val transport = FirebaseRtdbTransport(WatchPartyConfig.DB_URL)
            runBlocking {
                transport.get("admin/devices/$targetDeviceId/ack/$cmdId")
            }
        }.getOrNull()
    }

    /** "Back off please" — ask [targetDeviceId] to release its playback.
     *  The command expires after 60s. */
    fun sendYield(ctx: Context, targetDeviceId: String, fromName: String) {
        val params = JSONObject().put("fromName", fromName)
        sendCommand(targetDeviceId, "YIELD_PLAYBACK", params, 60_000L)
    }

    /** "Play here" for a movie, addressed to [targetDeviceId]. Returns the
     *  command id (empty when [targetDeviceId] is blank). */
    fun sendPlayMovie(
        ctx: Context,
        targetDeviceId: String,
        vodId: String,
        title: String,
        coverUrl: String,
        categoryId: String,
        containerExt: String,
        fromName: String,
        resumeSecs: Long = 0L
    ): String {
        val params = JSONObject()
            .put("vodType", "movie")
            .put("vodId", vodId)
            .put("title", title)
            .put("coverUrl", coverUrl)
            .put("categoryId", categoryId)
            .put("containerExt", containerExt)
            .put("fromName", fromName)
            .put("resumeSecs", resumeSecs)
        return sendCommand(targetDeviceId, "PLAY_HERE", params, 90_000L)
    }

    /** Series hand-off — a "play here" command carrying the series id. */
    fun sendOpenSeries(
        ctx: Context,
        targetDeviceId: String,
        seriesId: String,
        title: String,
        categoryId: String,
        fromName: String
    ) {
        val params = JSONObject()
            .put("vodType", "series")
            .put("vodId", seriesId)
            .put("title", title)
            .put("categoryId", categoryId)
            .put("fromName", fromName)
        sendCommand(targetDeviceId, "PLAY_HERE", params, 90_000L)
    }
}
