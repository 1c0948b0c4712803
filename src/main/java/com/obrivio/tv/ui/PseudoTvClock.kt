/*
 * Turns wall-clock time into a looping per-channel schedule. Each channel id gets a start time
 * kept in one shared JSON object in SharedPreferences, which both writers read, change and save
 * again. computeNowPlaying takes the time elapsed since that start, wraps it by the playlist's
 * total length and walks the durations to find the current item. guessDurationMs supplies a fixed
 * length when only a title and URL are known.
 */
package com.obrivio.tv.ui

import android.content.Context

import java.util.Locale

import org.json.JSONObject

object PseudoTvClock {
  private const val PREFS = "hudson_pseudo_tv_clock"
  private const val KEY_EPOCHS_JSON = "epochs_json_v1"

  fun getOrCreateEpochMs(context: Context, channelId: String): Long {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val raw = prefs.getString(KEY_EPOCHS_JSON, "{}").orEmpty()
    val obj = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
    // optLong gives 0 for a missing or non-numeric value, and only values above 0 count, so an
    // epoch set to 0 by setEpochMs is replaced by the current time on the next call.
    val existing = obj.optLong(channelId, 0L)
    if (existing > 0L) return existing

    val now = System.currentTimeMillis()
    obj.put(channelId, now)
    prefs.edit().putString(KEY_EPOCHS_JSON, obj.toString()).apply()
    return now
  }

  fun setEpochMs(context: Context, channelId: String, epochMs: Long) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val raw = prefs.getString(KEY_EPOCHS_JSON, "{}").orEmpty()
    val obj = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
    obj.put(channelId, epochMs.coerceAtLeast(0L))
    prefs.edit().putString(KEY_EPOCHS_JSON, obj.toString()).apply()
  }

  data class NowPlaying(
    val index: Int,
    val item: PseudoItem,
    val positionMsIntoItem: Long,
    val itemStartMs: Long,
    val itemEndMs: Long,
  )

  fun computeNowPlaying(
    epochMs: Long,
    nowMs: Long,
    items: List<PseudoItem>,
    durationsMs: List<Long>,
  ): NowPlaying? {
    if (items.isEmpty()) return null
    if (durationsMs.size != items.size) return null
    /**
     * The floor of 1 stops a zero total from causing modulo by zero.
     */
    val total = durationsMs.sum().coerceAtLeast(1L)
    var playheadMs = (nowMs - epochMs).coerceAtLeast(0L)
    playheadMs %= total

    var i = 0
    /**
     * Example: durations 10 and 20, epoch 0, now 45, so the playhead is 45 mod 30 = 15. Item 0
     * does not fit, leaving 5, and item 1 is returned with position 5, start 40 and end 60.
     */
    while (i < items.size) {
      val d = durationsMs[i].coerceAtLeast(1L)
      if (playheadMs < d) {
        val itemStart = nowMs - playheadMs
        val itemEnd = itemStart + d
        return NowPlaying(i, items[i], positionMsIntoItem = playheadMs, itemStartMs = itemStart, itemEndMs = itemEnd)
      }
      playheadMs -= d
      i += 1
    }
    // Should be unreachable
    return NowPlaying(0, items[0], 0L, nowMs, nowMs + durationsMs[0].coerceAtLeast(1L))
  }

  /** Guesses a duration from keywords in the title and URL. */
  fun guessDurationMs(title: String, url: String): Long {
    // Branch order matters: "show s01e02 1080p" matches the episode test first and gets 42
    // minutes.
    val s = (title + " " + url).lowercase(Locale.getDefault())
    return when {
      s.contains("s01e") || s.contains("s02e") || s.contains("s03e") ||
      s.contains("s04e") || s.contains("episode") || s.contains("ep ") ||
      s.contains("season") -> 42 * 60 * 1000L
      s.contains("1080p") || s.contains("2160p") || s.contains("4k") ||
      s.contains("bluray") || s.contains("webrip") || s.contains("hdr") ||
      s.contains("dv") || s.contains("h.265") || s.contains("x265") -> 95 * 60 * 1000L
      else -> 75 * 60 * 1000L
    }
  }
}
