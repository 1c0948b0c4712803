package com.obrivio.tv.ui.DVR

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.obrivio.tv.admin.DeviceIdentity
import com.obrivio.tv.admin.R2Helper
import com.obrivio.tv.data.HouseholdIdentity
import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.ui.LivePlaybackManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cross-device "currently recording / in use" state, shared between the household's TVs.
 *
 * Storage: the household R2 room at `dvr/<householdId>/active.json`, an object
 * `{ "devices": [ {deviceId, deviceName, count, updatedAtMs, inUse, id, title, startedAtMs, streamId, liveUrl, recs} ] }`,
 * plus a lighter `dvr/<householdId>/presence.json` with just the presence fields.
 * Each device rewrites only its own entry and keeps the others' fresh ones. Entries
 * older than [STALE_MS] are ignored and dropped. All IO is best-effort and never throws.
 */
object DvrActiveBeacon {

    /**
     * 3 minutes, i.e. 180,000 ms. Readers and writers share this window, so a device that stops
     * publishing drops out of both beacons within 3 minutes.
     */
    private const val STALE_MS = 3 * 60 * 1000L

    /**
     * Another household device currently making a recording, read from `active.json`.
     * Carries what this device needs to offer a tune ([streamId]) and to label the
     * entry ([title]).
     */
    data class RemoteRec(
        val deviceId: String,
        val deviceName: String,
        val title: String,
        val count: Int,
        val startedAtMs: Long,
        val updatedAtMs: Long,
        val streamId: String = "",
        // Whether playback is active on the remote device.
        val inUse: Boolean = false,
        // Each recording on that TV (the entry above is just the newest). Beacons without
        // a recs list fall back to the newest as one show.
        val recs: List<Show> = emptyList(),
    )

    /** One show on a remote recorder (streamId to tune live). */
    data class Show(val streamId: String, val title: String, val startedAtMs: Long)

    /**
     * Lists other household devices that are recording, read from `active.json`. Returns an empty
     * list on read or parse failure and never throws.
     */
    fun fetchOthers(ctx: Context): List<RemoteRec> {
        /**
         * If the id lookup fails, self is empty and no device is excluded as "this device",
         * because blank ids are already skipped below.
         */
        val self = runCatching { DeviceIdentity.getDeviceId(ctx) }.getOrDefault("")
        val raw = runCatching { R2Helper.getObject(key(ctx)) }.getOrNull() ?: return emptyList()
        return runCatching {
            val now = System.currentTimeMillis()
            val arr = JSONObject(raw).optJSONArray("devices") ?: return emptyList()
            val out = mutableListOf<RemoteRec>()
            for (i in 0 until arr.length()) {
                val d = arr.optJSONObject(i) ?: continue
                val otherId = d.optString("deviceId")
                if (otherId.isBlank() || otherId == self) continue
                // An entry without updatedAtMs reads as 0, so it always counts as stale and is
                // skipped.
                if (now - d.optLong("updatedAtMs") > STALE_MS) continue
                val count = d.optInt("count", 0)
                // A device counts as recording if it reports a count OR has any rec in its list.
                val recsArr = d.optJSONArray("recs")
                val recsLen = recsArr?.length() ?: 0
                // A device still counts as recording when count is 0 but recs is non-empty, and
                // the reverse also holds.
                if (count <= 0 && recsLen <= 0) continue   // idle → skip
                // Every recording on that TV; fall back to the single newest entry when
                // the beacon has no recs list.
                val shows = mutableListOf<Show>()
                // Entries in recs that are not objects are skipped, so shows can end up empty even
                // when recsLen > 0. The fallback below covers that case.
                d.optJSONArray("recs")?.let { recs ->
                    for (r in 0 until recs.length()) {
                        val rec = recs.optJSONObject(r) ?: continue
                        shows += Show(rec.optString("streamId"), rec.optString("title"), rec.optLong("startedAtMs"))
                    }
                }
                // This keeps every returned RemoteRec's recs list non-empty.
                if (shows.isEmpty()) shows += Show(d.optString("streamId"), d.optString("title"), d.optLong("startedAtMs"))
                // count is raised to at least 1 because a device may get here through recs alone
                // while reporting count 0.
                out += RemoteRec(
                    deviceId = otherId,
                    deviceName = d.optString("deviceName").ifBlank { "Another TV" },
                    title = d.optString("title"),
                    count = count.coerceAtLeast(1),
                    startedAtMs = d.optLong("startedAtMs"),
                    updatedAtMs = d.optLong("updatedAtMs"),
                    streamId = d.optString("streamId"),
                    inUse = d.optBoolean("inUse", false),
                    recs = shows
                )
            }
            out
        }.getOrDefault(emptyList())
    }

    /**
     * Numeric stream id for a playable [url]: the path file-name when it's numeric,
     * else resolved by matching the URL (without query) against the cached live-channel
     * list. Null when unknown.
     */
    fun streamIdForUrl(ctx: Context, url: String): String? {
        if (url.isBlank()) return null
        val noQuery = url.substringBefore('?').trimEnd('/')
        val tail = noQuery.substringAfterLast('/').substringBeforeLast('.')
        // A tail like "news" or "index" is not numeric, so the lookup falls through to the cached
        // channel list.
        if (tail.isNotBlank() && tail.all { it.isDigit() }) return tail
        return LiveChannelSnapshot.ensureLoaded(ctx)
            .firstOrNull { it.playableUrl.isNotBlank() && it.playableUrl.substringBefore('?') == noQuery }
            ?.streamId
    }

    /** R2 key of the household's active-recordings beacon. */
    private fun key(ctx: Context): String =
        "dvr/${HouseholdIdentity.syncHouseholdId(ctx)}/active.json"

    /** Separate lightweight presence key, written by [publishPresence]. */
    private fun presenceKey(ctx: Context): String =
        "dvr/${HouseholdIdentity.syncHouseholdId(ctx)}/presence.json"

    /** Label for this box: the set Device Name if any, else the model. */
    fun deviceName(ctx: Context): String = runCatching {
        // The user-set name is tried first. An empty or missing setting falls back to the model,
        // then to "Another TV".
        Settings.Global.getString(ctx.contentResolver, "device_name")
            ?.trim()?.takeIf { it.isNotBlank() }
    }.getOrNull() ?: Build.MODEL.orEmpty().ifBlank { "Another TV" }

    /**
     * Publish this device's active recordings to `active.json`. Other devices' fresh
     * entries are kept as-is; this device's entry is replaced, or left out when there
     * are no active recordings.
     */
    fun publish(ctx: Context) {
        // Without a device id this device's entry can't be told apart from others, so nothing is
        // written.
        val me = runCatching { DeviceIdentity.getDeviceId(ctx) }.getOrNull().orEmpty()
        if (me.isBlank()) return
        val recs = runCatching { DvrStateStore.activeRecordings(ctx) }.getOrDefault(emptyList())
        val now = System.currentTimeMillis()
        val read = runCatching { R2Helper.getObject(key(ctx), strict = true) }
        if (read.isFailure) return
        val raw = read.getOrNull()
        val out = JSONArray()
        // Keep OTHER devices' fresh entries.
        if (raw != null) runCatching {
            // If the stored JSON can't be parsed, out stays empty and only this device's entry is
            // written.
            val arr = JSONObject(raw).optJSONArray("devices") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val d = arr.optJSONObject(i) ?: continue
                // This device's old entry is always dropped here. It is re-added below only when
                // it has active recordings.
                if (d.optString("deviceId") == me) continue
                if (now - d.optLong("updatedAtMs") <= STALE_MS) out.put(d)
            }
        }
        // Add this device's entry (top-level fields from the first recording).
        if (recs.isNotEmpty()) {
            // inUse means playback is active on this device, whether or not the recording is being
            // watched.
            val inUse = runCatching { LivePlaybackManager.propCurrentUrl() != null }.getOrDefault(false)
            out.put(JSONObject().apply {
                put("deviceId", me)
                put("deviceName", deviceName(ctx))
                put("count", recs.size)
                put("updatedAtMs", now)
                put("inUse", inUse)
                // The top-level fields mirror the newest recording so readers without recs support
                // still get one show.
                val cur = recs.first()
                put("id", cur.id)
                put("title", cur.title)
                put("startedAtMs", cur.startedAtMs)
                put("streamId", streamIdForUrl(ctx, cur.streamUrl).orEmpty())
                put("liveUrl", DvrLiveHls.liveUrlFor(cur.id).orEmpty())
                // Every active recording.
                put("recs", JSONArray().apply {
                    for (r in recs) put(JSONObject().apply {
                        put("id", r.id)
                        put("streamId", streamIdForUrl(ctx, r.streamUrl).orEmpty())
                        put("title", r.title)
                        put("startedAtMs", r.startedAtMs)
                        put("liveUrl", DvrLiveHls.liveUrlFor(r.id).orEmpty())
                    })
                })
            })
        }
        // The file is written even when out is empty, which clears this device's entry once it
        // stops recording.
        runCatching { R2Helper.putObject(key(ctx), JSONObject().put("devices", out).toString()) }
    }

    /**
     * Lightweight presence write. Refreshes THIS device's entry in the small
     * `presence.json` beacon; other devices drop off once older than [STALE_MS].
     * Also runs [publish] first so `active.json` stays current. Best-effort; never throws.
     */
    fun publishPresence(ctx: Context) {
        // Runs first so callers on the presence path also keep `active.json` fresh. Both files
        // follow the same keep-others, replace-own rule.
        publish(ctx)   // keep active.json current too
        val me = runCatching { DeviceIdentity.getDeviceId(ctx) }.getOrNull().orEmpty()
        if (me.isBlank()) return
        val now = System.currentTimeMillis()
        val inUse = runCatching { LivePlaybackManager.propCurrentUrl() != null }.getOrDefault(false)
        // A failed lookup reports 0, so the box still appears as online but idle.
        val count = runCatching { DvrStateStore.activeRecordings(ctx).size }.getOrDefault(0)
        val read = runCatching { R2Helper.getObject(presenceKey(ctx), strict = true) }
        if (read.isFailure) return
        val raw = read.getOrNull()
        val out = JSONArray()
        if (raw != null) runCatching {
            val arr = JSONObject(raw).optJSONArray("devices") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val d = arr.optJSONObject(i) ?: continue
                if (d.optString("deviceId") == me) continue
                if (now - d.optLong("updatedAtMs") <= STALE_MS) out.put(d)
            }
        }
        // Unlike publish, the entry is always written, even with count 0, so idle boxes appear in
        // fetchOnline.
        out.put(JSONObject().apply {
            put("deviceId", me)
            put("deviceName", deviceName(ctx))
            put("count", count)
            put("updatedAtMs", now)
            put("inUse", inUse)
        })
        runCatching { R2Helper.putObject(presenceKey(ctx), JSONObject().put("devices", out).toString()) }
    }

    /** A household device's live presence. */
    data class Online(
        val deviceId: String,
        val deviceName: String,
        val recording: Boolean,
        val inUse: Boolean,
    )

    /**
     * Other household devices with a FRESH presence beacon (<[STALE_MS]) from
     * `presence.json`, including idle boxes with zero recordings.
     * Best-effort; empty on read failure. This device is excluded by id.
     */
    fun fetchOnline(ctx: Context): List<Online> {
        /**
         * Same exclusion and staleness rules as fetchOthers, but idle devices are kept.
         */
        val self = runCatching { DeviceIdentity.getDeviceId(ctx) }.getOrDefault("")
        val raw = runCatching { R2Helper.getObject(presenceKey(ctx)) }.getOrNull() ?: return emptyList()
        return runCatching {
            val now = System.currentTimeMillis()
            val arr = JSONObject(raw).optJSONArray("devices") ?: return emptyList()
            val out = mutableListOf<Online>()
            for (i in 0 until arr.length()) {
                val d = arr.optJSONObject(i) ?: continue
                val otherId = d.optString("deviceId")
                if (otherId.isBlank() || otherId == self) continue
                if (now - d.optLong("updatedAtMs") > STALE_MS) continue
                out += Online(
                    deviceId = otherId,
                    deviceName = d.optString("deviceName").ifBlank { "Another TV" },
                    recording = d.optInt("count", 0) > 0,
                    inUse = d.optBoolean("inUse", false),
                )
            }
            out
        }.getOrDefault(emptyList())
    }

}
