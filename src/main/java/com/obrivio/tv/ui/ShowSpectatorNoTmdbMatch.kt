package com.obrivio.tv.ui

import android.widget.TextView
import com.obrivio.tv.R

/**
 * Shows a fallback spectator message when there is no TMDb match.
 */
internal fun PlayerActivity.showSpectatorNoTmdbMatch(title: String) {
    val ov = wpSpectatorOverlay ?: return
    // Only the two text views change; poster and backdrop images are left as they are.
    ov.findViewById<TextView>(R.id.wpSpectatorOverview).text =
        "No TMDb match for \"$title\" — showing the host's poster."
    ov.findViewById<TextView>(R.id.wpSpectatorMeta).text = "—"
}
