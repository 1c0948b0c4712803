/*
 * Assembles the home screen's main menu as a fixed-order list of entries, each with text, a
 * platform icon and a lambda that opens its screen through NavigationRouter on the given activity.
 */
package com.obrivio.tv.ui

import android.app.Activity
import com.obrivio.tv.data.AppPreferences

object HomeMenuBuilder {
    /**
     * Builds a new list on each call, so a changed pseudoTvEnabled preference shows on the next
     * build; the result holds seven entries, or eight with PseudoTV.
     */
    fun build(activity: Activity, prefs: AppPreferences): List<MainMenuItem> {
        val items = mutableListOf<MainMenuItem>()
        // Every lambda keeps a reference to activity for as long as the list is held.
        items += MainMenuItem("search", "Search", "Find movies, shows & channels", android.R.drawable.ic_menu_search) { NavigationRouter.openSearch(activity) }
        items += MainMenuItem("live_tv", "Live TV", "Guide + live playback", android.R.drawable.ic_menu_slideshow) { NavigationRouter.openLiveTv(activity) }
        items += MainMenuItem("dvr", "DVR", "Scheduled & recorded", android.R.drawable.ic_menu_recent_history) { NavigationRouter.openDvr(activity) }
        items += MainMenuItem("movies", "Movies", "Browse movie library", android.R.drawable.ic_menu_gallery) { NavigationRouter.openMovies(activity) }
        items += MainMenuItem("tv_shows", "TV Shows", "Series & episodes", android.R.drawable.ic_menu_my_calendar) { NavigationRouter.openShows(activity) }
        items += MainMenuItem("next_episodes", "Up Next", "Continue watching series", android.R.drawable.ic_menu_agenda) { NavigationRouter.openNextEpisodes(activity) }
        // Inserted after Up Next so Settings stays last either way.
        if (prefs.pseudoTvEnabled) items += MainMenuItem("pseudo_tv", "PseudoTV", "Auto-playing channels", android.R.drawable.ic_menu_sort_by_size) { NavigationRouter.openPseudoTv(activity) }
        items += MainMenuItem("settings", "Settings", "Account, display & app", android.R.drawable.ic_menu_preferences) { NavigationRouter.openSettings(activity) }
        return items
    }
}
