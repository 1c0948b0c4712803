/*
 * Shows a loading animation in the hero area until the calling coroutine is cancelled. Every half
 * second it recomputes the seconds since start and maps them to a capped percentage and a stage
 * message. It then writes a title with cycling dots, a 20-cell text bar and the message into the
 * hero views.
 */
package com.obrivio.tv.ui.fire

import android.view.View
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Animated loading text and progress bar for the hero area. */
suspend fun FireHomeFragment.runHeroLoadingAnimation(mode: FireBrowseMode) {
    val modeLabel = if (mode == FireBrowseMode.MOVIES) "movies" else "TV shows"
    val stages = listOf(
        0  to "Connecting to your provider...",
        8  to "Downloading $modeLabel catalog...",
        20 to "Organizing categories...",
        40 to "Building your personalized rows...",
        65 to "Almost ready — finalizing..."
    )
    var tick = 0
    var stageStartMs = System.currentTimeMillis()

    heroTitle.visibility    = View.VISIBLE
    heroLogo.visibility     = View.GONE
    heroOverview.visibility = View.VISIBLE
    heroMeta.visibility     = View.VISIBLE

    while (currentCoroutineContext().isActive) {
        val elapsedSecs = ((System.currentTimeMillis() - stageStartMs) / 1000).toInt()

        val progressPct = when {
            // The ramp slows over time and never reaches 100: 5s gives 20%, 15s gives 48%, 40s
            // gives 88%, and from 60s on it holds at 95%.
            elapsedSecs < 10  -> minOf(elapsedSecs * 4, 38)
            elapsedSecs < 30  -> minOf(38 + (elapsedSecs - 10) * 2, 78)
            elapsedSecs < 60  -> minOf(48 + elapsedSecs, 92)
            else              -> 95
        }

        val message = stages.lastOrNull { elapsedSecs >= it.first }?.second
            ?: stages[0].second

        tick = (tick + 1) % 4
        val dots = ".".repeat(tick)
        heroTitle.text = "Setting up your library$dots"
        // Each cell is 5%, so 48% fills 9 of 20 cells, and the 95% cap keeps this at most 19.
        val filled = (progressPct / 5)
        heroMeta.text = "▓".repeat(filled) + "░".repeat(20 - filled) + "  $progressPct%"
        heroOverview.text = message
        heroOverview.alpha = 1f

        delay(500)
    }
}
