/*
 * Tracks, per series, whether new episodes have appeared since a stored baseline, and turns those
 * series into alert entries. All state lives as one JSON object in private shared preferences,
 * with a per-series map under the states key. Every mutator parses a fresh copy, edits entries and
 * writes the whole object back, while reads go through a parse cache shared by all instances.
 * Scans feed updateFromEpisodes or updateFromCount, and markTmdbAiredEpisode flags aired episodes.
 * clearNew, markEpisodePlayed and markAlertsSeen retire the flag or its alert.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Trims each item and drops blank ones, so the result can be shorter than the array.
 */
private fun JSONArray.toStringList(): List<String> {
    val out = ArrayList<String>(length())
    for (i in 0 until length()) {
        val s = optString(i).trim()
        if (s.isNotBlank()) out.add(s)
    }
    return out
}

private fun JSONArray.toMutableStringList(): MutableList<String> {
    return toStringList().toMutableList()
}

internal class SeriesNewStore(context: Context) {

    /**
     * The application context is used so the store does not keep the passed Activity alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Built only by getAlerts, which filters out seen alerts, so seen is false on every returned
     * entry.
     */
    data class Alert(
        val id: String,
        val title: String,
        val message: String,
        val seriesId: String,
        val categoryId: String?,
        val coverUrl: String?,
        val notAvailableYet: Boolean = false,
        val createdAtMs: Long,
        val seen: Boolean
    )

    fun isSeriesNew(seriesId: String): Boolean {
        val state = getState(seriesId.trim()) ?: return false
        return state.optBoolean("isNew", false)
    }

    fun pendingCount(seriesId: String): Int {
        val state = getState(seriesId.trim()) ?: return 0
        return state.optJSONArray("pendingEpisodeIds")?.length() ?: 0
    }

    fun detectedAtMs(seriesId: String): Long {
        val state = getState(seriesId.trim()) ?: return 0L
        return state.optLong("detectedAtMs", 0L)
    }

    /**
     * A series with no stored state, or with no scan time (0), needs a refresh at once; otherwise
     * six hours must pass, e.g. scanned at hour 0, refresh due from hour 6 on.
     */
    fun shouldRefresh(seriesId: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        val state = getState(seriesId.trim()) ?: return true
        val last = state.optLong("lastScannedAtMs", 0L)
        return nowMs - last >= REFRESH_TTL_MS
    }

    /**
     * Returns the id list from the last updateFromEpisodes; updateFromCount leaves that stored
     * list as it was.
     */
    fun getOrderedEpisodeIds(seriesId: String): List<String> {
        val state = getState(seriesId.trim()) ?: return emptyList()
        val ids = state.optJSONArray("episodeIds")?.toStringList().orEmpty()
        return ids.map { it.trim() }.filter { it.isNotBlank() }
    }

    /**
     * Updates the series baseline using episode ids.
     * Returns true if the series' NEW flag changed due to this update.
     */
    fun updateFromEpisodes(
        seriesId: String,
        title: String?,
        categoryId: String?,
        episodeIdsOrdered: List<String>
    ): Boolean {
        val sid = seriesId.trim()
        if (sid.isBlank()) return false
        // Ids are trimmed before comparing, so " 12" and "12" count as the same episode; an empty
        // list leaves stored state untouched and returns false.
        val newIds = episodeIdsOrdered.map { it.trim() }.filter { it.isNotBlank() }
        if (newIds.isEmpty()) return false

        // Mutations parse a fresh copy rather than the read cache, so edits cannot leak into
        // cached state before saveRoot runs.
        val root = loadRoot(forMutation = true)
        val states = root.optJSONObject(KEY_STATES) ?: JSONObject().also { root.put(KEY_STATES, it) }
        val now = System.currentTimeMillis()
        val existing = states.optJSONObject(sid) ?: JSONObject()

        val oldIds = existing.optJSONArray("episodeIds")?.toStringList().orEmpty()
        val oldCount = existing.optInt("episodeCount", 0)
        val wasNew = existing.optBoolean("isNew", false)

        existing.put("seriesId", sid)
        // Title falls back to the stored title, then to "Series"; the category falls back to the
        // stored one, or to empty.
        existing.put("title", title?.trim().orEmpty().ifBlank { existing.optString("title").ifBlank { "Series" } })
        existing.put("categoryId", categoryId?.trim().orEmpty().ifBlank { existing.optString("categoryId").ifBlank { "" } })
        existing.put("episodeCount", newIds.size)
        existing.put("episodeIds", JSONArray(newIds))
        // Marks the entry as id-based, so markEpisodePlayed removes single played ids from pending
        // instead of clearing NEW on any play.
        existing.put("hasEpisodeIdentity", true)
        existing.put("lastScannedAtMs", now)

        // If first time we see this series, set baseline and do not alert.
        if (oldCount <= 0 && oldIds.isEmpty()) {
            existing.put("isNew", false)
            existing.put("pendingEpisodeIds", JSONArray())
            existing.put("alertSeen", true)
            existing.put("detectedAtMs", 0L)
            existing.put("alertId", "")
        } else {
            val oldSet = oldIds.toSet()
            // Example: baseline [e1, e2], scan [e1, e2, e3] gives pending [e3], isNew true and a
            // new alertId made from the series id and the current time.
            val pending = newIds.filter { it !in oldSet }

            // Alert on unseen episode ids; without any, alert only if the count increased.
            if (pending.isNotEmpty()) {
                existing.put("notAvailableYet", false)
                existing.put("isNew", true)
                existing.put("pendingEpisodeIds", JSONArray(pending))
                existing.put("detectedAtMs", now)
                existing.put("alertSeen", false)
                existing.put("alertId", "series_new:${sid}:${now}")
            } else if (newIds.size > oldCount && !wasNew) {
                existing.put("notAvailableYet", false)
                existing.put("isNew", true)
                existing.put("pendingEpisodeIds", JSONArray())
                existing.put("detectedAtMs", now)
                existing.put("alertSeen", false)
                existing.put("alertId", "series_new:${sid}:${now}")
            }
        }

        // If neither branch ran, the previous NEW flag, pending ids and alert are kept, so a
        // series stays new until something clears it.
        states.put(sid, existing)
        saveRoot(root)

        val becameNew = existing.optBoolean("isNew", false)
        // True when the flag flipped either way; e.g. a series first marked by
        // markTmdbAiredEpisode has no count or ids, so its first scan takes the baseline branch
        // and clears NEW.
        return becameNew != wasNew
    }

    /**
     * Updates series baseline using count only (lower accuracy).
     * Returns true if the series' NEW flag changed due to this update.
     */
    fun updateFromCount(
        seriesId: String,
        title: String?,
        categoryId: String?,
        episodeCount: Int
    ): Boolean {
        val sid = seriesId.trim()
        if (sid.isBlank()) return false
        val root = loadRoot(forMutation = true)
        val states = root.optJSONObject(KEY_STATES) ?: JSONObject().also { root.put(KEY_STATES, it) }

        val now = System.currentTimeMillis()
        val existing = states.optJSONObject(sid) ?: JSONObject()

        val oldCount = existing.optInt("episodeCount", 0)
        val wasNew = existing.optBoolean("isNew", false)

        existing.put("seriesId", sid)
        existing.put("title", title?.trim().orEmpty().ifBlank { existing.optString("title").ifBlank { "Series" } })
        existing.put("categoryId", categoryId?.trim().orEmpty().ifBlank { existing.optString("categoryId").ifBlank { "" } })
        // Negative counts are stored as 0.
        existing.put("episodeCount", episodeCount.coerceAtLeast(0))
        // Turning this off makes markEpisodePlayed clear NEW on any played episode, since no ids
        // are tracked.
        existing.put("hasEpisodeIdentity", false)
        existing.put("lastScannedAtMs", now)

        // Example: stored 10, scan 12 marks the series new with empty pending; a scan of 10 or 8
        // changes only the stored count.
        if (oldCount <= 0) {
            existing.put("isNew", false)
            existing.put("pendingEpisodeIds", JSONArray())
            existing.put("alertSeen", true)
            existing.put("detectedAtMs", 0L)
            existing.put("alertId", "")
        } else if (episodeCount > oldCount) {
            existing.put("notAvailableYet", false)
            existing.put("isNew", true)
            existing.put("pendingEpisodeIds", JSONArray())
            existing.put("detectedAtMs", now)
            existing.put("alertSeen", false)
            existing.put("alertId", "series_new:${sid}:${now}")
        }

        states.put(sid, existing)
        saveRoot(root)

        val becameNew = existing.optBoolean("isNew", false)
        return becameNew != wasNew
    }

    /**
     * TMDB-driven "new episode" detection (even if the provider does NOT have it yet).
     *
     * This will mark the series as NEW so it appears in alerts.
     *
     * Returns true if the series transitioned from not-new -> new.
     */
    fun markTmdbAiredEpisode(
        seriesId: String,
        title: String?,
        categoryId: String?,
        seasonNumber: Int,
        episodeNumber: Int,
        airDate: String?,
        availableOnProvider: Boolean
    ): Boolean {
        val sid = seriesId.trim()
        if (sid.isBlank()) return false
        if (seasonNumber <= 0 || episodeNumber <= 0) return false

        val root = loadRoot(forMutation = true)
        val states = root.optJSONObject(KEY_STATES) ?: JSONObject().also { root.put(KEY_STATES, it) }
        val now = System.currentTimeMillis()

        val existing = states.optJSONObject(sid) ?: JSONObject()
        val wasNew = existing.optBoolean("isNew", false)

        existing.put("seriesId", sid)
        existing.put("title", title?.trim().orEmpty().ifBlank { existing.optString("title").ifBlank { "Series" } })
        existing.put("categoryId", categoryId?.trim().orEmpty().ifBlank { existing.optString("categoryId").ifBlank { "" } })

        // Always mark new from TMDB.
        existing.put("isNew", true)
        // A new alertId and alertSeen false are set on every call, so an alert already marked seen
        // shows up again in getAlerts.
        existing.put("detectedAtMs", now)
        existing.put("alertSeen", false)
        existing.put("alertId", "series_new:${sid}:${now}")

        // Keep any known pending ids, but TMDB doesn't provide provider ids.
        val pending = existing.optJSONArray("pendingEpisodeIds") ?: JSONArray()
        // Written back so the key exists afterwards, as an empty array when none was stored.
        existing.put("pendingEpisodeIds", pending)

        existing.put("lastScannedAtMs", now)

        // Store the aired episode and whether the provider already has it.
        existing.put("tmdbSeason", seasonNumber)
        existing.put("tmdbEpisode", episodeNumber)
        // A missing air date is stored as JSON null, which getAlerts checks with isNull before
        // building the message.
        existing.put("tmdbAirDate", airDate ?: JSONObject.NULL)
        // This flag switches the alert text in getAlerts; the update branches that raise NEW set
        // it back to false.
        existing.put("notAvailableYet", !availableOnProvider)

        // Friendlier label for UI.
        val label = if (availableOnProvider) "NEW" else "Not available yet"
        existing.put("newLabel", label)

        states.put(sid, existing)
        saveRoot(root)

        val becameNew = existing.optBoolean("isNew", false)
        return becameNew != wasNew
    }

    /**
     * Only series that are currently new are changed, and their episode baseline stays. The result
     * tells whether anything was written.
     */
    fun clearNew(seriesIds: Collection<String>): Boolean {
        if (seriesIds.isEmpty()) return false
        val root = loadRoot(forMutation = true)
        val states = root.optJSONObject(KEY_STATES) ?: return false
        var changed = false
        for (raw in seriesIds) {
            val sid = raw.trim()
            if (sid.isBlank()) continue
            val existing = states.optJSONObject(sid) ?: continue
            if (!existing.optBoolean("isNew", false)) continue
            existing.put("isNew", false)
            existing.put("alertSeen", true)
            existing.put("pendingEpisodeIds", JSONArray())
            states.put(sid, existing)
            changed = true
        }
        if (changed) saveRoot(root)
        return changed
    }

    /**
     * Mark progress after the user plays an episode.
     * If we know episode identity, remove that episode from pending.
     * Otherwise, assume a single new episode was watched and clear NEW.
     */
    fun markEpisodePlayed(seriesId: String, episodeId: String?): Boolean {
        val sid = seriesId.trim()
        if (sid.isBlank()) return false
        val root = loadRoot(forMutation = true)
        val states = root.optJSONObject(KEY_STATES) ?: return false
        val existing = states.optJSONObject(sid) ?: return false
        if (!existing.optBoolean("isNew", false)) return false

        // With id tracking and pending ids, only the played id is removed, and NEW clears once
        // pending is empty; e.g. pending [e3, e4], playing e3 leaves [e4] and the series stays
        // new. Without ids, any play clears NEW.
        val hasIds = existing.optBoolean("hasEpisodeIdentity", false)
        val pending = existing.optJSONArray("pendingEpisodeIds")?.toMutableStringList() ?: mutableListOf()
        if (hasIds && pending.isNotEmpty()) {
            val watched = episodeId?.trim().orEmpty()
            if (watched.isNotBlank()) {
                pending.removeAll { it == watched }
                existing.put("pendingEpisodeIds", JSONArray(pending))
            }
            if (pending.isEmpty()) {
                existing.put("isNew", false)
                existing.put("alertSeen", true)
            }
        } else {
            existing.put("isNew", false)
            existing.put("alertSeen", true)
            existing.put("pendingEpisodeIds", JSONArray())
        }

        states.put(sid, existing)
        saveRoot(root)
        // True whenever a new series was rewritten, even if the played id was blank or not
        // pending.
        return true
    }

    fun getAlerts(limit: Int = 20): List<Alert> {
        // Uses the read cache, so nothing in this method may modify the returned objects.
        val root = loadRoot()
        val states = root.optJSONObject(KEY_STATES) ?: return emptyList()
        val list = ArrayList<Alert>()
        // Key order of a JSONObject is not guaranteed, so the order comes from the sort at the
        // end.
        val keys = states.keys()
        while (keys.hasNext()) {
            val sid = keys.next()
            val state = states.optJSONObject(sid) ?: continue
            if (!state.optBoolean("isNew", false)) continue
            // markAlertsSeen hides an alert this way without clearing isNew, so isSeriesNew can
            // still report the series as new.
            if (state.optBoolean("alertSeen", false)) continue
            // Falls back to an id without a timestamp when none was stored.
            val id = state.optString("alertId").trim().ifBlank { "series_new:${sid}" }
            val title = state.optString("title").ifBlank { "Series" }
            val msgCore = "New episodes available"
            // The current time is used only when detectedAtMs is missing; a stored 0 from a
            // baseline scan sorts last.
            val createdAt = state.optLong("detectedAtMs", System.currentTimeMillis())
            val categoryId = state.optString("categoryId").trim().ifBlank { null }
            val coverUrl = state.optString("coverUrl").trim().ifBlank { null }
            val notAvailableYet = state.optBoolean("notAvailableYet", false)
            val msg = if (notAvailableYet) {
                // A stored air date goes into the message in parentheses; with JSON null or a
                // blank value it is left out.
                val ad = if (state.isNull("tmdbAirDate")) "" else state.optString("tmdbAirDate").trim()
                if (ad.isNotBlank()) "New episode aired ($ad) - Not available yet" else "New episode aired - Not available yet"
            } else {
                msgCore
            }
            list.add(
                Alert(
                    id = id,
                    title = title,
                    message = msg,
                    seriesId = sid,
                    categoryId = categoryId,
                    coverUrl = coverUrl,
                    notAvailableYet = notAvailableYet,
                    createdAtMs = createdAt,
                    seen = false
                )
            )
        }
        // Newest detection first, then cut to limit; take requires a non-negative limit, and 0
        // yields an empty list.
        return list.sortedByDescending { it.createdAtMs }.take(limit)
    }

    /** Save a series poster URL shown with alerts. */
    fun storeCoverUrl(seriesId: String, coverUrl: String) {
        val sid = seriesId.trim()
        val url = coverUrl.trim()
        if (sid.isBlank() || url.isBlank()) return
        val root = loadRoot(forMutation = true)
        val states = root.optJSONObject(KEY_STATES) ?: JSONObject().also { root.put(KEY_STATES, it) }
        // For an unknown series this creates a state holding only the cover; the next scan still
        // treats the series as first seen, because it has no count or ids.
        val existing = states.optJSONObject(sid) ?: JSONObject().also { states.put(sid, it) }
        existing.put("coverUrl", url)
        states.put(sid, existing)
        saveRoot(root)
    }

    fun markAlertsSeen(ids: List<String>): Boolean {
        if (ids.isEmpty()) return true
        // Matches against the stored alertId of every series; each new detection stamps a new id,
        // so an id from an older alert matches nothing.
        val set = ids.map { it.trim() }.filter { it.isNotBlank() }.toSet()
        if (set.isEmpty()) return true

        val root = loadRoot(forMutation = true)
        val states = root.optJSONObject(KEY_STATES) ?: return true
        var changed = false
        val keys = states.keys()
        while (keys.hasNext()) {
            val sid = keys.next()
            val state = states.optJSONObject(sid) ?: continue
            val alertId = state.optString("alertId").trim()
            if (alertId.isBlank()) continue
            if (alertId !in set) continue
            state.put("alertSeen", true)
            states.put(sid, state)
            changed = true
        }
        if (changed) saveRoot(root)
        return true
    }

    /**
     * Reads through the cached parse; callers pass an id that is already trimmed.
     */
    private fun getState(seriesId: String): JSONObject? {
        val root = loadRoot()
        val states = root.optJSONObject(KEY_STATES) ?: return null
        return states.optJSONObject(seriesId)
    }

    /**
     * For reads, the cached parse is reused only while preferences return the very same String
     * instance as last time, compared by identity. Mutation calls always reparse, so their edits
     * stay private until saved. Unparseable JSON becomes an empty object.
     */
    private fun loadRoot(forMutation: Boolean = false): JSONObject {
        val raw = prefs.getString(KEY_JSON, "{}") ?: ""
        if (!forMutation) {
            val cached = cachedRoot
            if (cached != null && raw === cachedRaw) return cached
        }
        val parsed = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        if (!forMutation) {
            cachedRaw = raw
            cachedRoot = parsed
        }
        return parsed
    }

    private fun saveRoot(root: JSONObject) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next loadRoot sees the new string; dropping the cache makes reads parse it again.
        prefs.edit().putString(KEY_JSON, root.toString()).apply()
        cachedRaw = null
        cachedRoot = null
    }

    companion object {
        private const val PREFS = "hudson_series_new_v1"
        private const val KEY_JSON = "state_json"
        private const val KEY_STATES = "states"
        private const val REFRESH_TTL_MS = 6L * 60L * 60L * 1000L

        @Volatile private var cachedRaw: String? = null
        @Volatile private var cachedRoot: JSONObject? = null
    }
}
