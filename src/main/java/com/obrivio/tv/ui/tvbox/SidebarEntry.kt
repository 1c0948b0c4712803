package com.obrivio.tv.ui.tvbox

import android.widget.TextView

// Mode switcher button with its guide mode and default text color.
data class SidebarEntry(
    val btn: android.widget.TextView,
    val mode: TvBoxGuideFragment.GuideMode?,
    val defaultColor: Int,
    val isSports: Boolean = false,
    val isLocal: Boolean = false,
    // Marks the trailer-mode entry.
    val isTrailerMode: Boolean = false
)
