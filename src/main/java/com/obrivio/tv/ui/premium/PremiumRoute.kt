package com.obrivio.tv.ui.premium

/**
 * The Premium destinations, each with its label, icon, and panel flag.
 * [rail] is the navigation column's list of destinations.
 */
enum class PremiumRoute(val label: String, val icon: String, val panel: Boolean) {
    /**
     * Icons are not unique (LIVE and TV_SHOWS share one), so never look a route up by icon.
     */
    LIVE("Live TV", "📺", true),
    ON_DEMAND("On Demand", "🎬", true),
    TV_SHOWS("TV Shows", "📺", true),
    ASIAN("Asian Drama & Anime", "🎭", true),
    PODCAST("Podcasts", "🎙", true),
    ADULT("Adult", "🔞", true),
    CONTINUE("Continue Watching", "⏵", true),
    SEARCH("Search", "🔍", true),
    DVR("DVR", "⏺", false),
    SPORTS("Sports", "🏈", true),
    MULTIVIEW("Multiview", "◨", true),
    MY_STUFF("My Lists", "⭐", true),
    SWITCH_MENU("Switch Menu", "⇄", true),
    WEATHER("Weather", "⛅", false),
    SETTINGS("Settings", "⚙", false),
    PROFILE("Switch Profile", "👤", false);

    companion object {
        /** The navigation rail: nine destinations. One rail everywhere instead of per-screen copies. */
        val rail: List<PremiumRoute> = listOf(ON_DEMAND, TV_SHOWS, SEARCH, MY_STUFF, SPORTS, DVR, WEATHER, MULTIVIEW, SETTINGS)

        /** Multiview is always offered. */
        fun multiviewSupported(): Boolean = true
    }
}
