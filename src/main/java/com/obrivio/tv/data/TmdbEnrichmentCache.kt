package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.HudsonTvApp
import com.obrivio.tv.admin.R2Helper
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Disk-cached TMDB metadata for Movies + Series.
 *
 * Data layout (single gzipped JSON object on R2):
 *   {
 *     "movies": { "The Matrix (1999)": { "id": "603", "title": "The Matrix", "year": "1999", ... } },
 *     "series": { "Breaking Bad": { ... } }
 *   }
 *
 * Lifecycle:
 *   1. On app init, load the warm snapshot or the cached plain JSON from `filesDir` if present
 *   2. Probe the version stamp. If it differs from the applied version (or nothing is loaded),
 *      download the gzipped payload, swap it in, and rebuild in-memory maps.
 *   3. Expose key, id and title lookups.
 */
object TmdbEnrichmentCache {

    private const val TAG = "TmdbEnrichCache"
    /** R2 object key for the gzipped JSON payload. */
    private const val GZ_KEY      = "enrichment/vod_tmdb.json.gz"
    /** Tiny version-stamp probe key — checked first to avoid downloading the whole payload. */
    private const val VER_KEY     = "enrichment/version.json"
    private const val PREFS       = "hudson_enrichment_cache"
    private const val KEY_VERSION = "version"
    /** Plain JSON file mirror — fast read, no decompression at boot when version unchanged. */
    private const val LOCAL_JSON  = "enrichment_vod.json"
    /**
     * Binary snapshot of the fully-built in-memory maps.
     *
     * Written via `DataOutputStream` after each successful JSON build and read
     * first on later cold starts — no JSON parse, just a linear stream of
     * primitives. JSON parsing remains the fallback.
     *
     * The header carries a magic, a format version, the applied payload
     * version and the safe-mode flag; any mismatch falls through to the JSON
     * path, which re-builds the snapshot on success.
     */
    private const val SNAPSHOT_FILE = "enrichment_warm.bin"
    private const val SNAPSHOT_MAGIC = "HTV4"
    /**
     * Bump this whenever the writeNamespace/readNamespace layout changes, so older snapshots are
     * rejected instead of misread.
     */
    private const val SNAPSHOT_FORMAT_VERSION = 2

    /* ── In-memory indices ──────────────────────────────────────────────── */

    data class Cast(val name: String, val character: String, val profileUrl: String)

    data class Entry(
        val id: String,
        val title: String,
        val year: String,
        val posterUrl: String,
        val backdropUrl: String,
        val overview: String,
        val rating: Double,
        val genres: List<String>,
        val cast: List<Cast>,
        val photos: List<String>
    )

    /**
     * Maps are replaced wholesale and never mutated after publication, so readers need no lock.
     */
    @Volatile private var moviesByKey: Map<String, Entry> = emptyMap()
    @Volatile private var moviesById:  Map<String, Entry> = emptyMap()
    @Volatile private var seriesByKey: Map<String, Entry> = emptyMap()
    @Volatile private var seriesById:  Map<String, Entry> = emptyMap()
    // Cast filmography index.
    // Keys: normalized actor name → set of movie/series keys.
    @Volatile private var movieActorIndex:  Map<String, Set<String>> = emptyMap()
    @Volatile private var seriesActorIndex: Map<String, Set<String>> = emptyMap()
    /**
     * Dedup pool for strings that repeat across entries (genres, years,
     * cast fields), so equal values share one String instance.
     */
    private val internPool = ConcurrentHashMap<String, String>(4096)

    @Volatile internal var loading = false
        private set
    @Volatile var ready = false
        private set
    private val actorIndexLock = Any()
    @Volatile private var actorIndexBuilt = false
    @Volatile private var appCtx: Context? = null
    // Kept so ensureLoaded() can re-hydrate the cache.
    @Volatile private var loadScope: kotlinx.coroutines.CoroutineScope? = null

    /**
     * Called once on Application init. Loads any cached payload immediately
     * and kicks off a background refresh if the remote version stamp differs.
     */
    fun init(context: Context, scope: kotlinx.coroutines.CoroutineScope) {
        appCtx = context.applicationContext
        loadScope = scope
        scope.launch(Dispatchers.IO) {
            // Failures of each phase are recorded as TMDB_ENRICH_FAIL telemetry.
            runCatching { loadFromDisk() }.onFailure { e ->
                Log.w(TAG, "disk load failed: ${e.message}")
                // Wrapped so a telemetry failure cannot stop the refresh phase.
                runCatching { TelemetryReporter.recordError(context.applicationContext, "TMDB_ENRICH_FAIL") }
            }
            // Runs even when the disk load failed; refresh is the recovery path.
            runCatching { refreshIfStale() }.onFailure { e ->
                Log.w(TAG, "refresh failed: ${e.message}")
                runCatching { TelemetryReporter.recordError(context.applicationContext, "TMDB_ENRICH_FAIL") }
            }
        }
    }

    /** Currently-applied version. 0 if no cache has been loaded successfully. */
    fun appliedVersion(): Long {
        val ctx = appCtx ?: return 0L
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_VERSION, 0L)
    }

    /**
     * Recovery load for when the cache is not ready (e.g. the init
     * coroutine failed or the maps were dropped under memory pressure).
     *
     * Cheap if already loaded (no-op). If not loaded, fires one disk
     * reload on the cached coroutine scope; idempotent via `loading` flag.
     */
    fun ensureLoaded() {
        if (ready || loading) return
        val scope = loadScope ?: return
        // Set before launch, so a second caller arriving before the coroutine starts returns
        // early.
        loading = true
        scope.launch(Dispatchers.IO) {
            runCatching { loadFromDisk() }
                .onFailure { Log.w(TAG, "ensureLoaded reload failed: ${it.message}") }
            // Don't call refreshIfStale here — that's owned by init.
            loading = false
        }
    }

    fun movieByKey(normKey: String): Entry? = moviesByKey[normKey]
    /**
     * Ids are trimmed here, while key lookups use the key exactly as given.
     */
    fun movieById(id: String): Entry?       = moviesById[id.trim()]
    /** Fuzzy title lookup: exact title, then title without a trailing
     *  "(YYYY)", then substring match in either direction. Returns null
     *  if nothing matches.
     */
    fun findMovieByTitle(titleQuery: String): Entry? {
        val q = titleQuery.trim().lowercase()
        if (q.isBlank()) return null
        // Strips a trailing year, e.g. "the matrix (1999)" becomes "the matrix".
        val cleanQ = q.replace(Regex("""\s*\(\d{4}\)\s*$"""), "")
        // Iterates byId values, so duplicate keys sharing an id are searched once. The match order
        // follows HashMap iteration.
        val all = moviesById.values
        // 1. Exact case-insensitive title
        all.firstOrNull { it.title.equals(titleQuery, ignoreCase = true) }?.let { return it }
        // 2. Exact case-insensitive title (after stripping year noise)
        all.firstOrNull {
            val t = it.title.lowercase().replace(Regex("""\s*\(\d{4}\)\s*$"""), "")
            t == cleanQ
        }?.let { return it }
        // 3. Substring contains (cleanQ in title or title in cleanQ)
        all.firstOrNull {
            val t = it.title.lowercase()
            // A query that is only "(1999)" leaves cleanQ empty. Every title contains that, so
            // this returns the first entry iterated.
            t.contains(cleanQ) || (t.isNotEmpty() && cleanQ.contains(t))
        }?.let { return it }
        return null
    }

    fun tvByKey(normKey: String): Entry?    = seriesByKey[normKey]
    fun tvById(id: String): Entry?          = seriesById[id.trim()]
    /** Same as findMovieByTitle but for TV series. */
    fun findTvByTitle(titleQuery: String): Entry? {
        val q = titleQuery.trim().lowercase()
        if (q.isBlank()) return null
        val cleanQ = q.replace(Regex("""\s*\(\d{4}\)\s*$"""), "")
        val all = seriesById.values
        all.firstOrNull { it.title.equals(titleQuery, ignoreCase = true) }?.let { return it }
        all.firstOrNull {
            val t = it.title.lowercase().replace(Regex("""\s*\(\d{4}\)\s*$"""), "")
            t == cleanQ
        }?.let { return it }
        all.firstOrNull {
            val t = it.title.lowercase()
            t.contains(cleanQ) || (t.isNotEmpty() && cleanQ.contains(t))
        }?.let { return it }
        return null
    }

    /**
     * Normalizes an actor name for the filmography index: lowercase,
     * non-alphanumerics mapped to spaces, whitespace collapsed.
     */
    fun normalizeActorName(raw: String): String {
        // Callers treat "" as "no actor" and return an empty set.
        if (raw.isBlank()) return ""
        // For example, "Robert Downey Jr." becomes "robert downey jr" and "Penélope Cruz" becomes
        // "pen lope cruz". Letters outside a-z become spaces.
        return raw
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    /** Keys of the movies the given actor appears in. */
    fun movieKeysForActor(actorName: String): Set<String> {
        val key = normalizeActorName(actorName)
        if (key.isBlank()) return emptySet()
        ensureActorIndices()
        return movieActorIndex[key] ?: emptySet()
    }

    fun seriesKeysForActor(actorName: String): Set<String> {
        val key = normalizeActorName(actorName)
        if (key.isBlank()) return emptySet()
        ensureActorIndices()
        return seriesActorIndex[key] ?: emptySet()
    }

    private fun buildActorIndices() {
        val mi = HashMap<String, HashSet<String>>(2048)
        for ((k, v) in moviesByKey) {
            for (c in v.cast) {
                val actorKey = normalizeActorName(c.name)
                if (actorKey.isBlank()) continue
                mi.getOrPut(actorKey) { HashSet(4) }.add(k)
            }
        }
        val si = HashMap<String, HashSet<String>>(1024)
        for ((k, v) in seriesByKey) {
            for (c in v.cast) {
                val actorKey = normalizeActorName(c.name)
                if (actorKey.isBlank()) continue
                si.getOrPut(actorKey) { HashSet(4) }.add(k)
            }
        }
        // Built into locals and swapped in at the end, so readers see either the old index or a
        // complete new one.
        movieActorIndex = mi
        seriesActorIndex = si
        android.util.Log.d(TAG, "Built actor index: ${mi.size} movie actors / ${si.size} series actors")
    }

    /* ── Disk load + remote refresh ────────────────────────────────────── */

    /**
     * First-line disk load. Tries the binary snapshot (`SNAPSHOT_FILE`)
     * before falling back to the JSON path. After a successful JSON parse
     * the snapshot is rewritten for the next launch.
     */
    private fun loadFromDisk() {
        val ctx = appCtx ?: return
        // The snapshot comes first. On success the JSON file is never read.
        if (tryLoadSnapshot()) return
        val file = File(ctx.filesDir, LOCAL_JSON)
        // Returning with ready still false makes refreshIfStale download even when the versions
        // match.
        if (!file.exists() || file.length() == 0L) return
        parseAndIndex(file.readText())
        Log.d(TAG, "Loaded from disk: movies=${moviesByKey.size} series=${seriesByKey.size}")
        // Snapshot write failures are swallowed.
        runCatching { writeSnapshot() }
    }

    private fun refreshIfStale() {
        val ctx = appCtx ?: return
        // 1. Probe version stamp
        val remoteVersion = runCatching {
            R2Helper.getObject(VER_KEY)?.let { JSONObject(it).optLong("version", 0L) }
        }.getOrNull() ?: 0L
        // A missing, unreadable or zero stamp keeps whatever is already loaded.
        if (remoteVersion == 0L) return  // no remote version available

        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val localVersion = prefs.getLong(KEY_VERSION, 0L)
        // Equal versions still refresh when nothing is loaded.
        if (remoteVersion == localVersion && ready) return  // already current

        // 2. Download gzipped payload to a temp file, decompress, swap.
        val tmp = File(ctx.cacheDir, "enrichment_vod.json.gz")
        val ok = R2Helper.downloadObjectToFile(GZ_KEY, tmp)
        if (!ok) {
            Log.w(TAG, "download failed")
            return
        }
        // The whole decompressed payload is held in memory as one String.
        val json = try {
            tmp.inputStream().use { fis -> GZIPInputStream(fis).bufferedReader().use { it.readText() } }
        } finally {
            tmp.delete()
        }
        if (json.isNotBlank()) {
            File(ctx.filesDir, LOCAL_JSON).writeText(json)
            parseAndIndex(json)
            // The version is stamped only after parseAndIndex returns. A throwing parse keeps the
            // old stamp, so the next init downloads again.
            prefs.edit().putLong(KEY_VERSION, remoteVersion).apply()
            Log.i(TAG, "Refreshed v$remoteVersion: movies=${moviesByKey.size} series=${seriesByKey.size}")
            // Re-snapshot for the next launch.
            runCatching { writeSnapshot() }
        }
    }

    /**
     * Parses the JSON payload and swaps in the four maps. The actor
     * indices are built here unless the device is memory-constrained; then
     * they build on the first `movieKeysForActor` / `seriesKeysForActor` call.
     */
    private fun parseAndIndex(json: String) {
        val root = JSONObject(json)
        val (mm, mi) = indexNamespace(root.optJSONObject("movies"))
        val (sm, si) = indexNamespace(root.optJSONObject("series"))
        // The four maps are published one by one. A reader between assignments can see new movies
        // alongside old series.
        moviesByKey = mm; moviesById = mi
        seriesByKey = sm; seriesById = si
        if (!heapConstrainedRuntime()) {
            runCatching { buildActorIndices() }
                .onFailure { Log.w(TAG, "actor index build failed: ${it.message}") }
            // Set even when the build failed, so the fast path then depends on movieActorIndex
            // being non-empty.
            actorIndexBuilt = true
        } else {
            movieActorIndex = emptyMap(); seriesActorIndex = emptyMap(); actorIndexBuilt = false
            Log.i(TAG, "actor index deferred (memory-constrained) — builds lazily on first actor-search")
        }
        // Set last, after every map is in place.
        ready = true
    }

    /** Cached heapConstrainedRuntime() result so the throttle loop doesn't
     *  re-query ActivityManager for every item. */
    @Volatile private var throttleConstrained: Boolean? = null

    /**
     * Heap-constrained devices yield 4ms every 1500 items while building
     * the maps.
     */
    private fun throttleAlloc(i: Int) {
        // The result is computed once and cached for the life of the process.
        val c = throttleConstrained ?: heapConstrainedRuntime().also { throttleConstrained = it }
        // Sleeps at i = 1500, 3000 and so on. For 30000 entries that is 19 pauses, about 76 ms.
        if (c && i > 0 && i % 1500 == 0) {
            runCatching { Thread.sleep(4) }
        }
    }

    private fun ensureActorIndices() {
        // The isNotEmpty check forces a rebuild after dropForMemoryPressure, which empties the
        // indices but leaves actorIndexBuilt true. If no movie has cast, every call rebuilds.
        if (actorIndexBuilt && movieActorIndex.isNotEmpty()) return
        synchronized(actorIndexLock) {
            // Re-checked under the lock, so concurrent first callers build only once.
            if (actorIndexBuilt && movieActorIndex.isNotEmpty()) return
            runCatching { buildActorIndices() }
                .onFailure { android.util.Log.w(TAG, "actor index build failed: ${it.message}") }
            actorIndexBuilt = true
        }
    }

    private fun heapConstrainedRuntime(): Boolean = runCatching {
        val ctx = appCtx ?: return@runCatching false
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val mi = android.app.ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val totalBytes = mi.totalMem
        // 0 < totalBytes (device reports RAM) AND totalBytes <= 2.56 GB.
        // 0 means MemoryInfo wasn't queryable; treated as NOT constrained.
        totalBytes in 1L..2_560_000_000L
    }.getOrDefault(false)

    /**
     * Builds the by-key and by-id maps for one namespace. Safe-mode and
     * low-end hardware take a lite path with fewer fields per entry.
     */
    private fun indexNamespace(obj: JSONObject?): Pair<Map<String, Entry>, Map<String, Entry>> {
        if (obj == null) return emptyMap<String, Entry>() to emptyMap()
        // Evaluated on every build. Lite covers low-end hardware as well as safe mode.
        val lite = HudsonTvApp.safeModeActive || HudsonTvApp.lowEndHardware
        val byKey = HashMap<String, Entry>(obj.length())
        val byId  = HashMap<String, Entry>(obj.length())
        val keys = obj.keys()
        var idx = 0
        while (keys.hasNext()) {
            throttleAlloc(idx++)
            val key = keys.next()
            val rawEntry = obj.optJSONObject(key) ?: continue
            val id = rawEntry.optString("id").trim()
            // Entries without an id are skipped entirely, since byId needs one.
            if (id.isBlank()) continue
            val e: Entry = if (lite) {
                // Lite path: cast names only (up to 10), no character or
                // profile fields, no photos.
                val castArr = rawEntry.optJSONArray("cast")
                val castList: List<Cast> = castArr?.let { arr ->
                    (0 until minOf(arr.length(), 10)).mapNotNull { i ->
                        val name = arr.optJSONObject(i)?.optString("n")?.trim()
                        if (name.isNullOrBlank()) null else Cast(intern(name), "", "")
                    }
                } ?: emptyList()
                Entry(
                    id = id,
                    title = rawEntry.optString("title"),
                    year = intern(rawEntry.optString("year")),
                    posterUrl = rawEntry.optString("poster"),
                    backdropUrl = rawEntry.optString("backdrop"),
                    overview = rawEntry.optString("overview"),
                    rating = rawEntry.optDouble("rating", 0.0),
                    genres = (rawEntry.optJSONArray("genres")?.let { arr ->
                        (0 until arr.length()).mapNotNull { i ->
                            arr.optString(i).trim().takeIf { it.isNotBlank() }
                        }
                    }) ?: emptyList(),
                    cast = castList,
                    photos = emptyList()
                )
            } else {
                // Full path: interned genres, full cast (up to 10) and photos (up to 12).
                Entry(
                    id = id,
                    title = rawEntry.optString("title"),
                    year = intern(rawEntry.optString("year")),
                    posterUrl = rawEntry.optString("poster"),
                    backdropUrl = rawEntry.optString("backdrop"),
                    overview = rawEntry.optString("overview"),
                    rating = rawEntry.optDouble("rating", 0.0),
                    genres = rawEntry.optJSONArray("genres")?.let { arr ->
                        (0 until arr.length()).mapNotNull {
                            val s = arr.optString(it).trim()
                            if (s.isBlank()) null else intern(s)
                        }
                    } ?: emptyList(),
                    cast = rawEntry.optJSONArray("cast")?.let { arr ->
                        (0 until minOf(arr.length(), 10)).mapNotNull {
                            // Missing "n", "c" or "p" come back from optString as "", which
                            // intern() passes through unpooled.
                            arr.optJSONObject(it)?.let { p ->
                                internCast(
                                    p.optString("n"),
                                    p.optString("c"),
                                    p.optString("p")
                                )
                            }
                        }
                    } ?: emptyList(),
                    photos = rawEntry.optJSONArray("photos")?.let { arr ->
                        (0 until minOf(arr.length(), 12)).mapNotNull {
                            val s = arr.optString(it).trim()
                            if (s.isBlank()) null else s
                        }
                    } ?: emptyList()
                )
            }
            // Two keys sharing an id both stay in byKey, but byId keeps only the last one
            // iterated. byId can therefore be smaller.
            byKey[key] = e
            byId[id]   = e
        }
        return byKey to byId
    }

    private fun intern(s: String): String {
        // Empty strings are returned as-is; everything else goes through the pool.
        if (s.isEmpty()) return s
        // computeIfAbsent returns the first instance stored for equal text. The pool is not
        // cleared by dropForMemoryPressure, so a reload reuses those instances.
        return internPool.computeIfAbsent(s) { it }
    }

    private fun internCast(name: String, character: String, profileUrl: String): Cast =
        Cast(intern(name), intern(character), intern(profileUrl))

    /**
     * Guard against re-entrant drops: the work is capped to once every
     * 30 seconds. `force=true` overrides the cooldown.
     */
    @Volatile private var lastDropMs: Long = 0L
    private const val DROP_COOLDOWN_MS = 30_000L

    fun dropForMemoryPressure(force: Boolean = false) {
        // Nothing is dropped while a load has not yet completed.
        if (!ready) return
        val now = System.currentTimeMillis()
        // For example, drops at t=0 s and t=10 s: the second is ignored unless force is true.
        if (!force && now - lastDropMs < DROP_COOLDOWN_MS) return
        lastDropMs = now
        moviesByKey = emptyMap(); moviesById = emptyMap()
        seriesByKey = emptyMap(); seriesById = emptyMap()
        // Also drop the actor filmography indices; they rebuild on the next
        // actor lookup via ensureActorIndices().
        movieActorIndex = emptyMap(); seriesActorIndex = emptyMap()
        // Clearing ready lets ensureLoaded reload from disk and lets refreshIfStale refetch.
        ready = false
        android.util.Log.w(TAG, "dropped under memory pressure")
    }

    /**
     * Binary snapshot read. Returns true when the snapshot was found,
     * magic, format version, payload version and safe-mode flag match, and
     * the four namespace maps were populated. Logs the wall time so
     * regressions are visible in `logcat -s TmdbEnrichCache:I`.
     */
    private fun tryLoadSnapshot(): Boolean {
        val ctx = appCtx ?: return false
        val snapFile = File(ctx.filesDir, SNAPSHOT_FILE)
        // The fixed header is 4 magic bytes, a 4-byte int and an 8-byte long, which is 16 bytes
        // before the flag byte. Anything shorter cannot hold it.
        if (!snapFile.exists() || snapFile.length() < 16) return false
        val appliedVer = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_VERSION, 0L)
        if (appliedVer == 0L) return false // version sentinel not yet stamped
        val t0 = System.currentTimeMillis()
        return runCatching {
            java.io.DataInputStream(java.io.BufferedInputStream(java.io.FileInputStream(snapFile))).use { d ->
                val magic = ByteArray(4).also { d.readFully(it) }.toString(Charsets.UTF_8)
                if (magic != SNAPSHOT_MAGIC) return@runCatching false
                if (d.readInt() != SNAPSHOT_FORMAT_VERSION) return@runCatching false
                val snapVer = d.readLong()
                // The snapshot is valid only for the payload version currently stamped in prefs. A
                // refresh that changed the stamp makes it stale.
                if (snapVer != appliedVer) return@runCatching false // stale snapshot, fall back to JSON
                // The snapshot records the safe-mode flag; one built under
                // the other mode is ignored.
                val wasLite = d.readByte() == 1.toByte()
                val isLite = HudsonTvApp.safeModeActive
                // Only safeModeActive is recorded and compared, against its value at load time.
                if (wasLite != isLite) return@runCatching false
                // Namespaces are read in the order written: movies first, then series.
                val (mm, mi) = readNamespace(d)
                val (sm, si) = readNamespace(d)
                moviesByKey = mm; moviesById = mi
                seriesByKey = sm; seriesById = si
                // This path never builds the actor indices. They build lazily through
                // ensureActorIndices on the first actor lookup.
                ready = true
                val elapsed = System.currentTimeMillis() - t0
                Log.i(TAG, "warm-snapshot loaded in ${elapsed}ms: movies=${moviesByKey.size} series=${seriesByKey.size}")
                true
            }
        }.getOrElse {
            Log.w(TAG, "warm-snapshot load failed: ${it.message}; falling back to JSON")
            false
        }
    }

    /** Write the snapshot via a temp file + rename. */
    private fun writeSnapshot() {
        val ctx = appCtx ?: return
        val appliedVer = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_VERSION, 0L)
        if (appliedVer == 0L) return
        // An empty snapshot would pass every header check and load as an empty cache.
        if (moviesByKey.isEmpty() && seriesByKey.isEmpty()) {
            // Never overwrite the warm cache with an empty snapshot.
            Log.w(TAG, "warm-snapshot skipped \u2014 maps empty")
            return
        }
        val tmp = File(ctx.filesDir, "$SNAPSHOT_FILE.tmp")
        val dst = File(ctx.filesDir, SNAPSHOT_FILE)
        val t0 = System.currentTimeMillis()
        runCatching {
            java.io.DataOutputStream(java.io.BufferedOutputStream(java.io.FileOutputStream(tmp))).use { d ->
                d.write(SNAPSHOT_MAGIC.toByteArray(Charsets.US_ASCII))
                d.writeInt(SNAPSHOT_FORMAT_VERSION)
                d.writeLong(appliedVer)
                // Safe-mode flag. See `tryLoadSnapshot` for the
                // invalidation rule.
                d.writeByte(if (HudsonTvApp.safeModeActive) 1 else 0)
                writeNamespace(d, moviesByKey)
                writeNamespace(d, seriesByKey)
            }
            // The rename runs only after use{} has closed and flushed the stream. Any exception
            // skips it, so a half-written temp file never replaces the previous snapshot.
            tmp.renameTo(dst)
            Log.i(TAG, "warm-snapshot written in ${System.currentTimeMillis() - t0}ms: ${dst.length() / 1024} KB")
        }.onFailure { Log.w(TAG, "warm-snapshot write failed: ${it.message}") }
    }

    private fun writeNamespace(d: java.io.DataOutputStream, byKey: Map<String, Entry>) {
        d.writeInt(byKey.size)
        for ((k, v) in byKey) {
            // writeUTF throws when a string encodes to more than 65535 bytes. That aborts the
            // whole snapshot through writeSnapshot's runCatching, and the JSON path stays in use.
            d.writeUTF(k); d.writeUTF(v.id); d.writeUTF(v.title); d.writeUTF(v.year)
            d.writeUTF(v.posterUrl); d.writeUTF(v.backdropUrl); d.writeUTF(v.overview)
            d.writeDouble(v.rating)
            d.writeInt(v.genres.size); v.genres.forEach { d.writeUTF(it) }
            d.writeInt(v.cast.size)
            for (c in v.cast) { d.writeUTF(c.name); d.writeUTF(c.character); d.writeUTF(c.profileUrl) }
            d.writeInt(v.photos.size); v.photos.forEach { d.writeUTF(it) }
        }
    }

    /**
     * Reads must mirror writeNamespace field for field: key, id, title, year, poster, backdrop,
     * overview, rating, then counted genres, cast triples and photos. Any drift misaligns every
     * following entry.
     */
    private fun readNamespace(d: java.io.DataInputStream): Pair<Map<String, Entry>, Map<String, Entry>> {
        val n = d.readInt()
        val byKey = HashMap<String, Entry>(n)
        val byId  = HashMap<String, Entry>(n)
        for (i in 0 until n) {
            throttleAlloc(i)
            val k = d.readUTF()
            // Only the year, genres and cast fields are interned. The id, title, URLs, overview
            // and photos are kept as read.
            val id = d.readUTF(); val title = d.readUTF(); val year = intern(d.readUTF())
            val posterUrl = d.readUTF(); val backdropUrl = d.readUTF(); val overview = d.readUTF()
            val rating = d.readDouble()
            val gc = d.readInt(); val genres = ArrayList<String>(gc).also { repeat(gc) { s -> it.add(intern(d.readUTF())) } }
            val cc = d.readInt(); val cast = ArrayList<Cast>(cc).also {
                repeat(cc) { s -> it.add(internCast(d.readUTF(), d.readUTF(), d.readUTF())) }
            }
            val pc = d.readInt(); val photos = ArrayList<String>(pc).also { repeat(pc) { s -> it.add(d.readUTF()) } }
            val e = Entry(id, title, year, posterUrl, backdropUrl, overview, rating, genres, cast, photos)
            byKey[k] = e; byId[id] = e
        }
        return byKey to byId
    }

}
