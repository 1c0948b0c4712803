/*
 * Builds watch-history views from playback progress saved in SharedPreferences, joined with
 * optional per-id type and title metadata from a JSON array. Each public read re-scans both
 * stores, so results always reflect the latest saved values and no cache is kept. getContinue,
 * getHistory and getStatus all apply the same thresholds of 95% watched or at most 2 minutes left.
 * exportHistory writes the getHistory result to JSONL and CSV files in app storage.
 */
package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lightweight, offline-first watch history.
 *
 * Source of truth: SharedPreferences:
 * - hudson_vod_progress: vod_<id>_pos / vod_<id>_dur / vod_<id>_updated
 * - hudson_continue_watching: continue_items_v1 (JSON)
 */
class WatchTrackingStore(private val context: Context) {

  /**
   * Built only by getContinue; lastWatchedAt is the stored _updated value for the id.
   */
  data class ContinueItem(
    val contentKey: String,
    val type: String, // movie | series
    val title: String,
    val positionMs: Long,
    val durationMs: Long,
    val lastWatchedAt: Long
  )

  /**
   * season and episode come from an SxxEyy pattern in the progress id, whatever the type.
   * completedAt equals lastWatchedAt when the item counts as finished.
   */
  data class HistoryItem(
    val contentKey: String,
    val type: String, // movie | series
    val title: String,
    val seriesTitle: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val lastWatchedAt: Long,
    val completedAt: Long? = null
  )

  /**
   * inProgress and watched are never both true, because inProgress requires !completed.
   */
  data class WatchStatus(
    val contentKey: String,
    val inProgress: Boolean,
    val watched: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val lastWatchedAt: Long,
    val completedAt: Long?
  )

  data class ExportResult(
    val jsonlPath: String,
    val csvPath: String,
    val count: Int
  )

  private val progressPrefs = context.getSharedPreferences("hudson_vod_progress", Context.MODE_PRIVATE)
  private val cwPrefs = context.getSharedPreferences("hudson_continue_watching", Context.MODE_PRIVATE)

  fun getContinue(limit: Int = 400): List<ContinueItem> {
    // Started but unfinished items (under 95% and more than 2 minutes left), newest first.
    val progById = readLegacyProgressById()
    val metaById = readContinueMetaById()

    return progById.values
      .asSequence()
      .filter {
        // Example: a duration of 3,600,000 and a position of 3,000,000 give a ratio of 0.83 and
        // 600,000 ms left, so the item is kept. Anything 2 minutes long or shorter can never pass,
        // since the remaining time cannot exceed 120,000.
        it.durationMs > 0L &&
          it.positionMs > 0L &&
          (it.positionMs.toDouble() / it.durationMs.toDouble()) < 0.95 &&
          (it.durationMs - it.positionMs).coerceAtLeast(0L) > 2 * 60_000L
      }
      .sortedByDescending { it.updatedAtMs }
      .take(limit.coerceAtLeast(1))
      .map { p ->
        val meta = metaById[p.id]
        // With no metadata, the id gets a movie key, type "movie" and the fallback title.
        val key = toContentKey(id = p.id, typeRaw = meta?.type)
        ContinueItem(
          contentKey = key,
          type = meta?.type ?: "movie",
          title = meta?.title ?: fallbackTitleForId(p.id),
          positionMs = p.positionMs,
          durationMs = p.durationMs,
          lastWatchedAt = p.updatedAtMs
        )
      }
      .toList()
  }

  fun getHistory(limit: Int = 2000): List<HistoryItem> {
    val progById = readLegacyProgressById()
    val metaById = readContinueMetaById()

    // Best-effort history from known progress keys.
    return progById.values
      .asSequence()
      .sortedByDescending { it.updatedAtMs }
      .take(limit.coerceAtLeast(1))
      .map { p ->
        val meta = metaById[p.id]
        // Example: a duration of 600,000 and a position of 500,000 give a ratio of only 0.83, but
        // 100,000 ms left is within 2 minutes, so the item counts as completed.
        val completed = p.durationMs > 0L &&
          ((p.positionMs.toDouble() / p.durationMs.toDouble()) >= 0.95 ||
            (p.durationMs - p.positionMs).coerceAtLeast(0L) <= 2 * 60_000L)
        // Returns null unless the id contains an SxxEyy pattern, which leaves season and episode
        // null.
        val se = parseSeasonEpisode(p.id)
        HistoryItem(
          contentKey = toContentKey(id = p.id, typeRaw = meta?.type),
          type = meta?.type ?: "movie",
          title = meta?.title ?: fallbackTitleForId(p.id),
          seriesTitle = if ((meta?.type ?: "").equals("series", ignoreCase = true)) meta?.title else null,
          season = se?.first,
          episode = se?.second,
          lastWatchedAt = p.updatedAtMs,
          completedAt = if (completed) p.updatedAtMs else null
        )
      }
      .toList()
  }

  fun getStatus(contentKey: String): WatchStatus {
    // Only the text after the last ':' is used as the progress id, so "xtream:movie:42" looks up
    // "42". Series keys drop their ":sN:eN" suffix, so "xtream:series:showS02E05:s2:e5" looks up
    // "showS02E05".
    val progressId = (if (contentKey.startsWith("xtream:series:")) {
      // The two substringBeforeLast calls strip the ":eN" part and then the ":sN" part that
      // toContentKey appends.
      contentKey.removePrefix("xtream:series:").substringBeforeLast(':').substringBeforeLast(':')
    } else {
      contentKey.substringAfterLast(':')
    })
      .trim()
    // An unknown id returns an all-zero status that is neither in progress nor watched.
    val p = readLegacyProgressById()[progressId] ?: return WatchStatus(contentKey, false, false, 0, 0, 0, null)
    val completed = p.durationMs > 0L &&
      ((p.positionMs.toDouble() / p.durationMs.toDouble()) >= 0.95 ||
        (p.durationMs - p.positionMs).coerceAtLeast(0L) <= 2 * 60_000L)
    // A zero position means the id is not in progress, even when it has a duration.
    val inProgress = p.positionMs > 0L && !completed
    return WatchStatus(
      contentKey = contentKey,
      inProgress = inProgress,
      watched = completed,
      positionMs = p.positionMs,
      durationMs = p.durationMs,
      lastWatchedAt = p.updatedAtMs,
      completedAt = if (completed) p.updatedAtMs else null
    )
  }

  fun exportHistory(): ExportResult {
    val history = getHistory(limit = 2000)
    // Files go to filesDir/watch_history, and mkdirs creates the folder the first time.
    val dir = File(context.filesDir, "watch_history").apply { if (!exists()) mkdirs() }
    // The stamp uses the default time zone, and two exports in the same second reuse the same
    // names and overwrite each other.
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    val jsonl = File(dir, "export_${stamp}.jsonl")
    val csv = File(dir, "export_${stamp}.csv")

    jsonl.bufferedWriter(Charsets.UTF_8).use { w ->
      for (h in history) {
        // Missing fields are written as JSON null, so every line has the same eight keys.
        val o = JSONObject().apply {
          put("contentKey", h.contentKey)
          put("type", h.type)
          put("title", h.title)
          put("seriesTitle", h.seriesTitle ?: JSONObject.NULL)
          put("season", h.season ?: JSONObject.NULL)
          put("episode", h.episode ?: JSONObject.NULL)
          put("lastWatchedAt", h.lastWatchedAt)
          put("completedAt", h.completedAt ?: JSONObject.NULL)
        }
        w.append(o.toString()).append('\n')
      }
    }

    csv.bufferedWriter(Charsets.UTF_8).use { w ->
      w.append("contentKey,type,title,seriesTitle,season,episode,lastWatchedAt,completedAt").append('\n')
      for (h in history) {
        // Text fields are always quoted, with inner quotes doubled. Numbers stay unquoted, and
        // nulls become empty fields.
        fun csv(v: String): String = "\"" + v.replace("\"", "\"\"") + "\""
        w.append(
          listOf(
            csv(h.contentKey),
            csv(h.type),
            csv(h.title),
            csv(h.seriesTitle ?: ""),
            (h.season?.toString() ?: ""),
            (h.episode?.toString() ?: ""),
            h.lastWatchedAt.toString(),
            (h.completedAt?.toString() ?: "")
          ).joinToString(",")
        ).append('\n')
      }
    }

    // count is the number of rows in each file, not counting the CSV header.
    return ExportResult(jsonlPath = jsonl.absolutePath, csvPath = csv.absolutePath, count = history.size)
  }

  private data class LegacyProgress(
    val id: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtMs: Long
  )

  private data class ContinueMeta(
    val type: String,
    val title: String
  )

  /**
   * Only keys shaped like vod_<id>_updated with a Long value start an entry. Entries whose
   * duration is zero or missing are dropped. Negative position or duration values are clamped to
   * 0.
   */
  private fun readLegacyProgressById(): Map<String, LegacyProgress> {
    val out = LinkedHashMap<String, LegacyProgress>()

    val all = progressPrefs.all
    for ((k, v) in all) {
      if (!k.startsWith("vod_") || !k.endsWith("_updated")) continue
      // A value of any other stored type is skipped rather than converted.
      val updated = (v as? Long) ?: continue
      val id = k.removePrefix("vod_").removeSuffix("_updated").trim()
      if (id.isBlank()) continue
      val pos = progressPrefs.getLong("vod_" + id + "_pos", 0L).coerceAtLeast(0L)
      val dur = progressPrefs.getLong("vod_" + id + "_dur", 0L).coerceAtLeast(0L)
      if (dur <= 0L) continue
      out[id] = LegacyProgress(id = id, positionMs = pos, durationMs = dur, updatedAtMs = updated)
    }

    return out
  }

  private fun readContinueMetaById(): Map<String, ContinueMeta> {
    val raw = cwPrefs.getString("continue_items_v1", "[]") ?: "[]"
    // Malformed or missing JSON falls back to an empty array, so every id falls back to movie
    // defaults.
    val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
    val out = LinkedHashMap<String, ContinueMeta>()
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      val id = o.optString("id").trim()
      if (id.isBlank()) continue
      // Type is lowercased and defaults to "movie", so toContentKey only needs to match "series".
      val type = o.optString("type").trim().lowercase(Locale.US).ifBlank { "movie" }
      val title = o.optString("title").trim().ifBlank { fallbackTitleForId(id) }
      // If an id appears more than once, the later entry overwrites the earlier one.
      out[id] = ContinueMeta(type = type, title = title)
    }
    return out
  }

  private fun toContentKey(id: String, typeRaw: String?): String {
    val type = typeRaw?.trim()?.lowercase(Locale.US) ?: ""
    return if (type == "series") {
      val seasonEpisode = parseSeasonEpisode(id)
      // A series id with no SxxEyy pattern defaults to s1:e1, for example
      // "xtream:series:show:s1:e1".
      val sPart = seasonEpisode?.first ?: 1
      val ePart = seasonEpisode?.second ?: 1
      "xtream:series:${id}:s${sPart}:e${ePart}"
    } else {
      "xtream:movie:${id}"
    }
  }

  private fun parseSeasonEpisode(id: String): Pair<Int, Int>? {
    // The match is case-insensitive, and the first match wins. For example, "showS02E05" gives (2,
    // 5), and each number can be 1 to 3 digits.
    val m = Regex("(?i)s(\\d{1,3})e(\\d{1,3})").find(id) ?: return null
    val s = m.groupValues.getOrNull(1)?.toIntOrNull() ?: return null
    val e = m.groupValues.getOrNull(2)?.toIntOrNull() ?: return null
    return s to e
  }

  private fun fallbackTitleForId(id: String): String {
    // Used when no metadata title exists or the stored title is blank.
    return "Item $id"
  }
}
