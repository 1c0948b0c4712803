/*
 * Maps navigation routes and live-screen actions to drawable resource IDs; the continue screen's
 * rail takes its icons from route(). Neither when expression has an else branch, so each must
 * cover every value of its type, and a newly added route or action fails to compile until it gets
 * an icon.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.R

/** Vector icon map for the icon-only nav rail + the Live action rail. */
object PremiumIcons {

    /**
     * Each route has its own icon except ASIAN, which uses a language icon from a differently
     * named drawable set.
     */
    fun route(route: PremiumRoute): Int = when (route) {
        PremiumRoute.ON_DEMAND -> R.drawable.ic_b11_ondemand
        PremiumRoute.TV_SHOWS -> R.drawable.ic_b11_tvshows
        PremiumRoute.ASIAN -> R.drawable.ic_pd_language
        PremiumRoute.PODCAST -> R.drawable.ic_b11_podcast
        PremiumRoute.ADULT -> R.drawable.ic_b11_adult
        PremiumRoute.SEARCH -> R.drawable.ic_b11_search
        PremiumRoute.MY_STUFF -> R.drawable.ic_b11_mylists
        PremiumRoute.SPORTS -> R.drawable.ic_b11_sports
        PremiumRoute.MULTIVIEW -> R.drawable.ic_b11_multiview
        PremiumRoute.DVR -> R.drawable.ic_b11_dvr
        PremiumRoute.SETTINGS -> R.drawable.ic_b11_settings
        PremiumRoute.CONTINUE -> R.drawable.ic_b11_continue
        PremiumRoute.SWITCH_MENU -> R.drawable.ic_b11_swap
        PremiumRoute.PROFILE -> R.drawable.ic_b11_profile
        PremiumRoute.LIVE -> R.drawable.ic_b11_live
        PremiumRoute.WEATHER -> R.drawable.ic_b11_weather
    }

    fun live(action: LiveAction): Int = when (action) {
        // RECORD and DVR share the same icon, and FAVORITE reuses the my-lists icon.
        LiveAction.RECORD -> R.drawable.ic_b11_dvr
        LiveAction.FAVORITE -> R.drawable.ic_b11_mylists
        LiveAction.GUIDE -> R.drawable.ic_b11_guide
        LiveAction.WEATHER -> R.drawable.ic_b11_weather
        LiveAction.ON_DEMAND -> R.drawable.ic_b11_ondemand
        LiveAction.DVR -> R.drawable.ic_b11_dvr
        LiveAction.MULTIVIEW -> R.drawable.ic_b11_multiview
        LiveAction.SETTINGS -> R.drawable.ic_b11_settings
        LiveAction.STALLS -> R.drawable.ic_b11_stalls
    }
}
