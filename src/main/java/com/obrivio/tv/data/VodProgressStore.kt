package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * VOD watch progress, per profile, in the SharedPreferences file `hudson_vod_progress`.
 *
 * Each checkpoint is a [PlaybackProgress] stored as JSON under `p:<profileId>|<contentKey>`.
 * Every write also keeps the flat keys `vod_<id>_pos` / `vod_<id>_dur` / `vod_<id>_updated`
 * that [WatchTrackingStore] and the adapters read.
 */
class VodProgressStore(context: Context) {

    private val appContext = context.applicationContext ?: context
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** One checkpoint. [contentType] is "movie", "episode" or "series" ("" when unknown). */
    data class PlaybackProgress(
        val profileId: String,
        val contentKey: String,
        val contentType: String = "",
        val movieId: String? = null,
        val seriesId: String? = null,
        val episodeId: String? = null,
        val seriesName: String? = null,
        val title: String? = null,
        val poster: String? = null,
        val seasonNumber: Int? = null,
        val episodeNumber: Int? = null,
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
        val completed: Boolean = false,
        val lastUpdatedEpochMs: Long = 0L,
    ) {
        /** The same time as [lastUpdatedEpochMs]. */
        val updatedAtMs: Long get() = lastUpdatedEpochMs

        fun toJson(): JSONObject = JSONObject().apply {
            put("profileId", profileId)
            put("contentKey", contentKey)
            put("contentType", contentType)
            movieId?.let { put("movieId", it) }
            seriesId?.let { put("seriesId", it) }
            episodeId?.let { put("episodeId", it) }
            seriesName?.let { put("seriesName", it) }
            title?.let { put("title", it) }
            poster?.let { put("poster", it) }
            seasonNumber?.let { put("seasonNumber", it) }
            episodeNumber?.let { put("episodeNumber", it) }
            put("positionMs", positionMs)
            put("durationMs", durationMs)
            put("completed", completed)
            put("lastUpdatedEpochMs", lastUpdatedEpochMs)
        }

        companion object {
            /** Null when the object has no content key. */
            fun fromJson(o: JSONObject): PlaybackProgress? {
                val key = o.optString("contentKey").trim()
                if (key.isBlank()) return null
                fun str(name: String): String? =
                    if (o.isNull(name)) null else o.optString(name).trim().takeIf { it.isNotEmpty() }
                fun int(name: String): Int? = if (o.has(name) && !o.isNull(name)) o.optInt(name) else null
                val pos = o.optLong("positionMs", o.optLong("pos", 0L))
                val dur = o.optLong("durationMs", o.optLong("dur", 0L))
                return PlaybackProgress(
                    profileId = o.optString("profileId").trim(),
                    contentKey = key,
                    contentType = o.optString("contentType").trim(),
                    movieId = str("movieId"),
                    seriesId = str("seriesId"),
                    episodeId = str("episodeId"),
                    seriesName = str("seriesName"),
                    title = str("title"),
                    poster = str("poster"),
                    seasonNumber = int("seasonNumber"),
                    episodeNumber = int("episodeNumber"),
                    positionMs = pos,
                    durationMs = dur,
                    completed = if (o.has("completed")) o.optBoolean("completed") else computeCompleted(pos, dur, false),
                    lastUpdatedEpochMs = o.optLong("lastUpdatedEpochMs", o.optLong("updatedAt", 0L)),
                )
            }
        }
    }

    /** Position and duration saved for one id or content key. */
    data class ProgressEntry(
        val positionMs: Long,
        val durationMs: Long,
        val updatedAtMs: Long,
    )

    /**
     * Id of the profile now watching ("" when it has none yet): the active profile of
     * ui.ProfilesStore, read from its SharedPreferences file `hudson_profiles` (as
     * [HouseholdWatch] reads the active name).
     */
    val activeProfileId: String
        @JvmName("activeProfileIdValue") get() = runCatching {
            val sp = appContext.getSharedPreferences("hudson_profiles", Context.MODE_PRIVATE)
            val active = sp.getString("active_profile", null)?.trim().orEmpty().ifBlank { "Guest" }
            val arr = JSONArray(sp.getString("profiles_json_v1", "[]") ?: "[]")
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .firstOrNull { it.optString("name").trim().equals(active, ignoreCase = true) }
                ?.optString("id")?.trim().orEmpty()
        }.getOrDefault("")

    /** [activeProfileId], in the call form some callers use. */
    fun getActiveProfileId(): String = activeProfileId

    /** "movie:<id>"; without an id, the stream file name of [playableUrl], else the title. */
    fun buildMovieContentKey(movieId: String, playableUrl: String, titleFallback: String): String {
        val id = movieId.trim()
            .ifBlank { playableUrl.substringAfterLast('/').substringBefore('?').substringBeforeLast('.').trim() }
            .ifBlank { titleFallback.trim().lowercase() }
        return "movie:$id"
    }

    /** The active profile's checkpoint for [key] (content key or bare id), else the flat keys. */
    fun getProgress(key: String): ProgressEntry? {
        val k = key.trim()
        if (k.isBlank()) return null
        val profile = activeProfileId
        val row = all().filter { it.profileId == profile }
            .filter { it.contentKey == k || it.movieId == k || it.episodeId == k }
            .maxWithOrNull(compareBy { it.lastUpdatedEpochMs })
        if (row != null) return ProgressEntry(row.positionMs, row.durationMs, row.lastUpdatedEpochMs)
        val dur = prefs.getLong("vod_${k}_dur", -1L)
        if (dur <= 0L) return null
        return ProgressEntry(prefs.getLong("vod_${k}_pos", 0L), dur, prefs.getLong("vod_${k}_updated", 0L))
    }

    /** Saves a position for a bare movie or episode id under the active profile. */
    fun saveProgress(id: String, positionMs: Long, durationMs: Long) {
        val k = id.trim()
        if (k.isBlank()) return
        upsertProgress(
            PlaybackProgress(
                profileId = activeProfileId,
                contentKey = k,
                positionMs = positionMs,
                durationMs = durationMs,
                completed = computeCompleted(positionMs, durationMs, false),
                lastUpdatedEpochMs = System.currentTimeMillis(),
            )
        )
    }

    fun upsertProgress(progress: PlaybackProgress) {
        write(progress)
        trimToNewest()
        VodProgressSyncManager.schedulePush(appContext)
    }

    /** Newest first, for [profileId] (every profile when null). */
    fun listRecent(profileId: String?, limit: Int): List<PlaybackProgress> =
        all().filter { profileId == null || it.profileId == profileId }
            .sortedWith(VodProgressStoreListRecentComparator())
            .take(limit.coerceAtLeast(0))

    /** Checkpoints updated after [sinceEpochSeconds] (compared with lastUpdatedEpochMs; callers pass epoch ms), newest first, for [profileId] (all when null). */
    fun listUpdatedSince(sinceEpochSeconds: Long, profileId: String?, limit: Int): List<PlaybackProgress> =
        all().filter { it.lastUpdatedEpochMs > sinceEpochSeconds }
            .filter { profileId == null || it.profileId == profileId }
            .sortedWith(VodProgressStoreListUpdatedSinceComparator())
            .take(limit.coerceAtLeast(0))

    fun toSyncJson(items: List<PlaybackProgress>): JSONArray =
        JSONArray().apply { items.forEach { put(it.toJson()) } }

    /**
     * Merges checkpoints from another device: per profile and content key the newer
     * lastUpdatedEpochMs wins; an equal or older one is ignored. True when anything changed.
     */
    fun mergeIncoming(items: JSONArray): Boolean {
        var changed = false
        for (i in 0 until items.length()) {
            val incoming = items.optJSONObject(i)?.let { PlaybackProgress.fromJson(it) } ?: continue
            val local = read(recordKey(incoming.profileId, incoming.contentKey))
            if (local != null && local.lastUpdatedEpochMs >= incoming.lastUpdatedEpochMs) continue
            write(incoming)
            changed = true
        }
        if (changed) trimToNewest()
        return changed
    }

    /**
     * The active profile's unfinished checkpoints as continue-watching entries, newest first:
     * objects with id (the series, else the movie, else the content key), pos, dur, type, title and poster.
     */
    fun readContinueArray(): JSONArray {
        val out = JSONArray()
        for (p in listRecent(activeProfileId, MAX_CONTINUE)) {
            if (p.completed) continue
            out.put(JSONObject().put("id", p.seriesId ?: p.movieId ?: p.contentKey).put("pos", p.positionMs)
                .put("dur", p.durationMs).put("type", p.contentType).put("title", p.title ?: "").put("poster", p.poster ?: ""))
        }
        return out
    }

    private fun recordKey(profileId: String, contentKey: String) = "$RECORD_PREFIX$profileId|$contentKey"

    private fun read(key: String): PlaybackProgress? =
        prefs.getString(key, null)?.let { raw -> runCatching { PlaybackProgress.fromJson(JSONObject(raw)) }.getOrNull() }

    private fun all(): List<PlaybackProgress> =
        prefs.all.entries.filter { it.key.startsWith(RECORD_PREFIX) }
            .mapNotNull { e -> (e.value as? String)?.let { raw -> runCatching { PlaybackProgress.fromJson(JSONObject(raw)) }.getOrNull() } }

    private fun write(p: PlaybackProgress) {
        val flatId = (p.episodeId ?: p.movieId ?: p.contentKey).trim()
        prefs.edit()
            .putString(recordKey(p.profileId, p.contentKey), p.toJson().toString())
            .putLong("vod_${flatId}_pos", p.positionMs)
            .putLong("vod_${flatId}_dur", p.durationMs)
            .putLong("vod_${flatId}_updated", p.lastUpdatedEpochMs)
            .apply()
    }

    /** Keeps the newest [MAX_RECORDS] checkpoints and drops the rest. */
    private fun trimToNewest() {
        val rows = all()
        if (rows.size <= MAX_RECORDS) return
        val edit = prefs.edit()
        rows.sortedWith(VodProgressStoreTrimToNewestComparator()).drop(MAX_RECORDS)
            .forEach { edit.remove(recordKey(it.profileId, it.contentKey)) }
        edit.apply()
    }

    companion object {
        private const val PREFS = "hudson_vod_progress"
        private const val RECORD_PREFIX = "p:"
        private const val MAX_RECORDS = 5000
        private const val MAX_CONTINUE = 60

        /**
         * Finished when marked so, or when at least 95 % is watched or at most two minutes are
         * left (the rule [WatchTrackingStore] uses).
         */
        fun computeCompleted(positionMs: Long, durationMs: Long, explicitCompleted: Boolean): Boolean {
            if (explicitCompleted) return true
            if (durationMs <= 0L || positionMs <= 0L) return false
            return positionMs.toDouble() / durationMs.toDouble() >= 0.95 ||
                (durationMs - positionMs).coerceAtLeast(0L) <= 2 * 60_000L
        }
    }
}
