/*
 * Keeps an on-device history of what was played and ranks it, together with catalog order and
 * continue-watching data, into a daily trending list. Playback calls normalize their input and
 * fold a repeat play of the same item within two minutes into the existing event. They store the
 * history newest-first, capped at 600 events, as one JSON string. getTrendingJson returns a result
 * cached per UTC day bucket and only calls recompute when the bucket changes or the cache is
 * unreadable. All preference reads and writes run inside synchronized(lock), so record and read
 * calls from different threads in this process never interleave.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Local-only recommendation engine.
 *
 * - Persists events on-device only (SharedPreferences).
 */
object TrendingEngine {
  private const val PREFS = "hudson_trending_v1"
  private const val KEY_EVENTS = "events_json"
  private const val KEY_CACHE = "cache_json"
  private const val KEY_CACHE_BUCKET = "cache_day_bucket"

  /**
   * History cap. Because new events go to index 0, trimming past this size drops the oldest plays.
   */
  private const val MAX_EVENTS = 600
  private const val MAX_ITEMS = 80

  private const val DAY_MS = 24L * 60L * 60L * 1000L
  /**
   * A replay of the same kind and id within this window updates the earlier event instead of
   * adding one.
   */
  private const val DUPLICATE_EVENT_WINDOW_MS = 2L * 60L * 1000L
  /**
   * Series with continue-watching activity newer than seven days are flagged as having a new
   * episode.
   */
  private const val NEW_EPISODE_WINDOW_MS = 7L * DAY_MS

  /**
   * Guards the whole read-modify-write of the event list and the cache, which share one
   * preferences file.
   */
  private val lock = Any()

  data class TrendingEvent(
    val kind: String,
    val id: String,
    val title: String,
    val imageUrl: String?,
    val categoryId: String?,
    val categoryTitle: String?,
    val playedAtMs: Long
  )

  fun recordLivePlayback(
    context: Context,
    channelId: String,
    title: String,
    logoUrl: String?,
    categoryId: String?,
    categoryTitle: String?
  ) {
    recordPlayback(
      context = context,
      kind = "LIVE",
      id = channelId,
      title = title,
      imageUrl = logoUrl,
      categoryId = categoryId,
      categoryTitle = categoryTitle
    )
  }

  fun recordVodPlayback(
    context: Context,
    vodType: String,
    id: String,
    title: String,
    posterUrl: String?,
    categoryId: String?,
    categoryTitle: String?
  ) {
    // Any vodType that is not a series alias becomes MOVIE, including blank or unknown values. For
    // example, " TV " becomes SERIES and "film" becomes MOVIE.
    val kind = when (vodType.trim().lowercase(Locale.US)) {
      "series",
      "show",
      "shows",
      "tv" -> "SERIES"
      else -> "MOVIE"
    }
    recordPlayback(
      context = context,
      kind = kind,
      id = id,
      title = title,
      imageUrl = posterUrl,
      categoryId = categoryId,
      categoryTitle = categoryTitle
    )
  }

  /**
   * Plays recorded later in the same day do not show up until the next bucket, because
   * recordPlayback never clears the cache.
   */
  fun getTrendingJson(context: Context): JSONObject {
    val appCtx = context.applicationContext
    synchronized(lock) {
      val prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val nowMs = System.currentTimeMillis()
      // This is the whole number of UTC days since the epoch. For example, 1_700_000_000_000 /
      // 86_400_000 = 19675.
      val nowBucket = nowMs / DAY_MS
      val cachedBucket = prefs.getLong(KEY_CACHE_BUCKET, -1L)
      val cachedRaw = prefs.getString(KEY_CACHE, "") ?: ""
      if (cachedBucket == nowBucket && cachedRaw.isNotBlank()) {
        val cached = runCatching { JSONObject(cachedRaw) }.getOrNull()
        if (cached != null) return cached
      }

      // The recompute runs under the lock, so it cannot see a half-written event list.
      val computed = recompute(appCtx, nowMs)
      prefs.edit()
        .putLong(KEY_CACHE_BUCKET, nowBucket)
        .putString(KEY_CACHE, computed.toString())
        .apply()
      return computed
    }
  }

  private fun recordPlayback(
    context: Context,
    kind: String,
    id: String,
    title: String,
    imageUrl: String?,
    categoryId: String?,
    categoryTitle: String?
  ) {
    val normalizedKind = kind.trim().uppercase(Locale.US)
    val normalizedId = id.trim()
    val normalizedTitle = title.trim().ifBlank { "Unknown" }
    // Blank kind or id are dropped silently, while a blank title is kept as "Unknown".
    if (normalizedKind.isBlank() || normalizedId.isBlank()) return

    val appCtx = context.applicationContext
    synchronized(lock) {
      val prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val events = loadEvents(prefs)
      val nowMs = System.currentTimeMillis()
      // The search finds the first match in the newest-first list. Because each merge moves
      // playedAtMs to now, plays at 10:00:00, 10:01:30 and 10:03:00 all collapse into one event.
      val duplicateIdx =
        events.indexOfFirst { evt ->
          evt.kind == normalizedKind &&
            evt.id == normalizedId &&
            nowMs - evt.playedAtMs <= DUPLICATE_EVENT_WINDOW_MS
        }
      val normalizedImage = imageUrl?.trim()?.ifBlank { null }
      val normalizedCategoryId = categoryId?.trim()?.ifBlank { null }
      val normalizedCategoryTitle = categoryTitle?.trim()?.ifBlank { null }

      // The merge overwrites all metadata with the latest values, even null ones, but keeps the
      // event's position in the list.
      if (duplicateIdx >= 0) {
        val prior = events[duplicateIdx]
        events[duplicateIdx] =
          prior.copy(
            title = normalizedTitle,
            imageUrl = normalizedImage,
            categoryId = normalizedCategoryId,
            categoryTitle = normalizedCategoryTitle,
            playedAtMs = nowMs
          )
      } else {
        events.add(
          0,
          TrendingEvent(
            kind = normalizedKind,
            id = normalizedId,
            title = normalizedTitle,
            imageUrl = normalizedImage,
            categoryId = normalizedCategoryId,
            categoryTitle = normalizedCategoryTitle,
            playedAtMs = nowMs
          )
        )
      }
      if (events.size > MAX_EVENTS) {
        events.subList(MAX_EVENTS, events.size).clear()
      }

      // The whole list is written back on every call.
      prefs.edit().putString(KEY_EVENTS, eventsToJson(events).toString()).apply()
    }
  }

  /**
   * This is a mutable accumulator for one kind:id pair, filled from history, catalog and
   * continue-watching in turn.
   */
  private data class Candidate(
    var kind: String,
    var id: String,
    var title: String,
    var imageUrl: String? = null,
    var categoryId: String? = null,
    var categoryTitle: String? = null,
    var watchCount: Int = 0,
    var recentPlayAtMs: Long = 0L,
    var recentAddedRank: Int = Int.MAX_VALUE,
    var isNewEpisode: Boolean = false,
    val reasons: MutableSet<String> = linkedSetOf()
  ) {
    /**
     * For example, 3 watches give 360, a last play 10 hours ago gives 210, add rank 5 gives 95,
     * and a new episode gives 160, for a total of 825. Recency reaches zero after 220 hours, and
     * add ranks of 100 and above score nothing.
     */
    fun score(nowMs: Long): Int {
      val watchScore = watchCount * 120
      val ageHours = ((nowMs - recentPlayAtMs).coerceAtLeast(0L) / 3_600_000L).toInt()
      val recencyScore = if (recentPlayAtMs <= 0L) 0 else maxOf(0, 220 - ageHours)
      val addedScore = if (recentAddedRank == Int.MAX_VALUE) 0 else maxOf(0, 100 - recentAddedRank)
      val episodeScore = if (isNewEpisode) 160 else 0
      return watchScore + recencyScore + addedScore + episodeScore
    }
  }

  private fun recompute(context: Context, nowMs: Long): JSONObject {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val events = loadEvents(prefs)

    val candidatesByKey = linkedMapOf<String, Candidate>()

    fun candidateKey(kind: String, id: String): String = "$kind:$id"

    // Each event adds one watch. Metadata comes from the newest event, but blank image or category
    // values never overwrite known ones.
    for (event in events) {
      val key = candidateKey(event.kind, event.id)
      val candidate =
        candidatesByKey.getOrPut(key) {
          Candidate(
            kind = event.kind,
            id = event.id,
            title = event.title,
            imageUrl = event.imageUrl,
            categoryId = event.categoryId,
            categoryTitle = event.categoryTitle
          )
        }
      candidate.watchCount += 1
      if (event.playedAtMs > candidate.recentPlayAtMs) {
        candidate.recentPlayAtMs = event.playedAtMs
        candidate.title = event.title.ifBlank { candidate.title }
        if (!event.imageUrl.isNullOrBlank()) candidate.imageUrl = event.imageUrl
        if (!event.categoryId.isNullOrBlank()) candidate.categoryId = event.categoryId
        if (!event.categoryTitle.isNullOrBlank()) candidate.categoryTitle = event.categoryTitle
      }
      // reasons is a linked set, so repeats are ignored and insertion order is kept in the output.
      candidate.reasons += "watch_count"
      candidate.reasons += "recently_played"
    }

    // Recently added movies (derived from catalog ordering).
    var movieAddRank = 0
    // The rank counter runs across all categories in map order and stops after 300 items. Blank
    // ids do not use up a rank. Catalog-only candidates keep watchCount 0.
    for ((categoryId, items) in RemoteCatalogStore.vodMoviesByCategoryId) {
      val categoryTitle = RemoteCatalogStore.movieCategories.firstOrNull { it.id == categoryId }?.title
      for (item in items) {
        val id = item.id.trim()
        if (id.isBlank()) continue
        val key = candidateKey("MOVIE", id)
        val c =
          candidatesByKey.getOrPut(key) {
            Candidate(
              kind = "MOVIE",
              id = id,
              title = item.title
            )
          }
        if (c.title.isBlank()) c.title = item.title
        if (c.imageUrl.isNullOrBlank()) c.imageUrl = item.posterUrl
        if (c.categoryId.isNullOrBlank()) c.categoryId = categoryId
        if (c.categoryTitle.isNullOrBlank()) c.categoryTitle = categoryTitle
        // If the first category has 40 items, the first item of the next category gets rank 40.
        // minOf keeps the best rank when an id appears in several categories.
        c.recentAddedRank = minOf(c.recentAddedRank, movieAddRank)
        c.reasons += "recently_added"
        movieAddRank += 1
        if (movieAddRank >= 300) break
      }
      if (movieAddRank >= 300) break
    }

    // Recently added series.
    var seriesAddRank = 0
    // Series use their own counter, so a series and a movie can both hold rank 0.
    for ((categoryId, items) in RemoteCatalogStore.vodSeriesByCategoryId) {
      val categoryTitle = RemoteCatalogStore.seriesCategories.firstOrNull { it.id == categoryId }?.title
      for (item in items) {
        val id = item.id.trim()
        if (id.isBlank()) continue
        val key = candidateKey("SERIES", id)
        val c =
          candidatesByKey.getOrPut(key) {
            Candidate(
              kind = "SERIES",
              id = id,
              title = item.title
            )
          }
        if (c.title.isBlank()) c.title = item.title
        if (c.imageUrl.isNullOrBlank()) c.imageUrl = item.posterUrl
        if (c.categoryId.isNullOrBlank()) c.categoryId = categoryId
        if (c.categoryTitle.isNullOrBlank()) c.categoryTitle = categoryTitle
        c.recentAddedRank = minOf(c.recentAddedRank, seriesAddRank)
        c.reasons += "recently_added"
        seriesAddRank += 1
        if (seriesAddRank >= 300) break
      }
      if (seriesAddRank >= 300) break
    }

    // New episode signal from continue-watching entries.
    val continueRaw =
      context.getSharedPreferences("hudson_continue_watching", Context.MODE_PRIVATE)
        .getString("continue_items_v1", "[]") ?: "[]"
    // Unparseable continue-watching data is treated as an empty list.
    val continueArr = runCatching { JSONArray(continueRaw) }.getOrElse { JSONArray() }
    for (i in 0 until continueArr.length()) {
      val o = continueArr.optJSONObject(i) ?: continue
      val kind = o.optString("type").trim().lowercase(Locale.US)
      if (kind != "series") continue
      val seriesId = o.optString("id").trim()
      if (seriesId.isBlank()) continue
      // updatedAt is preferred, and at is the fallback. Entries with neither are skipped.
      val activityAt = o.optLong("updatedAt", o.optLong("at", 0L))
      if (activityAt <= 0L) continue
      // Future timestamps give a negative difference and so pass this check.
      if (nowMs - activityAt > NEW_EPISODE_WINDOW_MS) continue

      val key = candidateKey("SERIES", seriesId)
      val c =
        candidatesByKey.getOrPut(key) {
          Candidate(kind = "SERIES", id = seriesId, title = o.optString("title", "Series").trim())
        }
      if (c.title.isBlank()) c.title = o.optString("title", "Series").trim().ifBlank { "Series" }
      val poster = o.optString("poster").trim()
      if (c.imageUrl.isNullOrBlank() && poster.isNotBlank()) c.imageUrl = poster
      c.isNewEpisode = true
      c.reasons += "new_episode"
    }

    // Ties in score go to the more recent play. sortedWith is stable, so remaining ties keep
    // insertion order: history first, then movies, series and continue-watching.
    val ranked =
      candidatesByKey.values
        .map { candidate -> candidate to candidate.score(nowMs) }
        .sortedWith(compareByDescending<Pair<Candidate, Int>> { it.second }.thenByDescending { it.first.recentPlayAtMs })
        .take(MAX_ITEMS)

    val itemsArr = JSONArray()
    for ((candidate, score) in ranked) {
      val reasons = JSONArray()
      for (reason in candidate.reasons) reasons.put(reason)
      itemsArr.put(
        JSONObject().apply {
          put("kind", candidate.kind)
          put("id", candidate.id)
          put("title", candidate.title)
          // JSONObject.NULL keeps the key present with a null value, while org.json's put with a
          // Kotlin null would remove the key.
          put("imageUrl", candidate.imageUrl ?: JSONObject.NULL)
          put("categoryId", candidate.categoryId ?: JSONObject.NULL)
          put("categoryTitle", candidate.categoryTitle ?: JSONObject.NULL)
          put("watchCount", candidate.watchCount)
          put("recentPlayAtMs", candidate.recentPlayAtMs)
          put("isNewEpisode", candidate.isNewEpisode)
          put("score", score)
          put("reasons", reasons)
        }
      )
    }

    // This is the start of the next UTC day. For example, bucket 19675 gives 19676 * 86_400_000 =
    // 1_700_006_400_000.
    val nextBucketStart = ((nowMs / DAY_MS) + 1L) * DAY_MS
    return JSONObject().apply {
      put("ok", true)
      put("generatedAtMs", nowMs)
      put("nextRecomputeAfterMs", nextBucketStart)
      put("items", itemsArr)
    }
  }

  /**
   * A malformed stored string yields an empty list, entries without kind or id are dropped, and a
   * missing playedAtMs reads as 0.
   */
  private fun loadEvents(prefs: SharedPreferences): MutableList<TrendingEvent> {
    val raw = prefs.getString(KEY_EVENTS, "[]") ?: "[]"
    val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
    val out = ArrayList<TrendingEvent>(arr.length())
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      val kind = o.optString("kind").trim().uppercase(Locale.US)
      val id = o.optString("id").trim()
      if (kind.isBlank() || id.isBlank()) continue
      out.add(
        TrendingEvent(
          kind = kind,
          id = id,
          title = o.optString("title").trim().ifBlank { "Unknown" },
          imageUrl = if (o.isNull("imageUrl")) null else o.optString("imageUrl").trim().ifBlank { null },
          categoryId = if (o.isNull("categoryId")) null else o.optString("categoryId").trim().ifBlank { null },
          categoryTitle = if (o.isNull("categoryTitle")) null else o.optString("categoryTitle").trim().ifBlank { null },
          playedAtMs = o.optLong("playedAtMs", 0L)
        )
      )
    }
    return out
  }

  /**
   * These field names must match the ones loadEvents reads, or stored history is lost on the next
   * load.
   */
  private fun eventsToJson(events: List<TrendingEvent>): JSONArray {
    val arr = JSONArray()
    for (evt in events) {
      arr.put(
        JSONObject().apply {
          put("kind", evt.kind)
          put("id", evt.id)
          put("title", evt.title)
          put("imageUrl", evt.imageUrl ?: JSONObject.NULL)
          put("categoryId", evt.categoryId ?: JSONObject.NULL)
          put("categoryTitle", evt.categoryTitle ?: JSONObject.NULL)
          put("playedAtMs", evt.playedAtMs)
        }
      )
    }
    return arr
  }
}
