package com.obrivio.tv.guide

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.obrivio.tv.guide.TvGuideEpgManager.GuideProgram

/**
 * Persisted EPG store carrying the XMLTV detail fields
 * (description, rating, episode, archive flag, icon, sub-title, category).
 *
 * EPG is a *cache*, so onUpgrade wipes the tables and rebuilds them.
 */
class EpgDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    override fun onConfigure(db: SQLiteDatabase) {
        // WAL lets readers proceed while a writer is active.
        runCatching { db.enableWriteAheadLogging() }
        // With WAL, NORMAL skips the sync on each commit. A power loss can drop the latest
        // commits, but the file stays consistent.
        runCatching { db.execSQL("PRAGMA synchronous=NORMAL") }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE programs (
                streamId   TEXT    NOT NULL,
                startMs    INTEGER NOT NULL,
                endMs      INTEGER NOT NULL,
                title      TEXT    NOT NULL DEFAULT '',
                descr      TEXT    NOT NULL DEFAULT '',
                rating     TEXT    NOT NULL DEFAULT '',
                episodeNum TEXT    NOT NULL DEFAULT '',
                hasArchive INTEGER NOT NULL DEFAULT 0,
                iconUrl    TEXT    NOT NULL DEFAULT '',
                subTitle   TEXT    NOT NULL DEFAULT '',
                category   TEXT    NOT NULL DEFAULT ''
            )""".trimIndent()
        )
        // Covers the streamId-with-time-range lookups. Title and category searches cannot use this
        // index.
        db.execSQL("CREATE INDEX idx_prog_stream_time ON programs(streamId, startMs, endMs)")
        db.execSQL(
            """CREATE TABLE channel_meta (
                streamId      TEXT PRIMARY KEY,
                lastFetchedAt INTEGER NOT NULL DEFAULT 0,
                hasData       INTEGER NOT NULL DEFAULT 0,
                maxEndMs      INTEGER NOT NULL DEFAULT 0
            )""".trimIndent()
        )
    }

    /**
     * Every cached program and channel_meta row is lost on a version bump. The next fetch must
     * repopulate them.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Cache-only data: wipe and recreate.
        db.execSQL("DROP TABLE IF EXISTS programs")
        db.execSQL("DROP TABLE IF EXISTS channel_meta")
        onCreate(db)
    }

    // ------------------------------------------------------------- writes

    fun upsertChannel(streamId: String, programs: List<GuideProgram>, now: Long) {
        // try/finally ends any open transaction regardless of failure,
        // before the exception propagates.
        val db = writableDatabase
        // writeChannelLocked assumes an open transaction; keep it inside this bracket.
        db.beginTransaction()
        try {
            writeChannelLocked(db, streamId, programs, now)
            db.setTransactionSuccessful()
        } finally {
            runCatching { db.endTransaction() }
        }
    }

    fun upsertChannels(byStream: Map<String, List<GuideProgram>>, now: Long) {
        // An empty map returns before the writable database is opened.
        if (byStream.isEmpty()) return
        // Same try/finally bracket as upsertChannel().
        val db = writableDatabase
        db.beginTransaction()
        try {
            for ((streamId, programs) in byStream) writeChannelLocked(db, streamId, programs, now)
            db.setTransactionSuccessful()
        } finally {
            runCatching { db.endTransaction() }
        }
    }

    private fun writeChannelLocked(
        db: SQLiteDatabase,
        streamId: String,
        programs: List<GuideProgram>,
        now: Long,
    ) {
        // Empty incremental responses should not destroy a cached timeline.
        if (programs.isEmpty()) {
            // Only an empty list for a channel already flagged hasData=1 takes this path. An empty
            // list with no cached data falls through, so the channel is recorded with hasData=0
            // and maxEndMs=0.
            val hasExisting = db.rawQuery(
                "SELECT hasData FROM channel_meta WHERE streamId=? LIMIT 1",
                arrayOf(streamId),
            ).use { c -> c.moveToFirst() && c.getInt(0) == 1 }
            if (hasExisting) {
                val metaOnly = ContentValues().apply {
                    put("streamId", streamId)
                    put("lastFetchedAt", now)
                }
                db.update("channel_meta", metaOnly, "streamId=?", arrayOf(streamId))
                return
            }
        }

        // This is a full replacement, not a merge: every cached row for the channel goes before
        // the new list is inserted. Callers wrap this in a transaction, so the delete and the
        // inserts commit together or not at all.
        db.delete("programs", "streamId=?", arrayOf(streamId))

        var maxEnd = 0L
        val cv = ContentValues()
        for (p in programs) {
            cv.clear()
            cv.put("streamId", streamId)
            cv.put("startMs", p.startMs)
            cv.put("endMs", p.endMs)
            cv.put("title", p.title)
            cv.put("descr", p.description)
            cv.put("rating", p.rating)
            cv.put("episodeNum", p.episodeNum)
            cv.put("hasArchive", if (p.hasArchive) 1 else 0)
            cv.put("iconUrl", p.iconUrl)
            cv.put("subTitle", p.subTitle)
            cv.put("category", p.category)
            db.insert("programs", null, cv)
            // maxEndMs is the latest end time, not the last row's end, since input order is not
            // assumed. For example, ends of 1000, 3000 and 2000 store 3000. It stays 0 when no
            // program ends after 0.
            if (p.endMs > maxEnd) maxEnd = p.endMs
        }
        cv.clear()
        cv.put("streamId", streamId)
        cv.put("lastFetchedAt", now)
        cv.put("hasData", if (programs.isNotEmpty()) 1 else 0)
        cv.put("maxEndMs", maxEnd)
        // streamId is the primary key, so REPLACE overwrites the whole meta row. Any column not
        // put here would fall back to its default.
        db.insertWithOnConflict("channel_meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun clearAll() {
        runCatching {
            val db = writableDatabase
            db.delete("programs", null, null)
            db.delete("channel_meta", null, null)
        }
    }

    /**
     * Delete every program that ended before [olderThanMs] across ALL channels,
     * and clear the hasData flag on channels that have no programmes remaining.
     *
     * Returns the number of program rows deleted, or 0 if the delete fails.
     */
    fun pruneOlderThan(olderThanMs: Long): Int {
        // If the delete itself throws, 0 is returned. If a later statement throws, the delete
        // count is still returned.
        var deleted = 0
        runCatching {
            val db = writableDatabase
            // The comparison is strict, so a program ending exactly at olderThanMs is kept.
            deleted = db.delete("programs", "endMs < ?", arrayOf(olderThanMs.toString()))
            // Channels left without any programme rows lose their hasData flag.
            db.execSQL(
                """UPDATE channel_meta SET hasData = 0
                   WHERE streamId NOT IN (SELECT DISTINCT streamId FROM programs)"""
            )
            // VACUUM rewrites the file, freeing deleted pages back to the OS;
            // only worth it after a large delete.
            if (deleted > VACUUM_ROW_THRESHOLD) db.execSQL("VACUUM")
        }
        return deleted
    }

    // -------------------------------------------------------------- reads

    /**
     * Search/browse result row: the owning [streamId] plus the programme's
     * title, times and text detail fields.
     */
    data class TitleHit(
        val streamId: String,
        val title: String,
        val startMs: Long,
        val endMs: Long,
        val category: String = "",
        val descr: String = "",
        val subTitle: String = "",
        val episodeNum: String = "",
        val rating: String = "",
    )

    fun programsInWindow(streamId: String, startMs: Long, endMs: Long): List<GuideProgram> {
        val out = ArrayList<GuideProgram>(16)
        runCatching {
            // This is an overlap test against a half-open window. A program ending exactly at
            // startMs, or starting exactly at endMs, is excluded. For example, window 100..200
            // matches 50..150 and 150..250 but not 50..100.
            readableDatabase.rawQuery(
                "SELECT startMs,endMs,title,descr,rating,episodeNum,hasArchive,iconUrl,subTitle,category " +
                    "FROM programs WHERE streamId=? AND endMs>? AND startMs<? ORDER BY startMs",
                arrayOf(streamId, startMs.toString(), endMs.toString()),
            ).use { c -> while (c.moveToNext()) out.add(rowToProgram(c)) }
        }
        return out
    }

    /**
     * The limit is bound as a string parameter. Rows come back in startMs order, so the earliest
     * programs are kept.
     */
    fun programsFor(streamId: String, limit: Int = 64): List<GuideProgram> {
        val out = ArrayList<GuideProgram>(limit)
        runCatching {
            readableDatabase.rawQuery(
                "SELECT startMs,endMs,title,descr,rating,episodeNum,hasArchive,iconUrl,subTitle,category " +
                    "FROM programs WHERE streamId=? ORDER BY startMs LIMIT ?",
                arrayOf(streamId, limit.toString()),
            ).use { c -> while (c.moveToNext()) out.add(rowToProgram(c)) }
        }
        return out
    }

    /**
     * Batched [programsFor] for many channels, one query per chunk of ids,
     * grouped by streamId and capped at [limitPerChannel] programmes per channel.
     *
     * Result is a map keyed by streamId with an entry ALWAYS present for
     * every input id (empty list if no cached programmes), so callers can
     * rely on `result[id] != null` meaning "we looked, nothing there".
     */
    fun programsForMany(
        streamIds: Collection<String>,
        limitPerChannel: Int = 64,
    ): Map<String, List<GuideProgram>> {
        if (streamIds.isEmpty()) return emptyMap()
        val out = HashMap<String, MutableList<GuideProgram>>(streamIds.size)
        // Chunk to stay under SQLite's 999 host-parameter limit.
        for (chunk in streamIds.toList().chunked(900)) {
            val placeholders = chunk.joinToString(",") { "?" }
            // A failing chunk is skipped silently. Its ids still get empty lists below, the same
            // as ids with no programs.
            runCatching {
                readableDatabase.rawQuery(
                    "SELECT streamId,startMs,endMs,title,descr,rating,episodeNum,hasArchive,iconUrl,subTitle,category " +
                        "FROM programs WHERE streamId IN ($placeholders) " +
                        "ORDER BY streamId,startMs",
                    chunk.toTypedArray(),
                ).use { c ->
                    while (c.moveToNext()) {
                        val sid = c.getString(0)
                        val list = out.getOrPut(sid) { ArrayList() }
                        // Rows arrive ordered by streamId then startMs, so the cap keeps each
                        // channel's earliest programs. Rows beyond the cap are still read from the
                        // cursor and dropped.
                        if (list.size < limitPerChannel) {
                            list.add(
                                GuideProgram(
                                    title = EpgStrings.intern(c.getString(3)),
                                    description = EpgStrings.intern(c.getString(4)),
                                    startMs = c.getLong(1),
                                    endMs = c.getLong(2),
                                    rating = EpgStrings.intern(c.getString(5)),
                                    episodeNum = EpgStrings.intern(c.getString(6)),
                                    hasArchive = c.getInt(7) != 0,
                                    iconUrl = EpgStrings.intern(c.getString(8)),
                                    subTitle = EpgStrings.intern(c.getString(9)),
                                    category = EpgStrings.intern(c.getString(10)),
                                )
                            )
                        }
                    }
                }
            }
        }
        // Ensure every input id has an entry so callers can distinguish
        // "looked, empty" from "didn't look".
        val result = HashMap<String, List<GuideProgram>>(streamIds.size)
        // Duplicate input ids collapse to one key.
        for (id in streamIds) result[id] = out[id] ?: emptyList()
        return result
    }

    /**
     * Returns current-and-future programmes (ending after [nowMs]) whose title
     * contains [query] as a LIKE substring match. Queries shorter than two
     * characters after trimming return nothing; results are capped at [limit].
     *
     * The `!`, `%` and `_` characters are escaped before use as a LIKE pattern
     * so user search terms like "100% Pure" or "3_2 Hours" match LITERALLY
     * rather than being interpreted as SQL wildcards. `!` is the ESCAPE char.
     */
    fun searchByTitle(query: String, nowMs: Long, limit: Int = 500): List<TitleHit> {
        val q = query.trim()
        // The minimum of two characters applies after trimming, so "  a " returns nothing.
        if (q.length < 2) return emptyList()
        // "!" must be escaped first; otherwise the "!" added before "%" or "_" would itself be
        // doubled. For example, "100% Pure" becomes "%100!% Pure%".
        val pattern = "%" + q.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%"
        val out = ArrayList<TitleHit>(64)
        runCatching {
            readableDatabase.rawQuery(
                "SELECT streamId,title,startMs,endMs,category,descr,subTitle,episodeNum,rating " +
                    "FROM programs WHERE title LIKE ? ESCAPE '!' AND endMs > ? " +
                    "ORDER BY startMs LIMIT ?",
                arrayOf(pattern, nowMs.toString(), limit.toString()),
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(
                        TitleHit(
                            streamId = c.getString(0),
                            title = c.getString(1),
                            startMs = c.getLong(2),
                            endMs = c.getLong(3),
                            category = c.getString(4) ?: "",
                            descr = c.getString(5) ?: "",
                            subTitle = c.getString(6) ?: "",
                            episodeNum = c.getString(7) ?: "",
                            rating = c.getString(8) ?: "",
                        )
                    )
                }
            }
        }
        return out
    }

    /**
     * Returns programmes whose category matches [categoryLike] and that overlap
     * the [nowMs]..[toMs] window (ending after [nowMs], starting before [toMs]),
     * capped at [limit] rows.
     */
    fun sportsInWindow(
        nowMs: Long,
        toMs: Long,
        categoryLike: String = "%sport%",
        limit: Int = 2000,
    ): List<TitleHit> {
        val out = ArrayList<TitleHit>(128)
        runCatching {
            // Ordered by startMs so the caller gets soonest-first.
            readableDatabase.rawQuery(
                """SELECT streamId,title,startMs,endMs,category,descr,subTitle,episodeNum,rating
                   FROM programs
                   WHERE category LIKE ? AND endMs > ? AND startMs < ?
                   ORDER BY startMs LIMIT ?""",
                arrayOf(categoryLike, nowMs.toString(), toMs.toString(), limit.toString()),
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(
                        TitleHit(
                            streamId = c.getString(0),
                            title = c.getString(1),
                            startMs = c.getLong(2),
                            endMs = c.getLong(3),
                            category = c.getString(4) ?: "",
                            descr = c.getString(5) ?: "",
                            subTitle = c.getString(6) ?: "",
                            episodeNum = c.getString(7) ?: "",
                            rating = c.getString(8) ?: "",
                        ),
                    )
                }
            }
        }
        return out
    }

    fun programAt(streamId: String, timeMs: Long): GuideProgram? {
        return runCatching {
            // Matches startMs <= timeMs < endMs. If rows overlap, the one starting earliest wins.
            readableDatabase.rawQuery(
                "SELECT startMs,endMs,title,descr,rating,episodeNum,hasArchive,iconUrl,subTitle,category " +
                    "FROM programs WHERE streamId=? AND startMs<=? AND endMs>? ORDER BY startMs LIMIT 1",
                arrayOf(streamId, timeMs.toString(), timeMs.toString()),
            ).use { c -> if (c.moveToNext()) rowToProgram(c) else null }
        }.getOrNull()
    }

    /** Ids that have a channel_meta row. */
    fun coveredStreamIds(): Set<String> {
        val out = HashSet<String>()
        runCatching {
            readableDatabase.rawQuery("SELECT streamId FROM channel_meta", null).use { c ->
                while (c.moveToNext()) out.add(c.getString(0))
            }
        }
        return out
    }

    /** Ids with data whose last programme has already ended before [now]. */
    fun expiredStreamIds(now: Long): Set<String> {
        val out = HashSet<String>()
        runCatching {
            // This is the complement of allExpired(): maxEndMs < now here against maxEndMs >= now
            // there.
            readableDatabase.rawQuery(
                "SELECT streamId FROM channel_meta WHERE hasData=1 AND maxEndMs<?",
                arrayOf(now.toString()),
            ).use { c -> while (c.moveToNext()) out.add(c.getString(0)) }
        }
        return out
    }

    fun newestFetchedAt(): Long = runCatching {
        // On an empty table MAX still yields one row, holding NULL.
        readableDatabase.rawQuery("SELECT MAX(lastFetchedAt) FROM channel_meta", null)
            .use { c -> if (c.moveToNext()) c.getLong(0) else 0L }
    }.getOrDefault(0L)

    fun coveredWithDataCount(): Int = runCatching {
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM channel_meta WHERE hasData=1", null
        ).use { c -> if (c.moveToNext()) c.getInt(0) else 0 }
    }.getOrDefault(0)

    /**
     * This returns true when no channel has hasData=1, including an empty table. A failed query
     * returns false.
     */
    fun allExpired(now: Long): Boolean = runCatching {
        readableDatabase.rawQuery(
            "SELECT 1 FROM channel_meta WHERE hasData=1 AND maxEndMs>=? LIMIT 1",
            arrayOf(now.toString()),
        ).use { c -> !c.moveToNext() }
    }.getOrDefault(false)

    private fun rowToProgram(c: Cursor) = GuideProgram(
        // SQLite cursor reads allocate fresh Strings each call;
        // intern them so heavily-repeated values share one instance.
        title = EpgStrings.intern(c.getString(2)),
        description = EpgStrings.intern(c.getString(3)),
        startMs = c.getLong(0),
        endMs = c.getLong(1),
        rating = EpgStrings.intern(c.getString(4)),
        episodeNum = EpgStrings.intern(c.getString(5)),
        hasArchive = c.getInt(6) != 0,
        iconUrl = EpgStrings.intern(c.getString(7)),
        subTitle = EpgStrings.intern(c.getString(8)),
        category = EpgStrings.intern(c.getString(9)),
    )

    companion object {
        private const val TAG = "EpgDatabase"
        private const val DB_NAME = "hudson_epg.db"
        private const val DB_VERSION = 2
        private const val VACUUM_ROW_THRESHOLD = 5_000

        @Volatile
        private var instance: EpgDatabase? = null

        // This is double-checked locking: the volatile read skips the lock once the instance
        // exists. Only the application context is kept, so the singleton never holds an Activity.
        fun get(context: Context): EpgDatabase {
            instance?.let { return it }
            return synchronized(this) {
                instance ?: EpgDatabase(context.applicationContext).also { instance = it }
            }
        }
    }
}
