package com.obrivio.tv.ui.DVR

import android.content.Context
import android.util.Log
import com.obrivio.tv.admin.R2Helper
import com.obrivio.tv.data.EntitlementStore
import com.obrivio.tv.data.HouseholdIdentity
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chase-play: mirrors the segments of an in-progress recording to a
 * LIVE-ONLY HLS path under `dvr/<household>/live/<recId>/...` in R2, so
 * playback can follow the recording close to its live edge.
 *
 * This layer only reads the segment files from disk. A failed tick is logged
 * and never propagates out of the mirror.
 *
 * Segments upload under a monotonically increasing local sequence number that
 * never reuses an index. The newest file on disk is skipped, as it may still
 * be written. The playlist is rewritten whenever a tick uploaded a segment.
 * On teardown the live URL is dropped and the uploaded segments, the playlist
 * and anything else under the live prefix are deleted best-effort.
 *
 * Kill-switch: [enabled] false disables the layer (no uploads, no live URL).
 */
object DvrLiveHls {

    private const val TAG = "DvrLiveHls"

    /** Kill-switch. false = layer fully dark. */
    @Volatile var enabled: Boolean = true

    /** Per-recording live playlist URL (signed R2 GET).
     *  Present only while the mirror for that recording is running. */
    private val liveUrls = ConcurrentHashMap<String, String>()
    fun liveUrlFor(recId: String): String? = liveUrls[recId]

    private fun householdId(ctx: Context): String = HouseholdIdentity.dvrHouseholdId(ctx)

    private fun baseKey(ctx: Context, recId: String) =
        "dvr/${householdId(ctx)}/live/$recId"

    private fun segKey(ctx: Context, recId: String, seq: Int) =
        "${baseKey(ctx, recId)}/seg-${"%06d".format(seq)}.ts"

    private fun playlistKey(ctx: Context, recId: String) =
        "${baseKey(ctx, recId)}/live.m3u8"

    /**
     * Start the live-edge mirror for one in-progress recording. Returns the
     * job; cancelling it tears down the live objects.
     * No-op (returns null, nothing uploaded) when [enabled] is false OR the
     * household has no Cloud DVR entitlement (or the check fails).
     */
    fun startMirror(
        ctx: Context,
        recId: String,
        segDir: File,
        prefix: String,
    ): Job? {
        if (!enabled) return null
        val entitled = runCatching { EntitlementStore.hasCloudDvr(ctx) }.getOrDefault(false)
        if (!entitled) return null

        // This scope is not tied to the caller; the mirror runs until the returned job is
        // cancelled.
        return CoroutineScope(Dispatchers.IO).launch {
            var nextSeq = 0
            // segment name -> assigned live seq, for this session.
            val uploaded = LinkedHashMap<String, Int>()
            try {
                while (isActive) {
                    delay(2_000)
                    try {
                        // Live edge = the segments currently on disk MINUS the
                        // newest, which may still be being written.
                        val candidates = segDir.listFiles { f ->
                            f.isFile && f.name.startsWith(prefix) && f.name.endsWith(".ts")
                        }?.sortedBy { it.name }.orEmpty().let {
                            // Dropping the newest file means a single file on disk yields nothing;
                            // with a.ts, b.ts and c.ts only a.ts and b.ts are candidates this
                            // tick.
                            if (it.size > 1) it.dropLast(1) else emptyList()
                        }
                        var changed = false
                        for (f in candidates) {
                            // Files are tracked by name, so a file that grows after its upload is
                            // never re-sent.
                            if (uploaded.containsKey(f.name)) continue
                            // Empty files are skipped for now and picked up once they have data.
                            if (f.length() <= 0) continue
                            // The sequence number advances only after a successful upload, so a
                            // failed put leaves no gap: the tick stops there, and the failed file
                            // is retried with the same number on a later tick.
                            val seq = nextSeq
                            if (R2Helper.putFileStreaming(segKey(ctx, recId, seq), "video/mp2t", f)) {
                                uploaded[f.name] = seq
                                nextSeq++
                                changed = true
                            } else {
                                break
                            }
                        }
                        if (changed) {
                            R2Helper.putObject(playlistKey(ctx, recId), buildPlaylist(uploaded.values))
                            // The playlist key stays the same for the whole session, so the URL is
                            // signed once and later rewrites are served through it.
                            if (liveUrls[recId] == null) {
                                R2Helper.signedGetForPlayer(playlistKey(ctx, recId))?.let { pair ->
                                    liveUrls[recId] = pair.first
                                    Log.i(TAG, "chase-play live for $recId (${uploaded.size} seg)")
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        // A failed tick is only logged; the mirror keeps running.
                        Log.w(TAG, "mirror tick failed (recording unaffected): ${t.message}")
                    }
                }
            } finally {
                // Teardown also runs on cancellation. NonCancellable lets the
                // suspending cleanup run despite the job being cancelled.
                liveUrls.remove(recId)
                withContext(NonCancellable) {
                    // Each delete has its own runCatching so one failure does not stop the rest;
                    // the outer one also covers a failing playlist delete or listing.
                    runCatching {
                        for (seq in uploaded.values) {
                            runCatching { R2Helper.deleteObject(segKey(ctx, recId, seq)) }
                        }
                        R2Helper.deleteObject(playlistKey(ctx, recId))
                        // Sweep anything left under the live prefix.
                        R2Helper.listObjects("${baseKey(ctx, recId)}/")?.forEach { obj ->
                            runCatching { R2Helper.deleteObject(obj.key) }
                        }
                        Log.i(TAG, "chase-play cleaned up for $recId")
                    }
                }
            }
        }
    }

    /**
     * Build a plain rolling live playlist over the uploaded window, in local
     * sequence order, without #EXT-X-ENDLIST. Segment names are the R2 keys'
     * basenames, resolved relative to the playlist URL.
     */
    private fun buildPlaylist(window: Collection<Int>): String {
        val sb = StringBuilder()
        sb.append("#EXTM3U\n")
        sb.append("#EXT-X-VERSION:3\n")
        sb.append("#EXT-X-TARGETDURATION:5\n")
        // The window is never trimmed and always starts at 0, so the playlist lists every segment
        // uploaded in this session.
        sb.append("#EXT-X-MEDIA-SEQUENCE:0\n")
        for (seq in window.sorted()) {
            sb.append("#EXTINF:4.0,\n")
            // This must match the basename built by segKey, for example seq 7 gives seg-000007.ts.
            sb.append("seg-${"%06d".format(seq)}.ts\n")
        }
        return sb.toString()
    }
}
