package com.obrivio.tv.ui.DVR

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.obrivio.tv.HudsonTvApp
import com.obrivio.tv.admin.RecoveryGuard
import com.obrivio.tv.data.RecordDestinationStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Journal of recordings in progress, so a recording cut short by a crash or
 * restart can be continued.
 *
 * Entries are added with [record] and removed with [clear]. [resumePending]
 * drains the journal and continues every entry whose planned end is still at
 * least [MIN_REMAINING_MS] away, using the remaining wall-clock time as the
 * new duration. Nothing is resumed while safe mode or reduced mode is active.
 *
 * When a recording was continued, a toast is posted.
 */
object DvrResumeJournal {

    /**
     * All entries live as one JSON array string under a single preferences key.
     */
    private const val PREFS = "dvr_resume_journal"
    private const val K_ENTRIES = "entries"

    // Don't bother continuing a recording with less remaining time than this.
    private const val MIN_REMAINING_MS = 3 * 60_000L

    /**
     * Load, modify and save run under this object's lock, so concurrent calls in this process
     * don't drop each other's entries. Duplicate ids are not merged.
     */
    @Synchronized
    fun record(
        ctx: Context, id: String, streamUrl: String, title: String,
        metaJson: String, plannedEndMs: Long,
        dest: String, sessionDir: String
    ) {
        val arr = load(ctx)
        arr.put(JSONObject().apply {
            put("id", id)
            put("url", streamUrl)
            put("title", title)
            put("meta", metaJson)
            put("endMs", plannedEndMs)
            put("dest", dest)
            put("session", sessionDir)
            put("at", System.currentTimeMillis())
        })
        save(ctx, arr)
    }

    @Synchronized
    fun pendingIds(ctx: Context): Set<String> {
        val arr = load(ctx)
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("id")?.takeIf { s -> s.isNotBlank() } }.toSet()
    }

    @Synchronized
    fun clear(ctx: Context, id: String) {
        val arr = load(ctx)
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Removes every entry with this id; an unknown id rewrites the journal unchanged.
            if (o.optString("id") != id) kept.put(o)
        }
        save(ctx, kept)
    }

    /**
     * Continue every still-active orphan. Returns how many were resumed.
     * Consumes the journal even on skip paths so a "too late" recording
     * can't loop.
     */
    @Synchronized
    fun resumePending(ctx: Context): Int {
        val arr = load(ctx)
        if (arr.length() == 0) return 0
        // The journal is emptied before the mode check and before any start. Skipped entries are
        // lost, and a crash while resuming cannot replay the same entries.
        save(ctx, JSONArray()) // consume up front

        // Safe mode or reduced mode: resume nothing.
        if (runCatching {
                // If reading either flag throws, resuming goes ahead as if neither mode were on.
                HudsonTvApp.safeModeActive || RecoveryGuard.isReducedMode()
            }.getOrDefault(false)
        ) {
            Log.w("HUDSONDVR", "resume journal: ${arr.length()} orphan(s) NOT resumed (safe mode)")
            return 0
        }

        val now = System.currentTimeMillis()
        var started = 0
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A missing end reads as 0, which always lands below the threshold and is skipped.
            val plannedEnd = o.optLong("endMs")
            // Example: planned end 21:00 and now 20:50 gives 600000 ms, which is resumed for 10
            // minutes. At 20:58 only 120000 ms remain, below 180000, so it is skipped.
            val remaining = plannedEnd - now
            if (remaining < MIN_REMAINING_MS) continue
            val url = o.optString("url")
            val title = o.optString("title")
            if (url.isBlank() || title.isBlank()) continue
            // A missing or unknown destination name becomes null and is passed on as null.
            val dest = runCatching {
                RecordDestinationStore.Dest.valueOf(o.optString("dest"))
            }.getOrNull()
            // A session directory is only handed on when it still exists and the destination is
            // null, TV or USB.
            val session = o.optString("session").takeIf {
                it.isNotBlank() && File(it).isDirectory &&
                    (dest == null || dest == RecordDestinationStore.Dest.TV ||
                        dest == RecordDestinationStore.Dest.USB)
            }
            DvrRecorder.start(
                context = ctx,
                streamUrl = url,
                channelTitle = title,
                durationMs = remaining,
                metaJson = o.optString("meta"),
                dest = dest,
                resumeSessionDir = session
            )
            started++
            Log.i("HUDSONDVR", "resume journal: continuing '$title' for ${remaining / 60_000}" +
                " more min after restart")
        }
        if (started > 0) {
            // The toast is posted to the main looper because this may run on another thread. It is
            // shown once, however many recordings were resumed.
            Handler(Looper.getMainLooper()).post {
                runCatching {
                    Toast.makeText(ctx.applicationContext,
                        "⏺ Resumed recording after restart",
                        Toast.LENGTH_LONG).show()
                }
            }
        }
        return started
    }

    /**
     * Missing or unparsable data reads as empty; the next save then overwrites it.
     */
    private fun load(ctx: Context): JSONArray = runCatching {
        JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(K_ENTRIES, "[]"))
    }.getOrElse { JSONArray() }

    private fun save(ctx: Context, arr: JSONArray) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(K_ENTRIES, arr.toString()).apply()
    }
}
