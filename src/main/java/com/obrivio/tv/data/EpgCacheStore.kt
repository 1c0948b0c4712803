package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores per-channel EPG programs so the grid can render from local cache.
 *
 * Threading: [get] and [isFresh] read from the in-memory [cache] only. SharedPreferences
 * writes are isolated to [ioExecutor]; [put] updates the cache, then a shallow copy of the
 * current map is serialized on the background thread so writes and JSON serialization
 * never block the caller.
 */
class EpgCacheStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Not synchronized: public calls must come from one thread; only persist() snapshots cross to
     * ioExecutor.
     */
    private val cache = mutableMapOf<String, EpgCacheEntry>()

    // Single background thread for all SharedPreferences writes so the caller never
    // performs disk I/O or large JSON serialization.
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "epg-cache-io").also { it.isDaemon = true }
    }

    /**
     * Placed after the property initializers so prefs and cache exist; the disk read and parse
     * block the constructing thread.
     */
    init {
        loadFromPrefs()
    }

    fun get(streamId: String): EpgCacheEntry? = cache[streamId]

    /**
     * Updates the in-memory cache immediately and schedules the SharedPreferences write
     * on the background IO thread. The map snapshot is a shallow copy of references
     * only — [EpgProgram] values are never deep-copied here.
     */
    fun put(streamId: String, entry: EpgCacheEntry) {
        cache[streamId] = entry
        // Trim before persist so the snapshot never exceeds MAX_ENTRIES; the entry just put is
        // dropped if MAX_ENTRIES newer ones exist.
        trimCache()
        persist()
    }

    /**
     * Removes the cached entry for [streamId] and persists the deletion to SharedPreferences
     * on the background IO thread. No-op if the key is not present.
     */
    fun remove(streamId: String) {
        if (cache.remove(streamId) != null) {
            persist()
        }
    }

    /** Returns true if a cached entry exists and is no older than [maxAgeMs]. */
    fun isFresh(streamId: String, maxAgeMs: Long): Boolean {
        val entry = cache[streamId] ?: return false
        // Inclusive: updated at 1_000, now 61_000, maxAgeMs 60_000 gives fresh. A clock set
        // backwards gives a negative age, also fresh.
        return System.currentTimeMillis() - entry.updatedAtMs <= maxAgeMs
    }

    /**
     * Trims the in-memory cache to [MAX_ENTRIES] by sorting on [EpgCacheEntry.updatedAtMs]
     * descending. Only runs when the cache is over the limit.
     */
    private fun trimCache() {
        if (cache.size <= MAX_ENTRIES) return
        // The sort is stable, so on equal timestamps the earlier map order wins.
        val trimmed = cache.entries
            .sortedByDescending { it.value.updatedAtMs }
            .take(MAX_ENTRIES)
        cache.clear()
        trimmed.forEach { cache[it.key] = it.value }
    }

    /**
     * Snapshots the current in-memory cache map (shallow — no EpgProgram deep-copy) then
     * submits JSON serialization and [SharedPreferences.apply] to the single-threaded IO
     * executor. The caller returns immediately after [Map.toMap] freezes a snapshot.
     */
    private fun persist() {
        // Snapshot now on the caller thread — cheap because we only copy map
        // references, not the EpgProgram objects inside each entry.
        val snapshot = cache.toMap()
        // One thread runs writes in submission order, so the latest snapshot is stored last.
        ioExecutor.execute {
            val root = JSONObject()
            snapshot.forEach { (streamId, entry) ->
                val entryJson = JSONObject()
                entryJson.put("updatedAtMs", entry.updatedAtMs)
                val programs = JSONArray()
                entry.programs.forEach { program ->
                    programs.put(
                        JSONObject().apply {
                            put("title", program.title)
                            put("startMs", program.startMs)
                            put("endMs", program.endMs)
                            put("description", program.description)
                            put("rating", program.rating)
                            put("episodeNum", program.episodeNum)
                            put("hasArchive", program.hasArchive)
                        }
                    )
                }
                entryJson.put("programs", programs)
                root.put(streamId, entryJson)
            }
            // The whole cache is rewritten as one string on every change.
            prefs.edit().putString(KEY_CACHE, root.toString()).apply()
        }
    }

    /** Synchronous disk read — called once at construction time. */
    private fun loadFromPrefs() {
        val raw = prefs.getString(KEY_CACHE, null) ?: return
        runCatching {
            val root = JSONObject(raw)
            root.keys().asSequence().toList().forEach { streamId ->
                val entry = root.optJSONObject(streamId) ?: return@forEach
                val updatedAtMs = entry.optLong("updatedAtMs", 0L)
                // Missing fields fall back: no programs gives an empty list, no title "Program",
                // missing times 0.
                val programsArray = entry.optJSONArray("programs") ?: JSONArray()
                val programs = mutableListOf<EpgProgram>()
                for (i in 0 until programsArray.length()) {
                    val p = programsArray.optJSONObject(i) ?: continue
                    programs += EpgProgram(
                        title = p.optString("title", "Program"),
                        startMs = p.optLong("startMs", 0L),
                        endMs = p.optLong("endMs", 0L),
                        description = p.optString("description", ""),
                        rating = p.optString("rating", ""),
                        episodeNum = p.optString("episodeNum", ""),
                        hasArchive = p.optBoolean("hasArchive", false)
                    )
                }
                // Entries without a positive timestamp are dropped on load.
                if (updatedAtMs > 0L) {
                    cache[streamId] = EpgCacheEntry(updatedAtMs = updatedAtMs, programs = programs)
                }
            }
        }.onFailure {
            // Any parse failure wipes the stored cache, while entries loaded before the failure
            // stay in memory.
            Log.w("EpgCacheStore", "EPG cache corrupted, clearing: ${it.message}")
            prefs.edit().remove(KEY_CACHE).apply()
        }
    }

    companion object {
        private const val PREFS_NAME = "hudson_tv_epg_cache"
        private const val KEY_CACHE = "epg_cache"
        // Maximum number of cached channels.
        private const val MAX_ENTRIES = 200
    }
}
