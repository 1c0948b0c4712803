package com.obrivio.tv.ui

import android.widget.TextView
import com.obrivio.tv.R

/**
 * Show spectator fallback when title sharing is off.
 */
internal fun PlayerActivity.showSpectatorNoTitleShared() {
    // No-op without an overlay; logo, episode and images are left unchanged.
    val ov = wpSpectatorOverlay ?: return
    ov.findViewById<TextView>(R.id.wpSpectatorOverview).text = "Watching with the host — title not shared."
    ov.findViewById<TextView>(R.id.wpSpectatorMeta).text     = "—"
}
