package com.obrivio.tv.data

import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.obrivio.tv.ui.premium.LangTag

/**
 * On-disk VOD catalog, keyed by (providerId, mode).
 */
class VodDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    // On devices with at most ~2.56 GB of total RAM, large result reads pause briefly every 1500 rows.
    // Elsewhere the query runs uninterrupted.
    private val appContext: Context = context.applicationContext
    /**
     * Null means memory has not been checked yet.
     */
    @Volatile private var throttleConstrained: Boolean? = null
    private fun heapConstrained(): Boolean = runCatching {
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // A totalMem of 0 counts as unconstrained, and any failure yields false.
        mi.totalMem in 1L..2_560_000_000L
    }.getOrDefault(false)

    /**
     * Failures are ignored, so the database still opens with default journaling and sync settings.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        runCatching { db.enableWriteAheadLogging() }
        runCatching { db.execSQL("PRAGMA synchronous=NORMAL") }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE vod_items (
                providerId  TEXT NOT NULL,
                mode        TEXT NOT NULL,
                streamId    TEXT NOT NULL,
                name        TEXT NOT NULL DEFAULT '',
                categoryId  TEXT NOT NULL DEFAULT '',
                streamType  TEXT NOT NULL DEFAULT '',
                coverUrl    TEXT,
                containerExt TEXT,
                synopsis    TEXT,
                status      TEXT,
                returnDate  TEXT,
                playableUrl TEXT NOT NULL DEFAULT '',
                sourceProvider TEXT NOT NULL DEFAULT '',
                first_seen  INTEGER NOT NULL DEFAULT 0,
                genres      TEXT NOT NULL DEFAULT '',
                audioTag    TEXT NOT NULL DEFAULT '',
                PRIMARY KEY (providerId, mode, streamId)
            )""",
        )
        db.execSQL("CREATE INDEX idx_vod_cat ON vod_items(providerId, mode, categoryId)")
        db.execSQL("CREATE INDEX idx_vod_name ON vod_items(providerId, mode, name)")
        db.execSQL("CREATE INDEX idx_vod_new ON vod_items(providerId, mode, first_seen)")
        db.execSQL(
            """CREATE TABLE vod_categories (
                providerId TEXT NOT NULL,
                mode       TEXT NOT NULL,
                categoryId TEXT NOT NULL,
                name       TEXT NOT NULL DEFAULT '',
                ord        INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (providerId, mode, categoryId)
            )""",
        )
        db.execSQL(
            """CREATE TABLE vod_meta (
                providerId  TEXT NOT NULL,
                mode        TEXT NOT NULL,
                updatedAtMs INTEGER NOT NULL DEFAULT 0,
                itemCount   INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (providerId, mode)
            )""",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // 2 -> 3 : add "genres", then 3 -> 4 : add "audioTag". Both are ALTERs so the rows already indexed
        // are kept; any other upgrade path drops and recreates the tables.
        var cur = oldVersion
        // If an ALTER throws, for example because the column already exists, cur stays put and the
        // check below drops everything.
        if (cur == 2 && runCatching { db.execSQL("ALTER TABLE vod_items ADD COLUMN genres TEXT NOT NULL DEFAULT ''") }.isSuccess) cur = 3
        if (cur == 3 && runCatching { db.execSQL("ALTER TABLE vod_items ADD COLUMN audioTag TEXT NOT NULL DEFAULT ''") }.isSuccess) cur = 4
        // Any other starting version, or a newVersion beyond 4, ends in drop and recreate, which
        // loses all synced data.
        if (cur == newVersion) return
        db.execSQL("DROP TABLE IF EXISTS vod_items")
        db.execSQL("DROP TABLE IF EXISTS vod_categories")
        db.execSQL("DROP TABLE IF EXISTS vod_meta")
        onCreate(db)
    }

    fun upsert(providerId: String, mode: String, categories: List<XtreamCategory>, items: List<VodItem>, now: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Keep first_seen for items we've seen before so "newly added" survives refresh;
            // items not stored before get `now`. On the very first sync every item gets 0.
            val prevFirstSeen = HashMap<String, Long>()
            // Stored first_seen values must be read before the delete below wipes them.
            db.rawQuery(
                "SELECT streamId, first_seen FROM vod_items WHERE providerId=? AND mode=?",
                arrayOf(providerId, mode),
            ).use { c -> while (c.moveToNext()) prevFirstSeen[c.getString(0)] = c.getLong(1) }
            // With no stored rows for this provider and mode, every item gets 0, so
            // itemsAddedSince with a positive sinceEpoch never lists the initial catalog as new.
            val firstSync = prevFirstSeen.isEmpty()

            // The delete and reinsert run in one transaction, so with write-ahead logging readers
            // keep seeing the old catalog until commit, and items the provider no longer lists
            // disappear.
            db.delete("vod_items", "providerId=? AND mode=?", arrayOf(providerId, mode))
            db.delete("vod_categories", "providerId=? AND mode=?", arrayOf(providerId, mode))
            val cv = ContentValues()
            // categoryId -> name map so each item's language can be derived at write time from its group name.
            val catNames = HashMap<String, String>(categories.size)
            // ord keeps the provider's category order for categories() and topPerCategory.
            categories.forEachIndexed { i, cat ->
                cv.clear()
                cv.put("providerId", providerId); cv.put("mode", mode)
                cv.put("categoryId", cat.id); cv.put("name", cat.name); cv.put("ord", i)
                db.insertWithOnConflict("vod_categories", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                // Blank ids are left out, so items with a blank categoryId get no group name for
                // language detection.
                if (cat.id.isNotBlank()) catNames[cat.id] = cat.name
            }
            for (it in items) {
                cv.clear()
                cv.put("providerId", providerId); cv.put("mode", mode)
                cv.put("streamId", it.id); cv.put("name", it.name)
                cv.put("categoryId", it.categoryId); cv.put("streamType", it.streamType)
                cv.put("coverUrl", it.coverUrl); cv.put("containerExt", it.containerExtension)
                cv.put("synopsis", it.synopsis); cv.put("status", it.status)
                cv.put("returnDate", it.returnToAirDate)
                cv.put("playableUrl", it.playableUrl); cv.put("sourceProvider", it.sourceProviderId)
                // On a later sync, a known id keeps its value and an unseen id gets now. If items
                // holds the same id twice, CONFLICT_REPLACE keeps the last one, so itemCount in
                // vod_meta can exceed the row count that totalItemCount returns.
                cv.put("first_seen", if (firstSync) 0L else (prevFirstSeen[it.id] ?: now))
                // Genres as supplied with the item, stored pipe-separated.
                cv.put("genres", it.genres.joinToString("|"))
                // Audio language(s) from the item name and its group name (catNames = categoryId -> name).
                cv.put("audioTag", LangTag.code(it.name, catNames[it.categoryId]))
                db.insertWithOnConflict("vod_items", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            cv.clear()
            cv.put("providerId", providerId); cv.put("mode", mode)
            cv.put("updatedAtMs", now); cv.put("itemCount", items.size)
            db.insertWithOnConflict("vod_meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally {
            // Without setTransactionSuccessful this rolls back. An exception from the body still
            // propagates after it.
            runCatching { db.endTransaction() }
        }
    }

    // Genre backfill for rows whose genres are still blank, using the TMDB cache.
    // Requires the TMDB cache to be loaded; returns the number of rows updated.
    fun backfillGenres(providerId: String, mode: String): Int {
        // Any exception while reading the cache state counts as not ready.
        if (!runCatching { com.obrivio.tv.data.TmdbEnrichmentCache.ready }.getOrDefault(false)) return 0
        // Run at background thread priority; the previous priority is restored afterwards.
        val prevPrio = runCatching { android.os.Process.getThreadPriority(0) }.getOrDefault(0)
        runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) }
        try {
            val isMovies = mode == "movies"
            val db = writableDatabase
            // Collect the blank rows first, then write them in bounded batches, one transaction per batch.
            val pending = ArrayList<Pair<String, String>>() // streamId to name, genres still blank
            // All ids are read and the cursor is closed before any update touches the same rows.
            db.rawQuery(
                "SELECT streamId,name FROM vod_items WHERE providerId=? AND mode=? AND genres=''",
                arrayOf(providerId, mode),
            ).use { c ->
                while (c.moveToNext()) pending.add(c.getString(0) to (c.getString(1) ?: ""))
            }
            if (pending.isEmpty()) return 0
            var updated = 0
            val cv = ContentValues()
            var i = 0
            // Each batch commits on its own, so a failure later on keeps earlier batches. For
            // example, 4000 pending rows give batches of 1500, 1500 and 1000.
            while (i < pending.size) {
                val end = minOf(i + BACKFILL_BATCH, pending.size)
                db.beginTransaction()
                try {
                    while (i < end) {
                        val (streamId, name) = pending[i++]
                        val genres = if (isMovies) {
                            com.obrivio.tv.data.TmdbEnrichmentCache.movieByKey(MergedVodCatalog.normalizeMovieKey(name))?.genres
                        } else {
                            com.obrivio.tv.data.TmdbEnrichmentCache.tvByKey(MergedVodCatalog.normalizeSeriesKey(name))?.genres
                        }
                        // Rows with no cached genres stay blank and are picked up again by the
                        // next call.
                        if (genres.isNullOrEmpty()) continue
                        cv.clear()
                        cv.put("genres", genres.joinToString("|"))
                        updated += db.update(
                            "vod_items", cv,
                            "providerId=? AND mode=? AND streamId=?",
                            arrayOf(providerId, mode, streamId),
                        )
                    }
                    db.setTransactionSuccessful()
                } finally {
                    runCatching { db.endTransaction() }
                }
            }
            return updated
        } finally {
            runCatching { android.os.Process.setThreadPriority(prevPrio) }
        }
    }

    /**
     * 0 means this provider and mode have never been synced.
     */
    fun updatedAt(providerId: String, mode: String): Long =
        readableDatabase.rawQuery(
            "SELECT updatedAtMs FROM vod_meta WHERE providerId=? AND mode=?",
            arrayOf(providerId, mode),
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }

    fun totalItemCount(providerId: String, mode: String): Int =
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM vod_items WHERE providerId=? AND mode=?",
            arrayOf(providerId, mode),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    fun categories(providerId: String, mode: String): List<XtreamCategory> {
        val out = ArrayList<XtreamCategory>()
        readableDatabase.rawQuery(
            "SELECT categoryId,name FROM vod_categories WHERE providerId=? AND mode=? ORDER BY ord",
            arrayOf(providerId, mode),
        ).use { c ->
            while (c.moveToNext()) out.add(XtreamCategory(c.getString(0), c.getString(1)))
        }
        return out
    }

    fun items(
        providerId: String,
        mode: String,
        categoryId: String,
        limit: Int = 0,
        offset: Int = 0,
    ): List<VodItem> {
        val where = StringBuilder("providerId=? AND mode=?")
        val args = arrayListOf(providerId, mode)
        // A blank categoryId means all categories.
        if (categoryId.isNotBlank()) {
            where.append(" AND categoryId=?")
            args.add(categoryId)
        }
        val orderBy = " ORDER BY name"
        // OFFSET only applies when limit is positive. Both values are Ints, so interpolating them
        // cannot inject text.
        val lim = if (limit > 0) " LIMIT $limit OFFSET $offset" else ""
        return query(
            "SELECT $COLS FROM vod_items WHERE $where$orderBy$lim",
            args.toTypedArray(),
        )
    }

    /** Items added since [sinceEpoch], most-recently-added first. */
    fun itemsAddedSince(providerId: String, mode: String, sinceEpoch: Long, limit: Int = 0): List<VodItem> {
        // first_seen is 0 for items from the first sync, so they only match when sinceEpoch <= 0.
        val lim = if (limit > 0) " LIMIT $limit" else ""
        return query(
            "SELECT $COLS FROM vod_items WHERE providerId=? AND mode=? AND first_seen>=? ORDER BY first_seen DESC$lim",
            arrayOf(providerId, mode, sinceEpoch.toString()),
        )
    }

    /** The whole catalog in stable insertion (rowid) order, i.e. the order the items were written in the sync. */
    fun itemsInOrder(providerId: String, mode: String): List<VodItem> =
        query(
            "SELECT $COLS FROM vod_items WHERE providerId=? AND mode=? ORDER BY rowid",
            arrayOf(providerId, mode),
        )

    /**
     * Balanced sample: up to [perCat] items per category, categories in their stored order,
     * rather than the first N rows of the whole table.
     */
    fun topPerCategory(providerId: String, mode: String, perCat: Int = 120): List<VodItem> {
        val cats = ArrayList<String>(80)
        readableDatabase.rawQuery(
            "SELECT categoryId FROM vod_categories WHERE providerId=? AND mode=? ORDER BY ord",
            arrayOf(providerId, mode),
        ).use { c -> while (c.moveToNext()) c.getString(0)?.takeIf { it.isNotBlank() }?.let(cats::add) }
        // Sized for a full sample, with at least room for one category.
        val out = ArrayList<VodItem>(perCat * cats.size.coerceAtLeast(1))
        for (cat in cats) {
            out += query(
                "SELECT $COLS FROM vod_items WHERE providerId=? AND mode=? AND categoryId=? ORDER BY rowid LIMIT $perCat",
                arrayOf(providerId, mode, cat),
            )
        }
        return out
    }

    /**
     * Items for a set of stream ids (or "providerId::streamId" merged keys), queried in chunks of 400 ids.
     */
    fun itemsByIds(providerId: String, mode: String, ids: Collection<String>): List<VodItem> {
        if (ids.isEmpty()) return emptyList()
        val out = ArrayList<VodItem>(ids.size)
        // Each statement binds 2 + 400 + 400 = 802 parameters, under SQLite's older default limit
        // of 999.
        for (chunk in ids.toList().chunked(400)) {
            val placeholders = chunk.joinToString(",") { "?" }
            // Match by exact id IN(...) or by the plain-id suffix after any "provider::" prefix.
            val likeClauses = chunk.joinToString(" OR ") { "streamId LIKE ?" }
            // Both "p::123" and "123" become "%::123", so a merged key and a plain id reach the
            // same stored row. The exact IN test uses the plain id after any "provider::" prefix.
            val likeArgs = chunk.map { "%::${it.substringAfter("::", it)}" }
            val args = (listOf(providerId, mode) + chunk.map { it.substringAfter("::", it) } + likeArgs).toTypedArray()
            out += query(
                "SELECT $COLS FROM vod_items WHERE providerId=? AND mode=? AND (streamId IN ($placeholders) OR $likeClauses)",
                args,
            )
        }
        // De-dup (two different requested keys can match the same row).
        val seen = HashSet<String>()
        // The first occurrence of each id is kept, in chunk order.
        return out.filter { seen.add(it.id) }
    }

    /** Union of audio language codes for all items in this provider+mode whose normalized title equals
     *  the given movie/series, so a detail page shows every language any same-titled version has.
     *  Movies are compared on their base key (ignoring the "|year" suffix); series on the bare key. */
    fun audioTagFor(providerId: String, mode: String, title: String): String {
        // Movie keys drop the "|year" part, so different years of the same title count as one.
        val key = if (mode == "series") MergedVodCatalog.normalizeSeriesKey(title)
        else MergedVodCatalog.normalizeMovieKey(title).substringBefore("|")
        if (key.length < 2) return ""
        var tags = ""
        // Candidates are limited to findByTitleLike's 40 shortest names, and only those whose key
        // equals this one add tags.
        val cleaned = title.substringAfter(" - ", title).replace(Regex("\\([^)]*\\)"), "").trim()
        for (o in findByTitleLike(providerId, mode, if (cleaned.isBlank()) title else cleaned)) {
            val k = if (mode == "series") MergedVodCatalog.normalizeSeriesKey(o.name)
            else MergedVodCatalog.normalizeMovieKey(o.name).substringBefore("|")
            if (o.audioTag.isNotBlank() && k == key) tags = LangTag.mergeCodes(tags, o.audioTag)
        }
        return tags
    }

    /** Movies: all items whose normalized title equals this one (for the version picker).
     *  Series: items in the same show (same normalised series key). */
    fun sameTitleVersions(providerId: String, mode: String, title: String): List<VodItem> {
        val key = if (mode == "series") MergedVodCatalog.normalizeSeriesKey(title)
        else MergedVodCatalog.normalizeMovieKey(title).substringBefore("|")
        if (key.length < 2) return emptyList()

        // Search text: the part after " - " with parenthesised parts removed; the full title if that is blank.
        val cleaned = title.substringAfter(" - ", title)
                           .replace(Regex("\\([^)]*\\)"), "").trim()
        // For example, "EN - Some Film (2020)" searches for "Some Film". A title of only a prefix
        // and brackets falls back to the full title.
        val ftsQuery = if (cleaned.isBlank()) title else cleaned

        val found = LinkedHashMap<String, VodItem>()
        for (o in findByTitleLike(providerId, mode, ftsQuery)) {
            val k = if (mode == "series") MergedVodCatalog.normalizeSeriesKey(o.name)
                    else MergedVodCatalog.normalizeMovieKey(o.name).substringBefore("|")
            // Keeps the first row per id, in shortest-name order.
            if (k == key) found.putIfAbsent(o.id, o)
        }
        return found.values.toList()
    }

    /**
     * Items whose name contains [title] (trimmed, with the LIKE wildcards `%` and `_` removed),
     * shortest names first, at most 40. Returns nothing for fewer than 3 characters.
     */
    fun findByTitleLike(providerId: String, mode: String, title: String): List<VodItem> {
        // The wildcards are removed so user text cannot widen the match. Fewer than 3 characters
        // would match too broadly.
        val q = title.trim().replace("%", "").replace("_", "")
        if (q.length < 3) return emptyList()
        return query(
            "SELECT $COLS FROM vod_items WHERE providerId=? AND mode=? AND name LIKE ? ORDER BY LENGTH(name) LIMIT 40",
            arrayOf(providerId, mode, "%$q%"),
        )
    }

    fun findById(providerId: String, mode: String, id: String): VodItem? {
        val raw = id.trim()
        if (raw.isEmpty()) return null
        // Exact match first.
        query(
            "SELECT $COLS FROM vod_items WHERE providerId=? AND mode=? AND streamId=? LIMIT 1",
            arrayOf(providerId, mode, raw),
        ).firstOrNull()?.let { return it }
        // Suffix fallback: the plain id (after any "provider::" prefix) matched exactly or as "...::id".
        val suffix = raw.substringAfter("::", raw)
        // For "p::42", the suffix is "42", matching a stored "42" or "x::42".
        val likePrefix = "%::$suffix"
        return query(
            "SELECT $COLS FROM vod_items WHERE providerId=? AND mode=? AND (streamId=? OR streamId LIKE ?) LIMIT 1",
            arrayOf(providerId, mode, suffix, likePrefix),
        ).firstOrNull()
    }

    fun forEachCategory(providerId: String, mode: String, onCategory: (XtreamCategory) -> Unit) {
        readableDatabase.rawQuery(
            "SELECT categoryId,name FROM vod_categories WHERE providerId=? AND mode=? ORDER BY ord",
            arrayOf(providerId, mode),
        ).use { c ->
            while (c.moveToNext()) {
                // categoryId is NOT NULL in the schema.
                val id = c.getString(0)!!
                if (id.isBlank()) continue
                // A blank category name shows as its id.
                val name = c.getString(1).ifBlank { id }
                onCategory(XtreamCategory(id, name))
            }
        }
    }

    fun forEachItem(providerId: String, mode: String, onItem: (VodItem) -> Unit) {
        // Only six columns are read, so the other VodItem fields keep their defaults. Rows are
        // handed to the callback one at a time, without building a list.
        readableDatabase.rawQuery(
            "SELECT streamId,name,categoryId,streamType,coverUrl,containerExt FROM vod_items WHERE providerId=? AND mode=? ORDER BY name",
            arrayOf(providerId, mode),
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0)!!
                if (id.isBlank()) continue
                onItem(
                    VodItem(
                        id = id,
                        name = c.getString(1).ifBlank { "Untitled" },
                        categoryId = c.getString(2).orEmpty(),
                        streamType = c.getString(3).orEmpty(),
                        coverUrl = c.getString(4)?.takeIf { it.isNotBlank() },
                        containerExtension = c.getString(5)?.takeIf { it.isNotBlank() },
                    ),
                )
            }
        }
    }

    fun search(providerId: String, mode: String, query: String, limit: Int = 200): List<VodItem> {
        // Blank input would match every row, so it returns nothing.
        if (query.isBlank()) return emptyList()
        return query(
            "SELECT $COLS FROM vod_items WHERE providerId=? AND mode=? AND name LIKE ? ORDER BY name LIMIT $limit",
            arrayOf(providerId, mode, "%${query.trim()}%"),
        )
    }

    private fun query(sql: String, args: Array<String>): List<VodItem> {
        val out = ArrayList<VodItem>()
        // Memory is checked once, on the first query, and cached. Two threads racing here both
        // compute the same answer.
        val constrained = throttleConstrained ?: heapConstrained().also { throttleConstrained = it }
        readableDatabase.rawQuery(sql, args).use { c ->
            var i = 0
            while (c.moveToNext()) {
                // The i > 0 test skips a pause before the first row. For 6000 rows, pauses come at
                // rows 1500, 3000 and 4500, which is 3 × 4 ms.
                if (constrained && i > 0 && i % 1500 == 0) runCatching { Thread.sleep(4) }
                i++
                out.add(
                    VodItem(
                        id = c.getString(0),
                        name = c.getString(1),
                        categoryId = c.getString(2),
                        streamType = c.getString(3),
                        coverUrl = c.getString(4),
                        containerExtension = c.getString(5),
                        synopsis = c.getString(6),
                        status = c.getString(7),
                        returnToAirDate = c.getString(8),
                        playableUrl = c.getString(9).orEmpty(),
                        sourceProviderId = c.getString(10).orEmpty().ifBlank { providerOf(args) },
                        genres = c.getString(11).orEmpty().split('|').filter { it.isNotBlank() },
                        audioTag = c.getString(12).orEmpty(),
                    ),
                )
            }
        }
        return out
    }

    /**
     * Every caller passes providerId as the first argument, so a blank sourceProvider falls back
     * to the queried provider.
     */
    private fun providerOf(args: Array<String>): String = args.getOrElse(0) { "" }

    companion object {
        private const val DB_NAME = "hudson_vod.db"
        /**
         * Raising this needs a matching step in onUpgrade, or every installed catalog is dropped.
         */
        private const val DB_VERSION = 4 // 4: vod_items.audioTag
        // Rows per write transaction in the genre backfill.
        private const val BACKFILL_BATCH = 1500
        /**
         * query() reads columns by position, so this order must match the indexes used there.
         */
        private const val COLS =
            "streamId,name,categoryId,streamType,coverUrl,containerExt,synopsis,status,returnDate,playableUrl,sourceProvider,genres,audioTag"

        @Volatile private var instance: VodDatabase? = null

        /**
         * Double-checked locking gives one instance per process. Holding only the application
         * context avoids keeping an Activity alive.
         */
        fun get(context: Context): VodDatabase =
            instance ?: synchronized(this) {
                instance ?: VodDatabase(context).also { instance = it }
            }
    }
}
