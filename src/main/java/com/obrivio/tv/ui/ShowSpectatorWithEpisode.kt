/*
 * Fills the spectator overlay with the logo or title, an optional episode label, overview text, a
 * meta line, and poster and backdrop images. It does nothing when the overlay is absent.
 */
package com.obrivio.tv.ui

import android.view.View
import android.widget.TextView
import com.obrivio.tv.R

/**
 * Show spectator overlay with episode info.
 */
internal fun PlayerActivity.showSpectatorWithEpisode(logoUrl: String, resolvedTitle: String, epLabel: String?, epOverview: String, metaStr: String, posterUrl: String, backdropUrl: String) {
    val ov = wpSpectatorOverlay ?: return
    ov.applySpectatorLogoOrTitle(logoUrl, resolvedTitle)
    // A null epLabel leaves the episode view's text and visibility as they were.
    if (epLabel != null) {
        ov.findViewById<TextView>(R.id.wpSpectatorEpisode).text       = epLabel
        ov.findViewById<TextView>(R.id.wpSpectatorEpisode).visibility = View.VISIBLE
    }
    ov.findViewById<TextView>(R.id.wpSpectatorOverview).text = epOverview
    ov.findViewById<TextView>(R.id.wpSpectatorMeta).text     = metaStr
    ov.loadIntoSpectator( posterUrl, backdropUrl)
}
