package com.obrivio.tv.catchup

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent bookmarks for catch-up programmes (favourite + saved).
 * A bookmark is only a long-lived REFERENCE (stream + start offset).
 * When a local copy exists, its path is stored in [Bookmark.savedPath].
 */
object CatchupBookmarkStore {
    data class Bookmark(
        val id: String,            // streamId + "_" + startMs
        val streamId: String,
        val channelName: String,
        val programTitle: String,
        val description: String,
        val startMs: Long,
        val endMs: Long,
        val createdMs: Long,
        val iconUrl: String = "",
        val savedPath: String? = null   // local file path once saved
    ) {
        /** Lifecycle relative to the provider's catch-up availability window. */
        fun state(now: Long, windowMs: Long): State = when {
            // A local copy that still exists on disk outranks every time-based state, so a saved
            // bookmark is never EXPIRED and is never pruned. This touches the file system on each
            // call.
            !savedPath.isNullOrBlank() && File(savedPath).exists() -> State.SAVED
            now < startMs -> State.PENDING
            now < endMs -> State.LIVE
            // For example, with a 72 h window, a programme that ended 61 h ago is EXPIRING (61 ≥
            // 60) and one that ended 72 h ago is EXPIRED. With a window of 12 h or less, every
            // ended, unexpired programme is EXPIRING.
            now - endMs >= windowMs -> State.EXPIRED
            // Within 12 h of running out of the on-demand window.
            now - endMs >= windowMs - EXPIRING_LEAD_MS -> State.EXPIRING
            else -> State.AVAILABLE
        }
        val durationMs: Long get() = (endMs - startMs).coerceAtLeast(0L)
    }

    /** Lifecycle of a bookmark relative to the provider catch-up window. */
    enum class State { PENDING, LIVE, AVAILABLE, EXPIRING, EXPIRED, SAVED }

    /**
     * 12 h is 43,200,000 ms.
     */
    private const val EXPIRING_LEAD_MS = 12 * 3_600_000L
    private const val PREFS = "hudson_catchup_bookmarks_v1"
    private const val KEY_ITEMS = "items"
    private const val KEY_WINDOW_HOURS = "window_hours"

    /** Catch-up availability window in hours. Default 72 h (3 days). */
    const val DEFAULT_WINDOW_HOURS = 72L

    fun idFor(streamId: String, startMs: Long) = "${streamId}_${startMs}"

    fun windowHours(ctx: Context): Long =
        prefs(ctx).getLong(KEY_WINDOW_HOURS, DEFAULT_WINDOW_HOURS)

    fun setWindowHours(ctx: Context, hours: Long) {
        // Stored hours are clamped to 1..720, which is up to 30 days.
        prefs(ctx).edit().putLong(KEY_WINDOW_HOURS, hours.coerceIn(1L, 720L)).apply()
    }

    /** Current availability window in milliseconds. */
    fun windowMs(ctx: Context): Long = windowHours(ctx) * 3_600_000L

    fun all(ctx: Context): List<Bookmark> {
        val raw = prefs(ctx).getString(KEY_ITEMS, null) ?: return emptyList()
        // Unparseable stored JSON reads as no bookmarks. A later persist then replaces the stored
        // items with whatever list it is given.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    /**
     * Bookmarks sorted where the user acts first: currently LIVE on
     * top, then PENDING (starting soon), then AVAILABLE, EXPIRING,
     * SAVED, EXPIRED at the end. Newest first within each group.
     */
    fun allSorted(ctx: Context): List<Bookmark> {
        // The time is captured once so every bookmark is ranked against the same instant.
        val now = System.currentTimeMillis()
        val win = windowMs(ctx)
        // The rank order differs from the enum's declaration order, so sorting by ordinal would
        // change the listing.
        fun rank(s: State) = when (s) {
            State.LIVE -> 0
            State.PENDING -> 1
            State.AVAILABLE -> 2
            State.EXPIRING -> 3
            State.SAVED -> 4
            State.EXPIRED -> 5
        }
        return all(ctx).sortedWith(
            compareBy<Bookmark> { rank(it.state(now, win)) }.thenByDescending { it.startMs }
        )
    }

    fun find(ctx: Context, streamId: String, startMs: Long): Bookmark? =
        all(ctx).firstOrNull { it.id == idFor(streamId, startMs) }

    fun isBookmarked(ctx: Context, streamId: String, startMs: Long): Boolean =
        find(ctx, streamId, startMs) != null

    fun count(ctx: Context): Int = all(ctx).size

    fun add(ctx: Context, b: Bookmark): Bookmark {
        // An existing entry with the same id is replaced, and the new one moves to the end.
        val list = all(ctx).filter { it.id != b.id }.toMutableList()
        list.add(b)
        persist(ctx, list)
        return b
    }

    fun remove(ctx: Context, id: String) {
        persist(ctx, all(ctx).filter { it.id != id })
    }

    /** Toggle: bookmark if absent, remove if present. Returns the new
     *  bookmarked state (true = now bookmarked). */
    fun toggle(ctx: Context, b: Bookmark): Boolean {
        return if (isBookmarked(ctx, b.streamId, b.startMs)) {
            remove(ctx, b.id); false
        } else {
            add(ctx, b); true
        }
    }

    /** Attach/clear the local saved path of a bookmark. */
    fun markSaved(ctx: Context, id: String, path: String?) {
        // An unknown id leaves the entries unchanged, but the list is still rewritten.
        val list = all(ctx).map { if (it.id == id) it.copy(savedPath = path) else it }
        persist(ctx, list)
    }

    /** Drop bookmarks whose catch-up window has elapsed and that have
     *  no existing local copy. Returns the number removed. */
    fun pruneExpired(ctx: Context): Int {
        val now = System.currentTimeMillis()
        val win = windowMs(ctx)
        val kept = all(ctx).filter { it.state(now, win) != State.EXPIRED }
        // count re-reads the stored list, so removed is the stored size minus the survivors.
        val removed = count(ctx) - kept.size
        if (removed > 0) persist(ctx, kept)
        return removed
    }

    private fun persist(ctx: Context, list: List<Bookmark>) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        prefs(ctx).edit().putString(KEY_ITEMS, arr.toString()).apply()
    }

    private fun toJson(b: Bookmark): JSONObject = JSONObject().apply {
        put("id", b.id); put("streamId", b.streamId)
        put("channelName", b.channelName); put("programTitle", b.programTitle)
        put("description", b.description)
        put("startMs", b.startMs); put("endMs", b.endMs); put("createdMs", b.createdMs)
        // A null path is stored as "", and fromJson turns a blank value back into null.
        put("iconUrl", b.iconUrl); put("savedPath", b.savedPath ?: "")
    }

    private fun fromJson(o: JSONObject): Bookmark = Bookmark(
        id = o.optString("id"), streamId = o.optString("streamId"),
        channelName = o.optString("channelName"), programTitle = o.optString("programTitle"),
        description = o.optString("description"),
        startMs = o.optLong("startMs"), endMs = o.optLong("endMs"),
        createdMs = o.optLong("createdMs"), iconUrl = o.optString("iconUrl"),
        savedPath = o.optString("savedPath").ifBlank { null }
    )

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
