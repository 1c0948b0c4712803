/*
 * Fills the spectator overlay with the logo or title, overview, meta line and artwork, and leaves
 * the episode view alone. It returns early when wpSpectatorOverlay is null.
 */
package com.obrivio.tv.ui

import android.widget.TextView
import com.obrivio.tv.R

/**
 * Show spectator overlay with overview.
 */
internal fun PlayerActivity.showSpectatorWithOverview(logoUrl: String, resolvedTitle: String, overviewStr: String, metaStr: String, posterUrl: String, backdropUrl: String) {
    val ov = wpSpectatorOverlay ?: return
    ov.applySpectatorLogoOrTitle(logoUrl, resolvedTitle)
    ov.findViewById<TextView>(R.id.wpSpectatorOverview).text = overviewStr
    ov.findViewById<TextView>(R.id.wpSpectatorMeta).text     = metaStr
    ov.loadIntoSpectator( posterUrl, backdropUrl)
}
