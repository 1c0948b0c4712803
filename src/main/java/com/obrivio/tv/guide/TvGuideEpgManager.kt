/*
 * Caches EPG guide programs per channel key and merges in manually scheduled entries when read.
 * The data has up to three layers: an in-memory hot cache map, an optional EpgDatabase used when
 * db mode is on and an application context has been captured, and a JSON snapshot in filesDir.
 * fetchAll and fetchSubset pull programs in batches from one XtreamClient per provider and publish
 * each batch to the hot cache or the database, notifying onBatchReady as they go. loadFromDisk
 * seeds the layers at startup, isStale decides when a refetch is due, and lookups go to the hot
 * cache first and the database second. Every cache map is replaced whole rather than mutated, so
 * readers always see a complete map.
 */
package com.obrivio.tv.guide

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ManualEpgStore
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.network.XtreamClient
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * EPG cache for the TV guide: an in-memory hot cache, optionally backed by
 * [EpgDatabase] when db mode is enabled, plus a JSON snapshot on disk.
 */
object TvGuideEpgManager {

    private const val TAG = "TvGuideEpgMgr"
    /**
     * Channels are fetched in chunks of this many, and each chunk finishes inside one
     * coroutineScope before the next one starts.
     */
    private const val BATCH_SIZE = 8
    /**
     * Pause after each batch, and after its onBatchReady callback, before the next batch starts.
     */
    private const val BATCH_DELAY_MS = 60L
    /**
     * Four hours (4 × 60 × 60 × 1000 = 14,400,000 ms); isStale reports stale once fetchedAt is
     * older than this.
     */
    private const val CACHE_VALID_MS = 4 * 60 * 60 * 1000L
    // When too few channels are covered, retry XMLTV at most this often.
    private const val XMLTV_RETRY_INTERVAL_MS = 60 * 60 * 1000L
    /**
     * Snapshot name inside filesDir; saveToDisk writes "<name>.tmp" first and then renames it onto
     * this name.
     */
    private const val CACHE_FILE = "tv_guide_epg.json"
    /**
     * Coverage threshold in isStale: with fewer covered channels a retry is allowed, and the
     * all-expired check is only applied at or above it.
     */
    private const val MIN_COVERED_CHANNELS = 10
    private const val EPG_LIMIT = 8
    /**
     * Upper bound on hot-cache entries when warmChannels merges database rows and when
     * loadFromDisk seeds from a large snapshot.
     */
    private const val HOT_CACHE_CAP = 600
    /**
     * fetchSubset saves the snapshot after every 10th batch, which is about 80 channels at
     * BATCH_SIZE 8.
     */
    private const val SAVE_INTERVAL_BATCHES = 10

    /**
     * Only title, description, start, end, rating, episodeNum and hasArchive are written to the
     * snapshot, so iconUrl, subTitle and category come back as empty strings after a disk round
     * trip.
     */
    data class GuideProgram(
        val title: String,
        val description: String,
        val startMs: Long,
        val endMs: Long,
        val rating: String = "",
        val episodeNum: String = "",
        val hasArchive: Boolean = false,
        val iconUrl: String = "",
        val subTitle: String = "",
        val category: String = "",
    )

    /**
     * Hot cache keyed by epgKeyFor. It is always reassigned to a fresh map, and lowerProgramsFor
     * relies on this to detect changes by reference identity.
     */
    @Volatile private var programs: Map<String, List<GuideProgram>> = emptyMap()
    /**
     * Manual entries grouped by streamId, rebuilt by refreshManualEpg and expanded into
     * occurrences on every get call.
     */
    @Volatile private var manualByStream: Map<String, List<ManualEpgStore.Entry>> = emptyMap()
    /**
     * Zero means never fetched or invalidated, which makes isStale return true on the first check.
     */
    @Volatile private var fetchedAt: Long = 0L
    /**
     * Guard that makes a second fetchAll or fetchSubset return at once while one is running; each
     * clears it in its finally block.
     */
    @Volatile private var fetching = false
    /**
     * Compared in isStale against XMLTV_RETRY_INTERVAL_MS when coverage is below
     * MIN_COVERED_CHANNELS.
     */
    @Volatile var xmltvAttemptedAt: Long = 0L

    /**
     * Lowercased copy of programs, and the exact programs map instance it was built from; a
     * mismatch means the index must be rebuilt.
     */
    @Volatile private var lowerIndex: Map<String, List<ProgramLower>> = emptyMap()
    @Volatile private var lowerIndexFor: Map<String, List<GuideProgram>>? = null
    private val lowerIndexLock = Any()

    /**
     * Captured by each public entry point so db() can open the database later without a Context
     * argument.
     */
    @Volatile private var appCtx: Context? = null

    @Volatile var dbMode: Boolean = false
        private set

    fun enableDbMode(context: Context, on: Boolean) {
        appCtx = context.applicationContext
        dbMode = on
    }

    /**
     * Returns null when db mode is off, when no context has been captured yet, or when
     * EpgDatabase.get throws; every caller then falls back to the hot cache alone.
     */
    private fun db(): EpgDatabase? {
        if (!dbMode) return null
        val ctx = appCtx ?: return null
        return try { EpgDatabase.get(ctx) } catch (_: Throwable) { null }
    }

    /**
     * Multi-provider EPG — pairs each XtreamChannel with the XtreamClient
     * for its provider. Primary provider is keyed by the empty string and by
     * the primary-provider sentinel; additional providers as their
     * ProviderRepository id.
     */
    private fun buildEpgClientMap(
        context: Context,
        channels: List<XtreamChannel>,
        primaryClient: XtreamClient,
    ): Map<String, XtreamClient> {
        val m = HashMap<String, XtreamClient>()
        m[""] = primaryClient
        m["primary-xtream"] = primaryClient
        val repo = ProviderRepository.get(context)
        // Collects the distinct provider ids so each secondary provider gets a single client,
        // however many channels it has.
        for (sourceId in channels.asSequence().map { it.sourceProviderId }.toHashSet()) {
            if (sourceId.isNotBlank() && sourceId != "primary-xtream") {
                // A provider gets a client only when its base URL, username and password are all
                // non-blank; otherwise it has no entry in the map.
                val p = repo.byId(sourceId)?.takeIf {
                    it.baseUrl.isNotBlank() && it.username.isNotBlank() && it.password.isNotBlank()
                }
                if (p != null) {
                    m[sourceId] = XtreamClient(p.baseUrl, p.username, p.password)
                }
            }
        }
        return m
    }

    /**
     * Pulls the given keys from the database into the hot cache. Without db mode it only refreshes
     * the manual EPG and then returns.
     */
    fun warmChannels(context: Context, streamIds: Collection<String>) {
        appCtx = context.applicationContext
        refreshManualEpg(context)
        val dbRef = db() ?: return
        val warmed = dbRef.programsForMany(streamIds)
        // Rows from the database replace any hot-cache lists for the same keys.
        val merged = HashMap<String, List<GuideProgram>>(programs).apply { putAll(warmed) }
        // Evicts keys not in the requested set, in HashMap iteration order, until the size is back
        // at the cap. Example: 650 entries with 100 requested removes 50 unrequested ones. If
        // nearly all keys were requested, the map can stay above the cap.
        if (merged.size > HOT_CACHE_CAP) {
            val needed = streamIds.toHashSet()
            val it = merged.keys.iterator()
            while (merged.size > HOT_CACHE_CAP && it.hasNext()) {
                if (!needed.contains(it.next())) it.remove()
            }
        }
        programs = merged
    }

    fun refreshManualEpg(context: Context) {
        appCtx = context.applicationContext
        // Any failure reading the store leaves no manual entries rather than keeping the old ones.
        manualByStream = try {
            ManualEpgStore.all(context).groupBy { it.streamId }
        } catch (_: Throwable) {
            emptyMap()
        }
    }

    /**
     * Returns the cached list unchanged when there are no manual entries; otherwise it adds manual
     * occurrences into the gaps.
     */
    fun get(streamId: String): List<GuideProgram> {
        val real = programs[streamId] ?: emptyList()
        val manual = manualByStream[streamId].orEmpty()
        if (manual.isEmpty()) return real
        val nowMs = System.currentTimeMillis()
        // Manual occurrences are expanded only within 3 hours before and 36 hours after now.
        val windowStart = nowMs - 3 * 60 * 60 * 1000L
        val windowEnd = nowMs + 36 * 60 * 60 * 1000L
        val occurrences = manual.flatMap {
            ManualEpgStore.occurrencesOf(it, windowStart, windowEnd)
        }
        if (occurrences.isEmpty()) return real
        val merged = real.toMutableList()
        for (occ in occurrences) {
            // Half-open overlap test against real programs only. With a real program from 20:00 to
            // 21:00, an occurrence from 20:30 to 21:30 is dropped, while one from 21:00 to 22:00
            // is kept because 21:00 < 21:00 is false.
            val overlaps = real.any { p ->
                p.startMs < occ.endMs && occ.startMs < p.endMs
            }
            if (!overlaps) merged += GuideProgram(
                title = occ.title,
                description = "",
                startMs = occ.startMs,
                endMs = occ.endMs,
                category = "Scheduled",
            )
        }
        // Sorting is needed because the added occurrences were appended after the real programs.
        if (merged.size > 1) merged.sortBy { it.startMs }
        return merged
    }

    /**
     * Channels from a secondary provider are keyed by ch.id, and channels from the primary
     * provider (blank id or the sentinel) by streamId; every fetch and lookup must use this same
     * key.
     */
    fun epgKeyFor(ch: XtreamChannel): String {
        return if (ch.sourceProviderId.isNotBlank() && ch.sourceProviderId != "primary-xtream") {
            ch.id
        } else {
            ch.streamId
        }
    }

    fun get(ch: XtreamChannel): List<GuideProgram> {
        val real = get(epgKeyFor(ch))
        if (real.isNotEmpty()) return real
        // Used only when no real or manual programs exist: it builds pills from the channel name,
        // and an exception or a null result yields the empty list.
        return try { PpvEventParser.pillsFor(ch.name) } catch (_: Throwable) { null } ?: real
    }

    fun coveredCount(): Int {
        val ref = db()
        // In db mode the count comes from the database rather than the smaller hot cache.
        if (ref != null) return ref.coveredWithDataCount()
        return programs.values.count { it.isNotEmpty() }
    }

    data class ProgramLower(val titleLower: String, val descLower: String, val prog: GuideProgram)

    /**
     * Double-checked locking: the first check avoids taking the lock when the index already
     * matches; the second stops two threads from rebuilding it twice. The whole index is rebuilt
     * in the default locale whenever programs has been replaced.
     */
    fun lowerProgramsFor(streamId: String): List<ProgramLower> {
        val live = programs
        if (lowerIndexFor !== live) {
            synchronized(lowerIndexLock) {
                if (lowerIndexFor !== live) {
                    val loc = Locale.getDefault()
                    val m = HashMap<String, List<ProgramLower>>(live.size)
                    for ((k, v) in live) {
                        m[k] = v.map {
                            ProgramLower(
                                titleLower = it.title.lowercase(loc),
                                descLower = it.description.lowercase(loc),
                                prog = it,
                            )
                        }
                    }
                    // lowerIndex is assigned before lowerIndexFor so that a reader seeing the new
                    // marker also finds the new index.
                    lowerIndex = m
                    lowerIndexFor = live
                }
            }
        }
        return lowerIndex[streamId].orEmpty()
    }

    /**
     * Stale when the cache is older than CACHE_VALID_MS, or when coverage is under the threshold
     * and the last XMLTV attempt is over an hour old, or when coverage is at the threshold and
     * every populated list has ended.
     */
    fun isStale(): Boolean {
        val now = System.currentTimeMillis()
        if (now - fetchedAt > CACHE_VALID_MS) return true
        val ref = db()
        val covered = if (ref != null) ref.coveredWithDataCount()
                      else programs.values.count { it.isNotEmpty() }
        // Example: 5 covered channels and an XMLTV attempt 2 hours ago returns true; with the
        // attempt 30 minutes ago the code falls through, and the expiry rule cannot apply below
        // 10.
        if (covered < MIN_COVERED_CHANNELS) {
            if (now - xmltvAttemptedAt > XMLTV_RETRY_INTERVAL_MS) return true
        }
        val expired = if (ref != null) {
            ref.allExpired(now)
        } else {
            val populated = programs.values.filter { it.isNotEmpty() }
            // With no populated lists this counts as not expired.
            populated.isNotEmpty() && populated.all { lst -> lst.all { it.endMs < now } }
        }
        if (covered >= MIN_COVERED_CHANNELS && expired) return true
        return false
    }

    /**
     * The hot cache is checked first. The database is queried only when the key is absent from it,
     * so a cached key with no program at that time returns null without a database lookup.
     */
    fun getProgramAt(streamId: String, timeMs: Long): GuideProgram? {
        programs[streamId]?.let { list ->
            list.firstOrNull { it.startMs <= timeMs && timeMs < it.endMs }?.let { return it }
        }
        if (dbMode && !programs.containsKey(streamId)) {
            val ref = db() ?: return null
            return ref.programAt(streamId, timeMs)
        }
        return null
    }

    /**
     * Returns whether the loaded data is fresh. Returns false when no snapshot exists outside db
     * mode, and false on any read error.
     */
    fun loadFromDisk(context: Context): Boolean {
        appCtx = context.applicationContext
        val ref = db()
        try {
            val file = File(context.filesDir, CACHE_FILE)
            if (ref != null) {
                if (file.exists()) {
                    try {
                        val (diskFetchedAt, diskPrograms) = parseSnapshot(file)
                        if (diskPrograms.isNotEmpty()) {
                            // Seeds the hot cache with the first 600 entries in HashMap iteration
                            // order; the database still gets the full snapshot.
                            val seed = if (diskPrograms.size > HOT_CACHE_CAP) {
                                val small = HashMap<String, List<GuideProgram>>(HOT_CACHE_CAP)
                                var n = 0
                                for (e in diskPrograms) {
                                    if (n >= HOT_CACHE_CAP) break
                                    small[e.key] = e.value
                                    n++
                                }
                                small
                            } else HashMap(diskPrograms)
                            programs = seed
                            // The snapshot is imported only while the database has no fetch
                            // timestamp, so later cold starts do not overwrite newer database
                            // rows.
                            if (ref.newestFetchedAt() <= 0L) {
                                // A snapshot without fetchedAt is stamped with the current time.
                                ref.upsertChannels(diskPrograms, if (diskFetchedAt > 0) diskFetchedAt else System.currentTimeMillis())
                                Log.d(TAG, "Imported ${diskPrograms.size} channels JSON→DB (first run)")
                            }
                        }
                    } catch (_: Throwable) {
                        // snapshot import is best-effort
                    }
                }
                // In db mode freshness follows the database's newest fetch time, not the
                // snapshot's.
                fetchedAt = ref.newestFetchedAt()
                Log.d(TAG, "DB cold start: seeded ${programs.size} channels into hot-cache")
                return !isStale()
            }
            if (!file.exists()) return false
            // The fields are assigned only after the parse succeeds, so a corrupt file leaves the
            // current cache untouched.
            val (diskFetchedAt, diskPrograms) = parseSnapshot(file)
            fetchedAt = diskFetchedAt
            programs = diskPrograms
            Log.d(TAG, "Loaded ${programs.size} channels from disk (age=${(System.currentTimeMillis() - fetchedAt) / 3600000}h)")
            return !isStale()
        } catch (e: Exception) {
            Log.w(TAG, "Cache read failed: ${e.message}")
            return false
        }
    }

    /**
     * Expects {"fetchedAt": n, "data": {key: [{"t","d","s","e","r","ep","arc"}]}} in any key
     * order. Unknown names are skipped, absent fields default to empty or 0, and only arc == 1
     * sets hasArchive.
     */
    private fun parseSnapshot(file: File): Pair<Long, HashMap<String, List<GuideProgram>>> {
        val diskFetchedAt: Long
        val diskPrograms = HashMap<String, List<GuideProgram>>()
        JsonReader(FileReader(file)).use { reader ->
            reader.beginObject()
            var ts = 0L
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "fetchedAt" -> ts = reader.nextLong()
                    "data" -> {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            val streamId = reader.nextName()
                            val list = mutableListOf<GuideProgram>()
                            reader.beginArray()
                            while (reader.hasNext()) {
                                reader.beginObject()
                                var t = ""; var d = ""; var s = 0L; var e = 0L
                                var r = ""; var epNum = ""; var arc = 0
                                while (reader.hasNext()) {
                                    when (reader.nextName()) {
                                        "t" -> t = epgNextString(reader)
                                        "d" -> d = epgNextString(reader)
                                        "s" -> s = reader.nextLong()
                                        "e" -> e = reader.nextLong()
                                        "r" -> r = epgNextString(reader)
                                        "ep" -> epNum = epgNextString(reader)
                                        "arc" -> arc = reader.nextInt()
                                        else -> reader.skipValue()
                                    }
                                }
                                reader.endObject()
                                list.add(GuideProgram(t, d, s, e, r, epNum, arc == 1))
                            }
                            reader.endArray()
                            diskPrograms[streamId] = list
                        }
                        reader.endObject()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            diskFetchedAt = ts
        }
        return Pair(diskFetchedAt, diskPrograms)
    }

    private fun epgNextString(reader: JsonReader): String {
        // JSON null becomes an empty string, which matches GuideProgram's defaults.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return ""
        }
        return reader.nextString()
    }

    fun saveToDisk(context: Context) {
        // In db mode an empty hot cache is not written, so an existing snapshot survives; without
        // db mode an empty map is still written.
        if (dbMode && programs.isEmpty()) return
        val tmpFile = File(context.filesDir, "$CACHE_FILE.tmp")
        val file = File(context.filesDir, CACHE_FILE)
        try {
            // Writing to a temporary file and renaming it afterwards means a write that fails
            // midway never replaces the previous snapshot.
            JsonWriter(BufferedWriter(FileWriter(tmpFile))).use { writer ->
                writer.beginObject()
                writer.name("fetchedAt").value(fetchedAt)
                writer.name("data").beginObject()
                for ((streamId, list) in programs) {
                    writer.name(streamId).beginArray()
                    for (p in list) {
                        writer.beginObject()
                        writer.name("t").value(p.title)
                        writer.name("d").value(p.description)
                        writer.name("s").value(p.startMs)
                        writer.name("e").value(p.endMs)
                        // Blank rating and episode and a false archive flag are omitted;
                        // parseSnapshot restores the same defaults when they are missing.
                        if (p.rating.isNotBlank()) writer.name("r").value(p.rating)
                        if (p.episodeNum.isNotBlank()) writer.name("ep").value(p.episodeNum)
                        if (p.hasArchive) writer.name("arc").value(1L)
                        writer.endObject()
                    }
                    writer.endArray()
                }
                writer.endObject()
                writer.endObject()
            }
            tmpFile.renameTo(file)
            Log.d(TAG, "Saved ${programs.size} channels to disk")
        } catch (e: Exception) {
            Log.w(TAG, "Cache write failed: ${e.message}")
            tmpFile.delete()
        }
    }

    /**
     * Called on the main dispatcher after each batch with the keys of every channel in it,
     * including channels that returned nothing.
     */
    var onBatchReady: ((Set<String>) -> Unit)? = null

    suspend fun fetchAll(context: Context, xtreamClient: XtreamClient) {
        if (fetching) return
        // Skip the whole sweep if direct provider access is in cooldown.
        if (AppPreferences.get(context).isProviderDirectInCooldown()) {
            Log.i(TAG, "fetchAll skipped — provider direct link in cooldown (won't proxy the EPG sweep)")
            return
        }
        fetching = true
        appCtx = context.applicationContext
        try {
            val ref = db()
            // When loadCachedGuide returns null the sweep ends early, and the finally block still
            // clears the fetching flag.
            val cached = withContext(Dispatchers.IO) { loadCachedGuide(context) } ?: return
            val channels = cached.channels
            val epgClients = buildEpgClientMap(context, channels, xtreamClient)
            // Only without db mode: starts from the current hot cache so keys outside this sweep
            // keep their lists.
            val accumulated: HashMap<String, List<GuideProgram>>? = if (ref == null)
                HashMap<String, List<GuideProgram>>(channels.size).apply { putAll(programs) } else null

            for (batch in channels.chunked(BATCH_SIZE)) {
                val batchGuide = HashMap<String, List<GuideProgram>>(batch.size)
                // coroutineScope does not return until every child started by fetchBatch has
                // completed.
                coroutineScope {
                    fetchBatch(this, batch, epgClients, xtreamClient, batchGuide)
                }
                val batchIds = batch.map { epgKeyFor(it) }.toSet()

                // In db mode every result goes to the database, but the hot cache only refreshes
                // keys it already holds, so the sweep does not grow it.
                if (ref != null) {
                    ref.upsertChannels(batchGuide, System.currentTimeMillis())
                    val freshHits = LinkedHashMap<String, List<GuideProgram>>()
                    for ((id, list) in batchGuide) {
                        if (programs.containsKey(id)) freshHits[id] = list
                    }
                    if (freshHits.isNotEmpty()) {
                        programs = HashMap<String, List<GuideProgram>>(programs).apply { putAll(freshHits) }
                    }
                } else {
                    for ((id, list) in batchGuide) {
                        // Empty results are skipped, so a channel that returns nothing keeps its
                        // earlier programs.
                        if (list.isNotEmpty()) accumulated!![id] = list
                    }
                    // A copy is published because accumulated keeps changing in later batches.
                    programs = HashMap(accumulated!!)
                }
                withContext(Dispatchers.Main) { onBatchReady?.invoke(batchIds) }
                kotlinx.coroutines.delay(BATCH_DELAY_MS)
            }

            // Set only after all batches finish, so a cancelled sweep leaves the previous
            // timestamp and the cache stays stale.
            fetchedAt = System.currentTimeMillis()
            withContext(Dispatchers.IO) { saveToDisk(context) }
            Log.d(TAG, "Fetch complete: ${channels.size} channels (dbMode=${ref != null})")
        } finally {
            fetching = false
        }
    }

    fun getCoveredStreamIds(): Set<String> {
        val ref = db()
        if (ref != null) {
            val fromDb = ref.coveredStreamIds()
            // A null result from the database falls back to the hot-cache keys.
            if (fromDb != null) return fromDb
        }
        return programs.keys.toSet()
    }

    fun isFetching(): Boolean = fetching

    /**
     * Forces the next isStale check to return true without discarding any data.
     */
    fun invalidate() { fetchedAt = 0L }

    /**
     * Frees the hot cache and the lowercase index, while the database and snapshot keep their
     * data. The zeroed timestamp marks the cache stale.
     */
    fun dropInMemoryForMemoryPressure() {
        programs = emptyMap()
        lowerIndex = emptyMap()
        lowerIndexFor = null
        fetchedAt = 0L
    }

    /**
     * Clears the database and the hot cache. The lowercase index is rebuilt on next use because
     * the programs reference changes.
     */
    fun reset() {
        val ref = db()
        if (ref != null) ref.clearAll()
        programs = emptyMap()
        fetchedAt = 0L
    }

    /**
     * An empty input changes nothing, not even fetchedAt. In db mode every channel is written to
     * the database and only existing hot-cache keys are refreshed. Otherwise each incoming list
     * replaces the whole list for its key, empty lists included.
     */
    fun mergeXmltvData(xmltvPrograms: Map<String, List<GuideProgram>>) {
        if (xmltvPrograms.isEmpty()) return
        val ref = db()
        if (ref != null) {
            ref.upsertChannels(xmltvPrograms, System.currentTimeMillis())
            val merged = HashMap<String, List<GuideProgram>>(programs)
            var changed = false
            for ((id, list) in xmltvPrograms) {
                if (merged.containsKey(id)) { merged[id] = list; changed = true }
            }
            if (changed) programs = merged
            fetchedAt = System.currentTimeMillis()
            Log.d(TAG, "Merged XMLTV → DB: ${xmltvPrograms.size} channels")
            return
        }
        val merged = HashMap<String, List<GuideProgram>>(programs.size + xmltvPrograms.size).apply {
            putAll(programs)
            putAll(xmltvPrograms)
        }
        programs = merged
        fetchedAt = System.currentTimeMillis()
        Log.d(TAG, "Merged XMLTV: ${xmltvPrograms.size} channels → total=${programs.size}")
    }

    suspend fun fetchSubset(
        context: Context,
        xtreamClient: XtreamClient,
        channels: List<XtreamChannel>,
    ) {
        if (fetching) return
        if (channels.isEmpty()) return
        fetching = true
        appCtx = context.applicationContext
        try {
            val ref = db()
            val accumulated: HashMap<String, List<GuideProgram>>? = if (ref == null)
                HashMap<String, List<GuideProgram>>(programs.size + channels.size).apply { putAll(programs) } else null
            // Channels whose mediaType is not series, vod or news get 2 and come first; the stable
            // sort keeps the original order inside each group.
            val ordered = channels.sortedByDescending {
                when (it.mediaType) {
                    "series" -> 1
                    "vod"    -> 1
                    "news"   -> 1
                    else     -> 2
                }
            }
            val epgClients = buildEpgClientMap(context, channels, xtreamClient)
            var batchCount = 0
            var totalWithData = 0
            for (batch in ordered.chunked(BATCH_SIZE)) {
                val batchGuide = HashMap<String, List<GuideProgram>>(batch.size)
                val added = coroutineScope {
                    // fetchSubsetBatch raises this counter for channels that returned data, and
                    // the block yields the final count.
                    val withData = kotlin.jvm.internal.Ref.IntRef(); fetchSubsetBatch(this, batch, epgClients, xtreamClient, batchGuide, withData); withData.element
                }
                totalWithData += added
                batchCount++
                val batchIds = batch.map { epgKeyFor(it) }.toSet()

                if (ref != null) {
                    ref.upsertChannels(batchGuide, System.currentTimeMillis())
                    val freshHits = LinkedHashMap<String, List<GuideProgram>>()
                    for ((id, list) in batchGuide) {
                        if (programs.containsKey(id)) freshHits[id] = list
                    }
                    if (freshHits.isNotEmpty()) {
                        programs = HashMap<String, List<GuideProgram>>(programs).apply { putAll(freshHits) }
                    }
                } else {
                    for ((id, list) in batchGuide) {
                        // A new key is stored even when its list is empty, which records the
                        // attempt; an existing key is overwritten only by a non-empty list.
                        if (!accumulated!!.containsKey(id) || list.isNotEmpty()) {
                            accumulated!![id] = list
                        }
                    }
                    programs = HashMap(accumulated!!)
                }
                withContext(Dispatchers.Main) { onBatchReady?.invoke(batchIds) }

                // The periodic save runs in both modes; in db mode saveToDisk still skips the
                // write while the hot cache is empty.
                if (batchCount % SAVE_INTERVAL_BATCHES == 0) {
                    withContext(Dispatchers.IO) { saveToDisk(context) }
                    Log.d(TAG, "fetchSubset progress: batch=$batchCount tried=${batchCount * BATCH_SIZE} withData=$totalWithData")
                }
                kotlinx.coroutines.delay(BATCH_DELAY_MS)
            }
            fetchedAt = System.currentTimeMillis()
            // In db mode the database already holds every batch, so only the JSON-only mode saves
            // at the end.
            if (ref == null) {
                withContext(Dispatchers.IO) { saveToDisk(context) }
            }
            Log.d(TAG, "fetchSubset complete: tried=${channels.size} withData=$totalWithData")
        } finally {
            fetching = false
        }
    }

    /**
     * Keys whose every program ended before now; keys with empty lists are excluded. The database
     * answer is used unless it returns null.
     */
    fun expiredStreamIds(now: Long): Set<String> {
        val ref = db()
        if (ref != null) {
            val fromDb = ref.expiredStreamIds(now)
            if (fromDb != null) return fromDb
        }
        return programs.entries
            .asSequence()
            .filter { it.value.isNotEmpty() && it.value.all { p -> p.endMs < now } }
            .map { it.key }
            .toSet()
    }

}
