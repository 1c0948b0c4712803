/*
 * Fetches cast names for a hero item, then either shows them in the starring line or hides it, and
 * records how long that view update took.
 */
package com.obrivio.tv.ui.fire

import android.os.SystemClock
import android.view.View

internal suspend fun FireHomeFragment.loadHeroCastNames(target: FireContentItem) {
    // A failed lookup counts as no names, which hides the starring line.
    val starringNames = runCatching {
        tmdbService.getCastNames(target, 4)
    }.getOrDefault(emptyList())
    // The selection may have moved on while the cast names were loading.
    if (selectedItem?.id != target.id) return
    val perfStartNs = SystemClock.elapsedRealtimeNanos()
    if (starringNames.isNotEmpty()) {
        heroStarring.text = "Starring: ${starringNames.joinToString(", ")}"
        heroStarring.visibility = View.VISIBLE
    } else {
        heroStarring.text = ""
        heroStarring.visibility = View.GONE
    }
    // Timing covers only the view update, not the fetch; 2,500,000 ns becomes 2 ms.
    val perfMs = (SystemClock.elapsedRealtimeNanos() - perfStartNs) / 1_000_000L
    perfSamples["home.hero_update_cast_names"] = perfMs
}
