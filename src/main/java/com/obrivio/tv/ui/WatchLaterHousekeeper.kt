package com.obrivio.tv.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences

import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodItem

import java.util.Locale

/**
 * Watch Later housekeeping — added dates, the finish prompt guard and "tidy up".
 *
 *  • Added date — taken from AppPreferences when known; otherwise a first-seen timestamp
 *                 is stored locally in [PREFS] the first time the item is observed.
 *  • Finish prompt — remembered once per item per profile.
 *  • Stale detector — fires at most once per [TIDY_COOLDOWN_MS] per profile. Picks items
 *                 older than [STALE_AFTER_MS] and surfaces them in a lightweight dialog.
 */
object WatchLaterHousekeeper {

  private const val PREFS = "hudson_wl_housekeeping"

  /** Items sitting in Watch Later longer than this count as "please deal with me". 60 days. */
  private const val STALE_AFTER_MS = 60L * 24L * 60L * 60L * 1000L

  /** Don't nag more than once a week per profile. */
  private const val TIDY_COOLDOWN_MS = 7L * 24L * 60L * 60L * 1000L

  /** Never show prompt unless we have at least this many stale items worth showing. */
  private const val MIN_STALE_FOR_TIDY = 3

  // ── per-profile prefs ─────────────────────────────────────────────────────────

  private fun prefs(ctx: Context): SharedPreferences =
    ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Failures or a null active name fall back to "default". Lowercasing with Locale.ROOT makes
   * names differing only in case share keys, with the same mapping on every device locale.
   */
  private fun profileKey(ctx: Context): String =
    (runCatching { ProfilesStore.getActiveName(ctx) }.getOrNull() ?: "")
      .lowercase(Locale.ROOT).ifBlank { "default" }

  // ── cross-source match ────────────────────────────────────────────────────────

  /**
   * Returns the first id in [candidates] (trimmed, non-blank) that is currently in the
   * Watch Later list, or null.
   */
  fun watchLaterMatchId(ctx: Context, isSeries: Boolean, vararg candidates: String?): String? {
    val p = AppPreferences.get(ctx)
    // Candidates are tried in the given order; nulls and blank ids are skipped. No match, or no
    // usable candidate, returns null.
    return candidates.filterNotNull().map { it.trim() }.filter { it.isNotBlank() }
      .firstOrNull { id -> if (isSeries) p.isSeriesWatchLater(id) else p.isMovieWatchLater(id) }
  }

  // ── finish prompt guard ───────────────────────────────────────────────────────

  /** True when we have already asked about finishing this (item, profile) pair. */
  fun wasFinishPrompted(ctx: Context, isSeries: Boolean, id: String): Boolean {
    val key = "prompted_${profileKey(ctx)}"
    // The "s:" or "m:" prefix keeps a movie and a series with the same id apart.
    return prefs(ctx).getStringSet(key, null)?.contains("${ if (isSeries) "s" else "m" }:$id") == true
  }

  fun markFinishPrompted(ctx: Context, isSeries: Boolean, id: String) {
    val key = "prompted_${profileKey(ctx)}"
    // Copy first, because the set returned by getStringSet must not be modified in place.
    val cur = prefs(ctx).getStringSet(key, null)?.toMutableSet() ?: mutableSetOf()
    cur.add("${ if (isSeries) "s" else "m" }:$id")
    prefs(ctx).edit().putStringSet(key, cur).apply()
  }

  // ── finish-prompt actions ─────────────────────────────────────────────────────

  /** Adds to Favorites and drops from Watch Later. */
  fun moveToFavorites(ctx: Context, isSeries: Boolean, id: String) {
    val p = AppPreferences.get(ctx)
    if (isSeries) {
      // Each toggle runs only when the state differs, so repeat calls leave the lists unchanged.
      if (!p.isSeriesFavorite(id)) p.toggleSeriesFavoriteAutoTagged(id)
      if (p.isSeriesWatchLater(id)) p.toggleSeriesWatchLater(id)
    } else {
      if (!p.isMovieFavorite(id)) p.toggleMovieFavoriteAutoTagged(id)
      if (p.isMovieWatchLater(id)) p.toggleMovieWatchLater(id)
    }
  }

  /** Adds to Classics and drops from Watch Later. */
  fun moveToClassics(ctx: Context, isSeries: Boolean, id: String) {
    val p = AppPreferences.get(ctx)
    if (isSeries) {
      if (!p.isSeriesClassic(id)) p.toggleSeriesClassic(id)
      if (p.isSeriesWatchLater(id)) p.toggleSeriesWatchLater(id)
    } else {
      if (!p.isMovieClassic(id)) p.toggleMovieClassic(id)
      if (p.isMovieWatchLater(id)) p.toggleMovieWatchLater(id)
    }
  }

  /** Removes from Watch Later. */
  fun removeFromWatchLater(ctx: Context, isSeries: Boolean, id: String) {
    val p = AppPreferences.get(ctx)
    if (isSeries) { if (p.isSeriesWatchLater(id)) p.toggleSeriesWatchLater(id) }
    else          { if (p.isMovieWatchLater(id))  p.toggleMovieWatchLater(id) }
  }

  // ── stale detector ────────────────────────────────────────────────────────────

  /**
   * Returns the wall-clock millisecond at which [id] was added to Watch Later.
   * Delegates to [AppPreferences.getMovieWatchLaterUpdatedAt] / [getSeriesWatchLaterUpdatedAt]
   * when available; otherwise records the first-seen date locally and returns that.
   */
  private fun effectiveAddedAt(ctx: Context, isSeries: Boolean, id: String): Long {
    val p = AppPreferences.get(ctx)
    val fromPrefs = if (isSeries) p.getSeriesWatchLaterUpdatedAt(id)
                    else          p.getMovieWatchLaterUpdatedAt(id)
    if (fromPrefs > 0L) return fromPrefs
    // Auto-detect: first time we see this item in Watch Later for this profile.
    val key = "firstseen_${profileKey(ctx)}_${ if (isSeries) "s" else "m" }_$id"
    val stored = prefs(ctx).getLong(key, 0L)
    if (stored > 0L) return stored
    val now = System.currentTimeMillis()
    prefs(ctx).edit().putLong(key, now).apply()
    return now
  }

  private fun snoozeKey(ctx: Context, isSeries: Boolean, id: String): String =
    "snooze_${profileKey(ctx)}_${ if (isSeries) "s" else "m" }_$id"

  /** Records a snooze so the tidy dialog won't resurface the item for ~60 days. */
  fun snooze(ctx: Context, isSeries: Boolean, id: String) {
    prefs(ctx).edit().putLong(snoozeKey(ctx, isSeries, id), System.currentTimeMillis()).apply()
  }

  private fun isSnoozed(ctx: Context, isSeries: Boolean, id: String): Boolean {
    val at = prefs(ctx).getLong(snoozeKey(ctx, isSeries, id), 0L)
    // A snooze hides the item for the same 60-day window used for staleness, measured from the
    // snooze time.
    return at > 0L && System.currentTimeMillis() - at < STALE_AFTER_MS
  }

  /**
   * Returns up to [limit] Watch Later items that have been waiting longer than
   * [STALE_AFTER_MS], sorted oldest-first. Snoozed items are skipped. Results are hydrated
   * against the local VOD cache so only currently-resolvable titles are shown.
   */
  fun listStale(ctx: Context, limit: Int = 8): List<StaleItem> {
    val p = AppPreferences.get(ctx)
    val store = VodCacheStore(ctx)
    val nowMs = System.currentTimeMillis()
    val out = ArrayList<StaleItem>()
    scanStale(ctx, nowMs, store, out, p.getMovieWatchLaterIds(), isSeries = false)
    scanStale(ctx, nowMs, store, out, p.getSeriesWatchLaterIds(), isSeries = true)
    // Descending age puts the oldest first. The limit is applied after merging movies and series.
    return out.sortedByDescending { it.ageDays }.take(limit)
  }

  private fun scanStale(ctx: Context, nowMs: Long, store: VodCacheStore,
      out: ArrayList<StaleItem>, ids: List<String>, isSeries: Boolean) {
    for (id in ids) {
      // The snooze is checked before effectiveAddedAt, so a snoozed item gets no first-seen stamp
      // while snoozed.
      if (isSnoozed(ctx, isSeries, id)) continue
      val ageMs = nowMs - effectiveAddedAt(ctx, isSeries, id)
      if (ageMs < STALE_AFTER_MS) continue
      val item: VodItem = store.findById(if (isSeries) "series" else "movies", id) ?: continue
      item.name?.takeIf { it.isNotBlank() }?.let {
        // Whole days, truncated: an age of 61.5 days shows as 61d. Items missing from the cache or
        // with a blank name are dropped without being snoozed.
        out.add(StaleItem(isSeries, id, it, (ageMs / (24L * 60L * 60L * 1000L)).toInt()))
      }
    }
  }

  /**
   * If [MIN_STALE_FOR_TIDY] or more stale items exist AND we haven't shown the prompt in
   * the last [TIDY_COOLDOWN_MS], show it once. Silently no-ops otherwise.
   */
  fun maybeShowTidyUp(activity: Activity) {
    val ctx = activity.applicationContext
    val lastShownKey = "tidy_last_${profileKey(ctx)}"
    val lastShown = prefs(ctx).getLong(lastShownKey, 0L)
    // The cooldown stamp is written only when the dialog is actually shown. With fewer than three
    // stale items, every call repeats the scan.
    if (System.currentTimeMillis() - lastShown < TIDY_COOLDOWN_MS) return
    val stale = listStale(ctx)
    if (stale.size < MIN_STALE_FOR_TIDY) return
    // Stamp before showing, so a dialog dismissed in any way still counts toward the weekly
    // cooldown.
    prefs(ctx).edit().putLong(lastShownKey, System.currentTimeMillis()).apply()
    showTidyUpDialog(activity, stale)
  }

  fun showTidyUpDialog(activity: Activity, items: List<StaleItem>) {
    if (activity.isFinishing || items.isEmpty()) return
    val labels = items.map { item ->
      val icon = if (item.isSeries) "📺" else "🎬"
      "$icon  ${item.title}  ·  waiting ${item.ageDays}d"
    }.toTypedArray()
    val builder = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
      .setTitle("🧹  Tidy up Watch Later")
      .setItems(labels) { _, which ->
        val item = items[which]
        // Per-item sub-dialog: keep or remove.
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
          .setTitle(item.title)
          .setItems(arrayOf("↩  Keep — remind me again in 60 days", "✕  Remove from Watch Later")) { _, choice ->
            when (choice) {
              0 -> { snooze(activity, item.isSeries, item.id)
                     HudsonBrand.toast(activity, "Kept — we'll check back later") }
              else -> { removeFromWatchLater(activity, item.isSeries, item.id)
                        HudsonBrand.toast(activity, "Removed from Watch Later") }
            }
            // Re-show remaining stale items if there are any left.
            val remaining = items.filterIndexed { idx, _ -> idx != which }
            if (remaining.isNotEmpty()) showTidyUpDialog(activity, remaining)
          }
          .show()
      }
      .setPositiveButton("Done", null)
      .setNeutralButton("Keep all for now") { _, _ ->
        items.forEach { snooze(activity, it.isSeries, it.id) }
        HudsonBrand.toast(activity, "All kept — we'll check back in 60 days")
      }
    builder.show()
  }

  data class StaleItem(
    val isSeries: Boolean,
    val id: String,
    val title: String,
    val ageDays: Int,
  )
}
