package com.obrivio.tv.data

import android.content.Context
import com.obrivio.tv.admin.AdminChatManager
import com.obrivio.tv.ui.DVR.DvrStateStore
import com.obrivio.tv.ui.SeriesNewStore
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Read-only aggregator for the bell inbox. It pulls from the app's existing
 * state stores.
 *
 *   • NEW_EPISODE → SeriesNewStore.isSeriesNew (pending count + detection time)
 *   • DVR         → DvrStateStore active recording
 *   • MESSAGE     → cached Hudson→customer messages (admin chat)
 *
 * Each completely separate source is wrapped in runCatching so a missing/
 * garbage store can't crash or blank the inbox. Read-state is a local
 * "seen" id set; unread = item not in the seen set.
 */
object NotificationCenter {

    private const val PREFS = "hudson_notifications"
    private const val KEY_SEEN = "seen_ids"

    enum class Kind { NEW_EPISODE, DVR, MESSAGE }

    data class Notif(
        val id: String,
        val kind: Kind,
        val title: String,
        val subtitle: String,
        /** detection / received time, epoch millis — drives newest-first sort */
        val timestampMs: Long,
    )

    /**
     * Aggregate every source into one list, newest first. Each source is
     * isolated: a failure in one never breaks the others.
     */
    fun collect(ctx: Context): List<Notif> {
        val out = ArrayList<Notif>(32)

        // ── New episodes: followed series the existing SeriesNewStore flags new ──
        runCatching {
            val store = SeriesNewStore(ctx)
            val followed = AppPreferences.get(ctx).seriesFollowedIds
            if (followed.isNotEmpty()) {
                val db = VodDatabase.get(ctx)
                for (seriesId in followed) {
                    // A store that throws is treated as "not new", so one bad series is skipped
                    // without dropping the rest.
                    val isNew = runCatching { store.isSeriesNew(seriesId) }.getOrDefault(false)
                    if (!isNew) continue
                    // Falls back to 1 if the count can't be read, which gives the singular "New
                    // episode ready" subtitle.
                    val count = runCatching { store.pendingCount(seriesId) }.getOrDefault(1)
                    val rawName = runCatching {
                        db.findById("primary-xtream", "series", seriesId)?.name
                    }.getOrNull()
                    // Used when the lookup fails or finds no row, so a new episode still appears
                    // with a generic title.
                    val show = rawName?.let { cleanTitle(it) } ?: "A followed show"
                    val subtitle = if (count > 1) "$count new episodes ready" else "New episode ready"
                    // A missing detection time becomes 0, which sorts the item to the bottom of
                    // the inbox.
                    val ts = runCatching { store.detectedAtMs(seriesId) }.getOrDefault(0L)
                    out.add(Notif("newep:$seriesId", Kind.NEW_EPISODE, show, subtitle, ts))
                }
            }
        }

        // ── Recordings currently in progress ──
        runCatching {
            for (r in DvrStateStore.activeRecordings(ctx)) {
                out.add(
                    Notif(
                        id = "dvr:${r.id}",
                        kind = Kind.DVR,
                        title = "Recording now",
                        subtitle = cleanTitle(r.title),
                        timestampMs = r.startedAtMs,
                    ),
                )
            }
        }

        // ── Messages Hudson sent to the customer ──
        runCatching {
            for (m in AdminChatManager.getCachedMessages(ctx)) {
                // Only messages sent by the admin side are shown. The customer's own messages are
                // skipped.
                if (m.sender != "ADMIN") continue
                out.add(
                    Notif(
                        id = "msg:${m.id}",
                        kind = Kind.MESSAGE,
                        title = "Message from Hudson",
                        subtitle = m.text.trim().take(140),
                        timestampMs = parseTs(m.timestamp),
                    ),
                )
            }
        }

        /**
         * The sort is stable, so items with equal timestamps stay in source order: episodes, then
         * recordings, then messages.
         */
        return out.sortedByDescending { it.timestampMs }
    }

    fun unreadCount(ctx: Context): Int {
        val seen = seenIds(ctx)
        // Rebuilds the whole inbox from every source on each call.
        return collect(ctx).count { it.id !in seen }
    }

    /**
     * Checks only the seen set, so an id that is not in the current inbox still reports as unread.
     */
    fun isUnread(ctx: Context, id: String): Boolean = id !in seenIds(ctx)

    /** Mark every item currently in the inbox as seen → unread count drops to 0. */
    fun markAllRead(ctx: Context) {
        // Replaces the seen set instead of adding to it. Ids that have left the inbox are
        // forgotten and show as unread if they come back.
        val ids = collect(ctx).map { it.id }.toHashSet()
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_SEEN, ids).apply()
    }

    private fun seenIds(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_SEEN, emptySet()) ?: emptySet()

    /** Strip everything up to the first " - " provider prefix and trailing "(year)" / "- S01E01…". */
    private fun cleanTitle(raw: String): String =
        raw.replace(Regex("\\s*-\\s*S\\d+E\\d+.*$", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\s*\\((?:19|20)\\d{2}\\)\\s*$"), "")
            .let { it.substringAfter(" - ", it) }
            .trim()

    /**
     * A purely numeric string is taken as epoch millis. Otherwise it is read as a local time in
     * the device's zone, and anything unparsable becomes 0.
     */
    private fun parseTs(ts: String): Long {
        ts.toLongOrNull()?.let { return it }
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(ts)?.time
        }.getOrNull() ?: 0L
    }
}
