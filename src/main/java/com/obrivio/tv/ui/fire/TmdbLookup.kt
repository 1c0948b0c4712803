package com.obrivio.tv.ui.fire

import android.content.Context
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Season airing state of a followed series, read from the airing cache that
 * FireProviderRepository.resolveTrackedInfo keeps ("fire_track_status_cache": the TMDB status under
 * the TMDB id, the next air date under "<id>_next_air"). It makes no network call.
 */
object TmdbLookup {
    data class SeasonAirState(
        val isCompleteSeason: Boolean,
        val isComingSoon: Boolean,
        val comingSoonLabel: String,
    )

    private val NONE = SeasonAirState(isCompleteSeason = false, isComingSoon = false, comingSoonLabel = "")

    fun cachedSeasonAirDate(context: Context, bearer: String, item: FireContentItem): SeasonAirState {
        val key = item.tmdbId.trim()
        // Without a TMDB token nothing was ever cached for this series.
        if (bearer.isBlank() || key.isBlank()) return NONE
        val prefs = context.getSharedPreferences("fire_track_status_cache", Context.MODE_PRIVATE)
        val status = prefs.getString(key, null)?.trim().orEmpty()
        val nextAir = prefs.getString("${key}_next_air", null)?.trim().orEmpty()
        val nextDate = runCatching { LocalDate.parse(nextAir.take(10)) }.getOrNull()
        if (nextDate != null && nextDate.isAfter(LocalDate.now())) {
            val label = nextDate.format(DateTimeFormatter.ofPattern("MMM d", Locale.US))
            return SeasonAirState(isCompleteSeason = false, isComingSoon = true, comingSoonLabel = label)
        }
        // A show with a known status and no upcoming episode has its latest season complete.
        val complete = status.isNotBlank() && nextDate == null
        return SeasonAirState(isCompleteSeason = complete, isComingSoon = false, comingSoonLabel = "")
    }
}
