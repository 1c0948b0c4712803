/*
 * Carries a series id, title and season and episode pair as one value.
 */
package com.obrivio.tv.ui

data class HostBackfillHit(
    val seriesId: String,
    val seriesTitle: String,
    val season: Int,
    val episode: Int,
)
