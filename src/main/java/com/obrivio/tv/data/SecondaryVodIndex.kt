package com.obrivio.tv.data

import android.util.JsonReader
import android.util.JsonWriter
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-device index of the VOD catalogues of enabled non-primary providers.
 *
 * Each (provider, mode) pair gets one compact JSON file with ids, titles, categories, poster URLs and a
 * flag marking items whose normalized title already exists in the primary catalogue. A small text
 * sidecar ("lite" index) holds just the ids and duplicate ids for fast loading.
 */
object SecondaryVodIndex {

    private const val TAG = "SecondaryVodIndex"

    /** One week; an index younger than this is considered fresh. */
    private const val TTL_MS: Long = 7L * 24 * 60 * 60 * 1_000L

    /**
     * Matches short prefixes like "US|", "[FR]", "DE:" that some providers put in front of titles.
     */
    private val DISPLAY_PREFIX =
        Regex("""^\s*[|\[]?\s*[A-Z0-9][A-Z0-9+\-]{0,11}\s*[|:\-–—\]]\s+""")
    /**
     * Only one to four digits, a dot, then whitespace are stripped, so "12. Heat" becomes "Heat"
     * while "12.Heat" is kept as it is.
     */
    private val LEADING_NUM = Regex("""^\d{1,4}\.\s+""")

    data class Entry(
        val id: String,
        val title: String,
        /** [title] with common prefixes ("US|", "[FR]") and leading numbering stripped. */
        val displayTitle: String,
        val categoryId: String,
        val categoryName: String,
        val providerId: String,
        val providerName: String,
        val coverUrl: String,
        val container: String,
        val streamType: String,   // "movie" or "series"
        val isDuplicate: Boolean,
        val tmdbId: String = "",
        val overview: String = "",
    )

    /**
     * Strips a display prefix ("US|", "[FR]") and leading numbering ("12. ") from a title; falls back
     * to the trimmed raw title if nothing is left.
     */
    fun cleanTitle(raw: String): String {
        // Example: "US| 12. Heat" loses "US| " to the prefix pattern and then "12. " to the
        // numbering pattern, leaving "Heat". The prefix must be uppercase and followed by
        // whitespace, so "us|Heat" is unchanged.
        var s = raw.trim()
        DISPLAY_PREFIX.find(s)?.let { s = s.substring(it.value.length).trim() }
        LEADING_NUM.find(s)?.let { s = s.substring(it.value.length).trim() }
        // Keeps the result non-empty when stripping removes everything.
        return s.ifBlank { raw.trim() }
    }

    /**
     * Runs of anything other than a-z and 0-9 become one underscore, and edge underscores are
     * dropped. Example: " US-East 2! " becomes "us_east_2". The result must match the folder names
     * used under vod_index/.
     */
    private fun sanitizeProviderKey(providerKey: String): String =
        providerKey.lowercase().trim().replace(Regex("[^a-z0-9]+"), "_").trim('_')

    private fun perCategoryCap(ctx: android.content.Context): Int {
        val p = com.obrivio.tv.device.DeviceProfileRegistry.current(ctx)
        return if (p.isLowEndHardware) 3000 else 8000
    }
    /** Hard ceiling for the entire backup index (all categories combined). */
    private fun totalCap(ctx: android.content.Context): Int {
        val p = com.obrivio.tv.device.DeviceProfileRegistry.current(ctx)
        return if (p.isLowEndHardware) 15_000 else 40_000
    }
    /** Only one secondary build runs at a time. */
    private val buildMutex = kotlinx.coroutines.sync.Mutex()

    private fun indexFile(ctx: android.content.Context, providerId: String, mode: String): File {
        // The file name is the only link between writers and readers. Renaming it, including the
        // _v1 suffix, makes existing files invisible to load, loadLite and isFresh.
        return File(ctx.applicationContext.filesDir, "sec_vod_index_${providerId}_${mode}_v1.json")
    }

    fun isFresh(ctx: android.content.Context, providerId: String, mode: String): Boolean {
        val f = indexFile(ctx, providerId, mode)
        // Freshness uses the file's modification time, so a file installed by the cloud fallback
        // counts as fresh too.
        return f.exists() && (System.currentTimeMillis() - f.lastModified()) < TTL_MS
    }

    // ──────────────────────────────────────────────────────────────────────
    // Build
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Walks every enabled non-primary VOD provider, fetches categories + streams per category,
     * and writes one small `{id, t, c, cn, cov, ext, st, dup}` record per item into a per-(provider,mode)
     * JSON file, streamed via [JsonWriter].
     *
     * @param force When true, runs even if background crawling is paused or a build is already in
     * progress, and bypasses the 7-day TTL.
     */
    suspend fun buildAll(ctx: android.content.Context, force: Boolean = false) {
        withContext(Dispatchers.IO) {
            // Reads the preference on every call, so pausing takes effect at the next build, not
            // one already running.
            if (!AppPreferences.get(ctx).backgroundCrawlEnabled && !force) {
                android.util.Log.i(TAG, "background crawl paused — skipping secondary VOD index build")
                return@withContext
            }
            // This check and lock() are separate steps. With force, lock() suspends until the
            // running build releases the mutex.
            if (buildMutex.isLocked && !force) {
                android.util.Log.i(TAG, "build already in progress — skipping concurrent request")
                return@withContext
            }
            buildMutex.lock()
            try {
            val providers = ProviderRepository.get(ctx).list()
                .filter { !it.isPrimary && it.enabled && it.useForVod && hasCreds(it) }
            // This return, like any other exit from the try, goes through finally, so the mutex is
            // always released.
            if (providers.isEmpty()) return@withContext
            val usEnglishOnly = AppPreferences.get(ctx).secondaryUsEnglishOnly

            for (mode in listOf("movies", "series")) {
                // Built once per mode and shared by all providers. It must use the same
                // normalizers as buildOne, or no row will ever match.
                val primaryTitles = primaryTitleSet(ctx, mode)
                for (p in providers) {
                    if (!force && isFresh(ctx, p.id, mode)) {
                        android.util.Log.i(TAG, "index fresh provider=${p.id} mode=$mode — skip")
                        continue
                    }
                    // On-device crawl first. If it throws OR leaves no usable file, fall back to
                    // downloading the pre-built index from vod_index/ in R2.
                    val built = runCatching {
                        val f = indexFile(ctx, p.id, mode)
                        val before = if (f.exists()) f.lastModified() else -1L
                        buildOne(ctx, p, mode, primaryTitles, usEnglishOnly)
                        // Counts as built only if this crawl replaced the file and it holds at
                        // least one entry. An older file left in place by an early return, or a
                        // crawl that wrote zero entries, does not pass.
                        f.exists() && f.lastModified() != before &&
                            loadLite(ctx, p.id, mode).ids.isNotEmpty()
                    }.getOrDefault(false)
                    if (!built) {
                        android.util.Log.i(TAG, "on-device crawl failed provider=${p.id} mode=$mode — trying cloud fallback")
                        runCatching { downloadAndLocalize(ctx, p, mode, primaryTitles) }
                            .onFailure { android.util.Log.w(TAG, "INDEX_FALLBACK_FAIL provider=${p.id} mode=$mode", it) }
                    }
                }
            }
            } finally { buildMutex.unlock() }
        }
    }

    /** Fallback: pull the pre-built catalog from R2 when the on-device crawl produced nothing.
     *  The [dup] flags are recomputed against the local primary title set. */
    private fun downloadAndLocalize(
        ctx: android.content.Context, p: Provider, mode: String, primaryTitles: Set<String>,
    ): Boolean {
        val key = "vod_index/${sanitizeProviderKey(p.providerKey)}/$mode.json"
        // A fetch error and a missing object are handled the same way: false, and the existing
        // index is left as it is.
        val json = runCatching { com.obrivio.tv.admin.R2Helper.getObject(key) }.getOrNull() ?: return false
        if (json.isBlank() || !json.contains("\"entries\"")) return false

        val totalCap = totalCap(ctx)
        var count = 0
        var dup = 0
        val localDupIds = HashSet<String>()
        // Writes to a sibling .tmp file and swaps it in afterwards, so readers never parse a
        // half-written index.
        val tmp = File(indexFile(ctx, p.id, mode).parentFile, indexFile(ctx, p.id, mode).name + ".tmp")
        val ok = runCatching {
            JsonWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(tmp), Charsets.UTF_8), 8192)).use { w ->
                w.beginObject().name("providerId").value(p.id).name("providerName").value(p.name)
                    .name("mode").value(mode).name("builtAt").value(System.currentTimeMillis())
                    .name("source").value("cloud").name("entries").beginArray()
                JsonReader(StringReader(json)).use { r ->
                    r.beginObject()
                    while (r.hasNext()) {
                        if (r.nextName() != "entries") { r.skipValue(); continue }
                        r.beginArray()
                        while (r.hasNext()) {
                            // Entries beyond the cap are still consumed with skipValue, which
                            // keeps the reader aligned on the array.
                            if (count >= totalCap) { r.skipValue(); continue }
                            var id = ""; var t = ""; var c = ""; var cn = ""; var cov = ""
                            // Defaults used when a cloud record leaves a field out, matching those
                            // in readEntry.
                            var ext = "mp4"; var st = if (mode == "movies") "movie" else "series"; var origDup = false
                            r.beginObject()
                            while (r.hasNext()) when (r.nextName()) {
                                "id" -> id = r.nextString(); "t" -> t = r.nextString()
                                "c" -> c = r.nextString(); "cn" -> cn = r.nextString()
                                "cov" -> cov = r.nextString(); "ext" -> ext = r.nextString()
                                "st" -> st = r.nextString(); "dup" -> origDup = r.nextBoolean()
                                else -> r.skipValue()
                            }
                            r.endObject()
                            // Records without an id or title are dropped and not counted toward
                            // the cap.
                            if (id.isBlank() || t.isBlank()) continue
                            val dk = if (mode == "movies") MergedVodCatalog.normalizeMovieKey(t.trim())
                                     else MergedVodCatalog.normalizeSeriesKey(t.trim())
                            val isDup = dk.isNotBlank() && primaryTitles.contains(dk)
                            w.beginObject().name("id").value(id).name("t").value(t).name("c").value(c)
                                .name("cn").value(cn).name("cov").value(cov).name("ext").value(ext)
                                .name("st").value(st).name("dup").value(isDup).endObject()
                            count++; if (isDup) { dup++; localDupIds.add(id) }
                        }
                        r.endArray()
                    }
                    r.endObject()
                }
                w.endArray().endObject()
            }
            true
        }.getOrDefault(false)
        // If parsing fails or nothing usable is found, the previous index file is kept and the
        // temp file is removed.
        if (!ok || count == 0) { runCatching { tmp.delete() }; return false }
        // If the rename fails, the file is copied instead.
        if (!tmp.renameTo(indexFile(ctx, p.id, mode))) {
            runCatching { tmp.copyTo(indexFile(ctx, p.id, mode), overwrite = true); tmp.delete() }
        }
        android.util.Log.i(TAG, "INDEX_FROM_CLOUD provider=${p.id} mode=$mode entries=$count dupes=$dup (unique=${count - dup})")
        // Also install the pre-built lite sidecar ids if the cloud has one, marked with the local dup ids.
        runCatching {
            val lk = "vod_index/${sanitizeProviderKey(p.providerKey)}/${mode}_lite.json"
            // Any failure in this block only skips the sidecar. The main index is already in
            // place, and the method still returns true.
            val ljson = com.obrivio.tv.admin.R2Helper.getObject(lk) ?: return@runCatching
            if (ljson.isBlank() || !ljson.contains("\"ids\"")) return@runCatching
            val ids = ArrayList<String>(32_000); val liteDup = HashSet<String>(8_000)
            JsonReader(StringReader(ljson)).use { r ->
                r.beginObject()
                while (r.hasNext()) {
                    val n = r.nextName()
                    if (n == "ids") { r.beginArray(); while (r.hasNext()) ids.add(r.nextString()); r.endArray() }
                    else if (n == "dupIds") { r.beginArray(); while (r.hasNext()) liteDup.add(r.nextString()); r.endArray() }
                    else r.skipValue()
                }
                r.endObject()
            }
            if (ids.isEmpty()) return@runCatching
            // The first line is the main index's modification time taken after the swap, so
            // loadLite accepts this sidecar without rebuilding it.
            val liteFile = File(ctx.applicationContext.filesDir, "sec_vod_lite_${p.id}_$mode.idx")
            BufferedWriter(OutputStreamWriter(FileOutputStream(liteFile), Charsets.UTF_8), 8192).use { bw ->
                bw.write(indexFile(ctx, p.id, mode).lastModified().toString()); bw.newLine()
                for (id in ids) {
                    bw.write(id); if (localDupIds.contains(id)) bw.write("*"); bw.newLine()
                }
            }
            // Drops the in-memory copy so the next loadLite reads the new sidecar.
            liteCache.remove("${p.id}/$mode")
            android.util.Log.i(TAG, "LITE_FROM_CLOUD provider=${p.id} mode=$mode ids=${ids.size} dup=${liteDup.size}")
        }
        return true
    }

    private fun buildOne(
        ctx: android.content.Context,
        p: Provider,
        mode: String,
        primaryTitles: Set<String>,
        usEnglishOnly: Boolean,
    ) {
        val client = com.obrivio.tv.network.ProviderClient.forProvider(p)
        // A failed category fetch becomes an empty list. The method then returns without touching
        // the existing index file.
        val cats = runCatching {
            if (mode == "movies") client.fetchVodCategories() else client.fetchSeriesCategories()
        }.getOrDefault(emptyList())
        if (cats.isEmpty()) {
            android.util.Log.w(TAG, "no categories provider=${p.id} mode=$mode")
            return
        }
        // Drop categories the secondary filter skips before fetching their streams.
        val keptCats = cats.filter { !SecondaryProviderFilter.shouldSkipCategory(it.name, usEnglishOnly) }
        android.util.Log.i(TAG, "INDEX_BUILD_START provider=${p.id} mode=$mode cats=${cats.size} keptCats=${keptCats.size}")

        val tmp = File(indexFile(ctx, p.id, mode).parentFile, indexFile(ctx, p.id, mode).name + ".tmp")
        var entryCount = 0
        var dupCount = 0
        val perCat = perCategoryCap(ctx); val total = totalCap(ctx)

        JsonWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(tmp), Charsets.UTF_8), 8192)).use { w ->
            w.beginObject()
            w.name("providerId").value(p.id)
            w.name("providerName").value(p.name)
            w.name("mode").value(mode)
            w.name("builtAt").value(System.currentTimeMillis())
            w.name("entries").beginArray()
            outer@ for (cat in keptCats) {
                // Two caps apply. The total cap stops the whole crawl; the per-category cap only
                // moves on to the next category. For example, on low-end hardware at most 3,000
                // rows come from each category and 15,000 in total.
                if (entryCount >= total) break@outer
                // A failure in one category yields no rows for it; the crawl continues with the
                // next category.
                val items = runCatching {
                    if (mode == "movies") client.fetchVodStreams(cat.id) else client.fetchSeries(cat.id)
                }.getOrDefault(emptyList())
                var capCount = 0
                for (it in items) {
                    if (entryCount >= total) break@outer
                    if (capCount >= perCat) break
                    val name = it.name.trim()
                    // Rows with a blank name or id are skipped and do not count toward either cap.
                    if (name.isBlank() || it.id.isBlank()) continue
                    val key = if (mode == "movies") MergedVodCatalog.normalizeMovieKey(name)
                              else MergedVodCatalog.normalizeSeriesKey(name)
                    // A backup row is a duplicate when its normalized key exists in the primary catalog.
                    val isDup = key.isNotBlank() && primaryTitles.contains(key)
                    w.beginObject()
                    w.name("id").value(it.id)
                    w.name("t").value(name)
                    w.name("c").value(it.categoryId)
                    w.name("cn").value(cat.name)
                    w.name("cov").value(it.coverUrl ?: "")
                    w.name("ext").value(it.containerExtension ?: "mp4")
                    w.name("st").value(it.streamType.ifBlank { if (mode == "movies") "movie" else "series" })
                    w.name("dup").value(isDup)
                    w.endObject()
                    entryCount++
                    capCount++
                    if (isDup) dupCount++
                }
            }
            w.endArray()
            w.endObject()
        }

        // If the rename fails, the file is copied over instead. Either way the file's modification
        // time changes, which invalidates memCache and the lite sidecar.
        if (!tmp.renameTo(indexFile(ctx, p.id, mode))) {
            // If the rename fails, fall back to copy+delete.
            runCatching { tmp.copyTo(indexFile(ctx, p.id, mode), overwrite = true); tmp.delete() }
        }
        android.util.Log.i(TAG, "INDEX_BUILT provider=${p.id} mode=$mode entries=$entryCount dupes=$dupCount (unique=${entryCount - dupCount}) keptCats=${keptCats.size}")
    }

    /**
     * Loads the primary catalog for [mode] through [VodCacheStore] and collects the
     * **normalized** title set for dup detection.
     */
    private fun primaryTitleSet(ctx: android.content.Context, mode: String): Set<String> {
        // If the primary catalogue cannot be loaded, the set is empty and no backup row gets
        // flagged as a duplicate.
        val vod = runCatching { VodCacheStore(ctx).load(mode) }.getOrNull() ?: return emptySet()
        val out = HashSet<String>(vod.items.size * 2)
        for (v in vod.items) {
            val raw = v.name.trim()
            if (raw.isBlank()) continue
            val key = if (mode == "movies") MergedVodCatalog.normalizeMovieKey(raw)
                      else MergedVodCatalog.normalizeSeriesKey(raw)
            if (key.isNotBlank()) out.add(key)
        }
        return out
    }

    // ──────────────────────────────────────────────────────────────────────
    // Read — lazy stream parser + tiny on-disk ID index
    // ──────────────────────────────────────────────────────────────────────

    /** The lightweight dedupe index: all backup item ids plus the subset that duplicates the
     *  primary library. Persisted as a line-separated text file. */
    class LiteIndex(val ids: HashSet<String>, val dupIds: HashSet<String>)

    private data class LiteCacheEntry(val mtime: Long, val lite: LiteIndex)
    private val liteCache = java.util.concurrent.ConcurrentHashMap<String, LiteCacheEntry>()

    /** Returns the backup dedupe index (ids + dup flags), building it on disk once from the heavy
     *  index if missing/stale, and caching it in memory. The `*` suffix on a line marks a duplicate;
     *  all other lines are unique IDs. */
    fun loadLite(ctx: android.content.Context, providerId: String, mode: String): LiteIndex {
        val src = indexFile(ctx, providerId, mode)
        if (!src.exists()) return LiteIndex(HashSet(), HashSet())
        val key = "$providerId/$mode"
        val mtime = src.lastModified()
        /**
         * The cache is valid only while the index file's modification time is unchanged. Any
         * rebuild or cloud install invalidates it.
         */
        liteCache[key]?.let { if (it.mtime == mtime) return it.lite }
        val lite = File(ctx.applicationContext.filesDir, "sec_vod_lite_${providerId}_$mode.idx")
        runCatching {
            if (lite.exists()) {
                val all = lite.readLines()
                // The sidecar's first line must equal the index mtime. Otherwise it is stale and
                // is rebuilt from the main index.
                if (all.firstOrNull() == mtime.toString()) {
                    val ids = HashSet<String>(32_000); val dups = HashSet<String>(8_000)
                    for (i in 1 until all.size) {
                        val line = all[i]
                        if (line.isEmpty()) continue
                        // A trailing "*" marks a duplicate. The id without the "*" goes into both
                        // sets.
                        if (line.endsWith("*")) { val id = line.dropLast(1); ids.add(id); dups.add(id) }
                        else ids.add(line)
                    }
                    return LiteIndex(ids, dups).also { liteCache[key] = LiteCacheEntry(mtime, it) }
                }
            }
        }
        // Build from heavy index with a substring scan instead of a JsonReader parse, then persist.
        val ids = HashSet<String>(32_000); val dups = HashSet<String>(8_000)
        runCatching {
            val text = src.readText()
            // This scan depends on the compact JsonWriter form with no spaces, as in "id":"…". Any
            // whitespace around the colon would make it miss records.
            val MARKER = "\"id\":\""; val DUPM = "\"dup\":"
            var i = text.indexOf(MARKER)
            while (i >= 0) {
                val s = i + MARKER.length; val e = text.indexOf('"', s)
                if (e < 0) break
                val id = text.substring(s, e)
                i = text.indexOf(MARKER, e)
                // The search for a dup flag is limited to the current record, ending at the next
                // "id" marker, so a later record's "dup":true is not attributed to this id.
                val bound = if (i < 0) text.length else i
                if (id.isNotEmpty()) {
                    ids.add(id)
                    val d = text.indexOf(DUPM, e)
                    if (d in 0..<bound && text.startsWith("true", d + DUPM.length)) dups.add(id)
                }
            }
        }.onFailure { android.util.Log.w(TAG, "lite index read failed provider=$providerId mode=$mode", it) }
        /**
         * Whatever was collected before a read failure is still cached and persisted under the
         * current mtime. It is served until the index file changes.
         */
        val result = LiteIndex(ids, dups)
        liteCache[key] = LiteCacheEntry(mtime, result)
        runCatching {
            BufferedWriter(OutputStreamWriter(FileOutputStream(lite), Charsets.UTF_8), 8192).use { w ->
                w.write(mtime.toString()); w.newLine()
                for (id in ids) { w.write(id); if (id in dups) w.write("*"); w.newLine() }
            }
        }
        return result
    }

    private data class CacheEntry(val mtime: Long, val entries: List<Entry>)
    private val memCache = java.util.concurrent.ConcurrentHashMap<String, CacheEntry>()

    /** Reads entries from disk, keeping them cached in RAM. */
    fun load(ctx: android.content.Context, providerId: String, mode: String): List<Entry> {
        val src = indexFile(ctx, providerId, mode)
        if (!src.exists()) return emptyList()
        
        val cacheKey = "$providerId/$mode"
        val mtime = src.lastModified()
        memCache[cacheKey]?.let { if (it.mtime == mtime) return it.entries }

        /**
         * "Backup" is used when the provider is no longer in the repository.
         */
        val provName = ProviderRepository.get(ctx).byId(providerId)?.name ?: "Backup"
        val out = ArrayList<Entry>(4_000)
        /**
         * Parse errors are logged, and the entries read so far are still cached under this mtime.
         */
        runCatching {
            JsonReader(BufferedReader(InputStreamReader(FileInputStream(src), Charsets.UTF_8), 8192)).use { r ->
                r.beginObject()
                while (r.hasNext()) {
                    when (r.nextName()) {
                        "entries" -> {
                            r.beginArray()
                            while (r.hasNext()) {
                                // readEntry consumes the whole object, including unknown keys, so
                                // the array stays aligned.
                                out.add(readEntry(r, providerId, provName, mode))
                            }
                            r.endArray()
                        }
                        else -> r.skipValue()
                    }
                }
                r.endObject()
            }
        }.onFailure { android.util.Log.w(TAG, "index read failed provider=$providerId mode=$mode", it) }
        
        memCache[cacheKey] = CacheEntry(mtime, out)
        return out
    }

    /**
     * Returns only entries not flagged as duplicates of the primary catalog.
     */
    fun loadUnique(ctx: android.content.Context, providerId: String, mode: String): List<Entry> =
        load(ctx, providerId, mode).filterNot { it.isDuplicate }

    /**
     * Looks up a backup item by its merged id: either `<providerId>::<rawId>`, or a bare raw id that
     * is searched for in every enabled non-primary VOD provider's index. Returns null if nothing matches.
     */
    fun findByMergedId(ctx: android.content.Context, mergedId: String): Entry? {
        val key = mergedId.trim()
        if (key.isBlank()) return null
        // Typed form: "<providerId>::<rawId>".
        if (key.contains("::")) {
            // The split is at the first "::". Example: "p1::12345" gives provider "p1" and raw id
            // "12345". Everything after the first "::" is the raw id.
            val pid = key.substringBefore("::")
            val rawId = key.substringAfter("::")
            if (pid.isNotBlank() && rawId.isNotBlank()) {
                for (mode in listOf("movies", "series")) {
                    load(ctx, pid, mode).firstOrNull { it.id == rawId }?.let { return it }
                }
            }
            // A typed id that matches nothing, or has an empty side, returns null without falling
            // back to the untyped scan.
            return null
        }
        // Untyped fallback: scan every enabled non-primary provider.
        val backups = ProviderRepository.get(ctx).list()
            .filter { !it.isPrimary && it.enabled && it.useForVod }
        for (p in backups) {
            for (mode in listOf("movies", "series")) {
                load(ctx, p.id, mode).firstOrNull { it.id == key }?.let { return it }
            }
        }
        return null
    }

    /**
     * Looks up a backup entry by normalized title in a specific provider/mode's index. Returns the
     * first match or null. Cheap because [load] caches the parsed index per provider.
     */
    fun lookupByTitle(
        ctx: android.content.Context,
        providerId: String,
        isSeries: Boolean,
        title: String,
    ): Entry? {
        if (title.isBlank()) return null
        val mode = if (isSeries) "series" else "movies"
        val targetKey = if (isSeries) MergedVodCatalog.normalizeSeriesKey(title)
                        else MergedVodCatalog.normalizeMovieKey(title)
        // A title whose normalized key is blank never matches.
        if (targetKey.isBlank()) return null
        for (en in load(ctx, providerId, mode)) {
            // Compares on displayTitle (raw title if blank), normalized the same way as the
            // target, so prefixes like "US|" don't block a match.
            val tKey = if (isSeries) MergedVodCatalog.normalizeSeriesKey(en.displayTitle.ifBlank { en.title })
                       else MergedVodCatalog.normalizeMovieKey(en.displayTitle.ifBlank { en.title })
            if (tKey == targetKey) return en
        }
        return null
    }

    /** Search across all backup providers + modes for non-duplicate items whose title contains [query]. */
    fun search(ctx: android.content.Context, query: String, limit: Int = 60): List<Entry> {
        // Matching is a case-insensitive substring test on the raw title, not the display title.
        val q = query.trim().lowercase()
        if (q.isBlank()) return emptyList()
        val backups = ProviderRepository.get(ctx).list()
            .filter { !it.isPrimary && it.enabled && it.useForVod }
        val out = ArrayList<Entry>()
        for (p in backups) {
            for (mode in listOf("movies", "series")) {
                for (e in load(ctx, p.id, mode)) {
                    if (e.isDuplicate) continue
                    if (e.title.lowercase().contains(q)) {
                        out.add(e)
                        // Stops as soon as limit results are collected. Order is by provider, then
                        // movies before series.
                        if (out.size >= limit) return out
                    }
                }
            }
        }
        return out
    }

    // ──────────────────────────────────────────────────────────────────────
    // Helpers
    // ──────────────────────────────────────────────────────────────────────

    private fun hasCreds(p: Provider): Boolean = when (p.type) {
        // Xtream needs URL, username and password; M3U needs only the playlist URL.
        Provider.Type.XTREAM -> p.baseUrl.isNotBlank() && p.username.isNotBlank() && p.password.isNotBlank()
        Provider.Type.M3U -> p.m3uUrl.isNotBlank()
    }

    // Reads one compact index record.
    private fun readEntry(
        r: JsonReader,
        providerId: String,
        provName: String,
        mode: String,
    ): Entry {
        var id = ""
        var t = ""
        var tmdb = ""
        var ov = ""
        var cat = ""
        var n = ""
        var cov = ""
        // These defaults apply when a record leaves a key out. Neither writer here emits "tid" or
        // "o", so tmdbId and overview stay blank for files built by this object.
        var ext = "mp4"
        var st = if (mode == "movies") "movie" else "series"
        var dup = false
        r.beginObject()
        while (r.hasNext()) {
            when (r.nextName()) {
                "id" -> id = r.nextString()
                "t" -> t = r.nextString()
                "tid" -> tmdb = r.nextString()
                "o" -> ov = r.nextString()
                "c" -> cat = r.nextString()
                "cn" -> n = r.nextString()
                "cov" -> cov = r.nextString()
                "ext" -> ext = r.nextString()
                "st" -> st = r.nextString()
                "dup" -> dup = r.nextBoolean()
                else -> r.skipValue()
            }
        }
        r.endObject()
        return Entry(
            id = id,
            title = t,
            displayTitle = cleanTitle(t),
            categoryId = cat,
            categoryName = n,
            providerId = providerId,
            providerName = provName,
            coverUrl = cov,
            container = ext,
            streamType = st,
            isDuplicate = dup,
            tmdbId = tmdb,
            overview = ov
        )
    }
}
