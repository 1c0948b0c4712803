/*
 * Defines a fixed set of actions, each pairing a display label with a short symbol or emoji icon
 * string.
 */
package com.obrivio.tv.ui.premium

enum class LiveAction(val label: String, val icon: String) {
    RECORD("Record", "⏺"),
    FAVORITE("Favorite", "★"),
    GUIDE("Guide", "☰"),
    WEATHER("Weather", "⛅"),
    ON_DEMAND("On Demand", "🎬"),
    DVR("DVR", "⧉"),
    MULTIVIEW("Multiview", "▦"),
    SETTINGS("Settings", "⚙"),
    STALLS("Recent Stalls", "📊"),
}
