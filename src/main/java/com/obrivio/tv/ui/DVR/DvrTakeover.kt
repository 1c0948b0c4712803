package com.obrivio.tv.ui.DVR

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.obrivio.tv.admin.DeviceIdentity
import com.obrivio.tv.admin.R2Helper
import com.obrivio.tv.data.FollowRuleScanner
import com.obrivio.tv.data.HouseholdIdentity
import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.guide.TvGuideEpgManager
import org.json.JSONObject

/**
 * Multi-TV recording HANDOFF.
 *
 * A TV that is recording a show and is about to stop publishes a takeover request to R2
 * with how much recording remains. Another TV polls the request; if the request is fresh,
 * unclaimed and the show is in its own channel lineup, it claims the handoff and starts
 * recording the same channel.
 *
 * Rules:
 *  - Never hand off a recording with less than [MIN_REMAINING_MS] left.
 *  - Only ONE receiver claims it (atomic-ish via read-back verify).
 *
 * Claim JSON at `dvr/<id>/takeover.json`:
 *   { streamId, channelName, title, endMs, meta, from, fromName, reason, at,
 *     claimedBy, claimedName, claimedAt }
 *
 * Everything here is best-effort.
 */
object DvrTakeover {

    private const val MIN_REMAINING_MS = 5 * 60 * 1000L        // 5 min floor
    private const val REQUEST_TTL_MS = 45 * 60 * 1000L         // claim expires 45 min after it was posted
    private const val POLL_THROTTLE_MS = 60 * 1000L            // receiver polls at most once a minute

    /**
     * One key per household, so a new request overwrites any earlier one, claimed or not.
     */
    private fun key(ctx: Context) = "dvr/${HouseholdIdentity.dvrHouseholdId(ctx)}/takeover.json"

    /**
     * Shared by every caller in the process; starting at 0 lets the first call poll.
     */
    @Volatile private var lastPollMs = 0L

    /**
     * Sender side: this TV is recording [title] until [endMs] and is about to stop for
     * [reason]. Post a takeover claim if enough of the show remains. Returns true if a
     * claim was posted.
     */
    fun requestHandoff(
        ctx: Context,
        streamUrl: String,
        title: String,
        metaJson: String,
        endMs: Long,
        reason: String
    ): Boolean {
        val remainingMs = endMs - System.currentTimeMillis()
        if (remainingMs < MIN_REMAINING_MS) return false
        // No request is posted without a stream id; the channel name comes from the metadata and
        // may be empty.
        val streamId = runCatching { DvrActiveBeacon.streamIdForUrl(ctx, streamUrl) }.getOrNull()
        if (streamId.isNullOrBlank()) return false
        val meta = runCatching { DvrMeta.fromJson(metaJson) }.getOrNull()
        val from = runCatching { DeviceIdentity.getDeviceId(ctx) }.getOrDefault("")
        return runCatching {
            val o = JSONObject().apply {
                put("streamId", streamId)
                put("channelName", meta?.channel ?: "")
                put("title", title)
                put("endMs", endMs)
                put("meta", metaJson)
                put("from", from)
                put("fromName", DvrActiveBeacon.deviceName(ctx))
                put("reason", reason)
                put("at", System.currentTimeMillis())
                // An empty claimedBy marks the request open; both sides test it with isNotBlank.
                put("claimedBy", "")
            }
            if (!R2Helper.putObject(key(ctx), o.toString())) return false
            Log.i("HUDSONDVR", "takeover requested: '$title' remaining=${remainingMs / 60000}min ($reason)")
            true
        }.getOrElse { false }
    }

    /**
     * Sender side: poll for up to [timeoutMs] for a receiver taking the show over.
     * Returns the claimant's name, or null if nobody claimed it (or the wait was interrupted).
     */
    fun awaitClaim(ctx: Context, timeoutMs: Long = 135_000L, pollMs: Long = 4_000L): String? {
        // The 135 s default at 4 s per poll gives about 34 reads, spanning at least two one-minute
        // receiver polls plus their 1.5 s verify.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val o = runCatching {
                R2Helper.getObject(key(ctx))?.let { JSONObject(it) }
            }.getOrNull()
            if (o != null && o.optString("claimedBy").isNotBlank()) {
                // A claim with no claimedName still counts.
                return o.optString("claimedName").ifBlank { "another TV" }
            }
            // An interrupt ends the wait with null, as if nobody claimed.
            try { Thread.sleep(pollMs) } catch (e: InterruptedException) { break }
        }
        return null
    }

    /**
     * Receiver side: if a fresh, unclaimed claim from another TV exists for a channel in
     * THIS TV's lineup, claim it and start a recording here.
     * Safe to call often; it self-throttles to one poll per minute.
     */
    fun pollAndClaim(ctx: Context): Boolean {
        val now = System.currentTimeMillis()
        // The throttle is stamped before the read, so a failed fetch still uses up the minute.
        if (now - lastPollMs < POLL_THROTTLE_MS) return false
        lastPollMs = now

        val raw = runCatching { R2Helper.getObject(key(ctx)) }.getOrNull() ?: return false
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return false
        val myId = runCatching { DeviceIdentity.getDeviceId(ctx) }.getOrDefault("")

        val endMs = o.optLong("endMs")
        // A missing endMs reads as 0, so remaining goes negative and the request is rejected.
        val remaining = endMs - now

        // Fresh, unclaimed, not from me, still at least 4 min of show left?
        if (o.optString("claimedBy").isNotBlank()) return false
        if (o.optString("from").isBlank() || o.optString("from") == myId) return false
        // A missing "at" reads as 0 and counts as expired.
        if (now - o.optLong("at") > REQUEST_TTL_MS) return false
        // Four minutes here against the sender's 5-minute floor leaves about a minute for the
        // request to wait for a receiver poll.
        if (remaining < 240_000L) return false
        // A blank id could not be confirmed on read-back, since a blank claimedBy means unclaimed.
        if (myId.isBlank()) return false

        val streamId = o.optString("streamId")

        // Find the matching channel in this TV's lineup, by stream id first, then by name.
        val channels = LiveChannelSnapshot.ensureLoaded(ctx)
        val channel = channels.firstOrNull {
            // The posted stream id may be either this channel's EPG key or its raw stream id.
            TvGuideEpgManager.epgKeyFor(it) == streamId || it.streamId == streamId
        } ?: channels.firstOrNull {
            o.optString("channelName").isNotBlank() &&
                it.name.equals(o.optString("channelName"), ignoreCase = true)
        } ?: return false

        val myUrl = runCatching { FollowRuleScanner.liveUrl(ctx, channel) }.getOrDefault("")
        if (myUrl.isBlank()) return false

        // ── Claim it (write our name in, then read back to confirm we won the race) ──
        val claimed = runCatching {
            o.put("claimedBy", myId)
            o.put("claimedName", DvrActiveBeacon.deviceName(ctx))
            o.put("claimedAt", now)
            R2Helper.putObject(key(ctx), o.toString())
            true
        }.getOrDefault(false)
        if (!claimed) return false

        // Ownership goes to whichever device id is stored 1.5 s after writing.
        Thread.sleep(1_500)
        val verify = runCatching { R2Helper.getObject(key(ctx)) }.getOrNull() ?: return false
        val confirmedBy = runCatching { JSONObject(verify).optString("claimedBy") }.getOrNull()
        if (confirmedBy != myId) return false   // another TV beat us to it

        // ── We own it: start recording the same channel here ──
        val title = o.optString("title").ifBlank { channel.name }
        // The duration is the time left at poll time, so it also covers the 1.5 s wait.
        DvrRecorder.start(ctx, myUrl, title, remaining, o.optString("meta"))
        Log.i("HUDSONDVR", "takeover CLAIMED: '$title' from ${o.optString("fromName")} remaining=${remaining / 60000}min")

        // Toasts need the main thread; this method sleeps, so it runs off it.
        Handler(Looper.getMainLooper()).post {
            runCatching {
                Toast.makeText(
                    ctx, "⏺ Picked up “$title” from ${o.optString("fromName")} — recording the rest here",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        return true
    }
}
