/*
 * Keeps the set of active recordings as a JSON array in SharedPreferences and derives the UI's
 * recording status from it. activeRecordings parses that array and sorts it, and every write goes
 * through persist, which rewrites the array together with the is_recording, title and start-time
 * keys from the same list. Each mutation reads the whole list, changes it and writes it back.
 * reconcile clears the store when no DvrRecordingService is running and broadcasts
 * ACTION_DVR_STATE_CHANGED to this package.
 */
package com.obrivio.tv.ui.DVR

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

object DvrStateStore {
    private const val PREFS = "hudson_dvr_state_ui_v2"
    private const val KEY_IS_RECORDING = "is_recording"
    private const val KEY_TITLE = "rec_title"
    private const val KEY_STARTED_AT_MS = "started_at_ms"
    private const val KEY_ACTIVE = "active_recordings_v3"
    const val ACTION_DVR_STATE_CHANGED = "com.obrivio.tv.ACTION_DVR_STATE_CHANGED"

    data class Active(val id: String, val title: String, val startedAtMs: Long, val streamUrl: String = "")

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun activeRecordings(context: Context): List<Active> {
        /**
         * A missing key reads as "[]", and JSON that fails to parse becomes an empty array, so
         * callers get an empty list instead of an exception.
         */
        val raw = prefs(context).getString(KEY_ACTIVE, "[]") ?: ""
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        val out = ArrayList<Active>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").trim()
            // Entries without an id are skipped here, so the next persist drops them from storage.
            if (id.isBlank()) continue
            out += Active(
                id = id,
                title = o.optString("title").trim(),
                startedAtMs = o.optLong("startedAt", 0L),
                streamUrl = o.optString("url"),
            )
        }
        /**
         * Sorting oldest first makes firstOrNull in getTitle and getStartedAtMs return the
         * earliest recording, the same one persist uses for the title and start-time keys.
         */
        return out.sortedBy { it.startedAtMs }
    }

    fun activeCount(context: Context): Int = activeRecordings(context).size

    fun isRecording(context: Context): Boolean = activeRecordings(context).isNotEmpty()

    fun getTitle(context: Context): String = activeRecordings(context).firstOrNull()?.title ?: ""

    fun getStartedAtMs(context: Context): Long =
        activeRecordings(context).firstOrNull()?.startedAtMs ?: 0L

    fun addActive(context: Context, id: String, startedAtMs: Long, title: String, streamUrl: String = "") {
        if (id.isBlank()) return
        // Filtering by id first keeps ids unique, so adding an existing id replaces that entry. A
        // negative start time is stored as 0.
        val next = activeRecordings(context)
            .filterNot { it.id == id }
            .plus(Active(id, title, startedAtMs.coerceAtLeast(0L), streamUrl))
        persist(context, next)
    }

    fun removeActive(context: Context, id: String) {
        if (id.isBlank()) return
        persist(context, activeRecordings(context).filterNot { it.id == id })
    }

    private fun persist(context: Context, list: List<Active>) {
        val arr = JSONArray()
        for (item in list) {
            arr.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("title", item.title)
                    put("startedAt", item.startedAtMs)
                    put("url", item.streamUrl)
                }
            )
        }
        // The extra keys come from the same list: with starts at 500 and 200, started_at_ms is 200
        // and rec_title is the title of that entry; an empty list writes false, 0 and "".
        prefs(context).edit()
            .putString(KEY_ACTIVE, arr.toString())
            .putBoolean(KEY_IS_RECORDING, list.isNotEmpty())
            .putLong(KEY_STARTED_AT_MS, list.minOfOrNull { it.startedAtMs } ?: 0L)
            .putString(KEY_TITLE, list.minByOrNull { it.startedAtMs }?.title ?: "")
            .apply()
    }

    fun setRecording(context: Context, recording: Boolean) {
        // Passing true has no effect; entries are only created by addActive and
        // setRecordingStarted.
        if (!recording) setRecordingStopped(context)
    }

    fun setStartedAtMs(context: Context, startedAtMs: Long) {
        // Align the first active recording's startedAt.
        val currentList = activeRecordings(context)
        if (currentList.isEmpty()) return
        val first = currentList.first()
        // The entry rewritten is the earliest one. It keeps its streamUrl, and
        // the list is re-sorted on the next read.
        persist(context, listOf(first.copy(startedAtMs = startedAtMs)) + currentList.drop(1))
    }

    fun setRecordingStarted(context: Context, startedAtMs: Long, title: String = "") {
        // Legacy start path: reset active list to this single recording.
        persist(context, listOf(Active("legacy_$startedAtMs", title, startedAtMs)))
    }

    fun setRecordingStopped(context: Context) {
        persist(context, emptyList())
    }

    /** True if a DvrRecordingService instance is currently running. */
    private fun isRecordingServiceRunning(context: Context): Boolean {
        // Any failure here reports the service as not running, which lets reconcile clear the
        // stored state.
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            @Suppress("DEPRECATION")
            am.getRunningServices(Int.MAX_VALUE)
                    .any { it.service.className == DvrRecordingService::class.java.name }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Cleanup: if the store claims we're recording but no recording service is running,
     * flip to not-recording and broadcast a state change. Returns true if state was reset.
     */
    fun reconcile(context: Context): Boolean {
        // The stored list is checked first, so the system service is queried only when the store
        // reports a recording.
        if (!isRecording(context)) return false
        if (isRecordingServiceRunning(context)) return false
        setRecordingStopped(context)
        // setPackage limits the broadcast to receivers in this app.
        context.sendBroadcast(Intent(ACTION_DVR_STATE_CHANGED).setPackage(context.packageName))
        return true
    }
}
