/*
 * Builds an explicit Intent for each app screen and hands it to one launcher that logs the target
 * and catches launch failures. Several routes pick their destination class from the home-theme
 * checks in AppPreferences, and openHome also asks EntitlementManager whether a pack is active, so
 * the screen reached depends on the settings at the moment of the call. routeByName maps loose
 * menu strings onto the same openers. Every route takes the caller's Activity, which serves both
 * as the Intent context and as the object that starts the screen. The object holds no state
 * besides its log tag.
 */
package com.obrivio.tv.ui

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.EntitlementManager
import com.obrivio.tv.ui.DVR.DvrRecordingsActivity
import com.obrivio.tv.ui.premium.HudsonPremiumActivity
import com.obrivio.tv.ui.premium.PremiumMovieDetailsActivity
import com.obrivio.tv.ui.premium.PremiumSeriesDetailsActivity
import com.obrivio.tv.ui.tvbox.AccountInfoActivity
import com.obrivio.tv.ui.tvbox.SparkMenuActivity
import com.obrivio.tv.ui.tvbox.TvBoxHomeActivity

/**
 * Centralized navigation entry points.
 */
object NavigationRouter {

    /**
     * Both log calls in safeLaunch use this tag, so all navigation lines share one logcat filter.
     */
    private const val TAG = "NavigationRouter"

    // ──────────────────────────────────────────────────────────────────────────
    // Core destinations
    // ──────────────────────────────────────────────────────────────────────────

    fun openLiveTv(activity: Activity) {
        // Spark is checked before Fire, so if both checks return true the Spark screen wins.
        // Unlike openHome, no entitlement is checked here, so the theme alone decides the class.
        val cls = when {
            com.obrivio.tv.data.AppPreferences.get(activity).isSparkHome() -> SparkHomeActivity::class.java
            com.obrivio.tv.data.AppPreferences.get(activity).isFireHome()  -> FireHomeActivity::class.java
            else -> LiveTvActivity::class.java
        }
        // Every live route in this object sets this flag to true. openLiveTv sends no channel
        // extras, so the receiving screen opens without a preselected channel.
        val intent = Intent(activity, cls).apply { putExtra("extra_return_to_live_guide", true) }
        safeLaunch(activity, intent)
    }

    /**
     * Opens the live TV screen of the current home theme with the given channel preselected.
     */
    fun openLiveChannel(
        activity: Activity,
        channelId: String,
        categoryId: String = "",
        guidePosition: Int = 0
    ) {
        // This is the same theme selection as in openLiveTv. Both must stay in step, or the guide
        // and a channel jump would open different screens.
        val cls = when {
            com.obrivio.tv.data.AppPreferences.get(activity).isSparkHome() -> SparkHomeActivity::class.java
            com.obrivio.tv.data.AppPreferences.get(activity).isFireHome()  -> FireHomeActivity::class.java
            else -> LiveTvActivity::class.java
        }
        val intent = Intent(activity, cls).apply {
            putExtra("extra_return_to_live_guide", true)
            putExtra("extra_channel_id", channelId)
            // categoryId is always sent, even when it is the empty default, unlike the optional
            // extras that are skipped when blank in the detail routes.
            putExtra("extra_category_id", categoryId)
            putExtra("extra_channel_index", guidePosition)

            // The same three values are written again under guide-specific keys, so a screen
            // reading either key set sees the channel. For example, channelId "42" with
            // guidePosition 3 puts "42" under extra_channel_id and extra_guide_channel_id, and 3
            // under both index keys.
            putExtra("extra_guide_channel_id", channelId)
            putExtra("extra_guide_category_id", categoryId)
            putExtra("extra_guide_channel_position", guidePosition)
        }
        safeLaunch(activity, intent)
    }

    fun openMovies(activity: Activity) {
        openVodLibrary(activity, mode = "movies")
    }

    fun openShows(activity: Activity) {
        openVodLibrary(activity, mode = "series")
    }

    /**
     * mode is passed through without checks; within this object only "movies" and "series" are
     * ever supplied.
     */
    fun openVodLibrary(activity: Activity, mode: String) {
        val intent = Intent(activity, VodLibraryActivity::class.java).apply {
            putExtra("vod_mode", mode)
        }
        safeLaunch(activity, intent)
    }

    fun openMovieDetails(
        activity: Activity,
        id: String,
        title: String = "",
        coverUrl: String = "",
        categoryId: String = "",
        containerExt: String = "mp4",
        sourceProviderId: String = "",
        overview: String = "",
        tmdbId: String = ""
    ) {
        val intent = Intent(activity, VodDetailsActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, if a VodDetailsActivity already sits in the task, the
            // screens above it are closed and that instance gets the new intent instead of a
            // second copy being stacked.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("vod_mode", "movies")
            putExtra("vod_id", id)
            putExtra("vod_name", title)
            putExtra("vod_cover", coverUrl)
            putExtra("vod_category_id", categoryId)
            // containerExt is always sent and falls back to "mp4" when the caller gives none.
            putExtra("vod_container_ext", containerExt)
            // The optional values are only added when not blank, so the details screen finds them
            // absent rather than empty.
            if (sourceProviderId.isNotBlank()) putExtra("vod_source_provider", sourceProviderId)
            if (overview.isNotBlank()) putExtra("vod_overview", overview)
            if (tmdbId.isNotBlank()) putExtra("vod_tmdb_id", tmdbId)
        }
        safeLaunch(activity, intent)
    }

    fun openSeriesDetails(
        activity: Activity,
        seriesId: String,
        title: String = "",
        coverUrl: String = "",
        categoryId: String = "",
        sourceProviderId: String = ""
    ) {
        // These keys use the "extra_" prefix, not the "vod_" prefix of openMovieDetails, so each
        // details screen must read its own key set.
        val intent = Intent(activity, SeriesDetailsActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("extra_series_id", seriesId)
            putExtra("extra_series_name", title)
            putExtra("extra_series_cover", coverUrl)
            putExtra("extra_category_id", categoryId)
            if (sourceProviderId.isNotBlank()) putExtra("extra_source_provider", sourceProviderId)
        }
        safeLaunch(activity, intent)
    }

    /** Opens the Premium-styled series details. */
    fun openPremiumSeriesDetails(
        activity: Activity,
        seriesId: String,
        title: String = "",
        coverUrl: String = "",
        categoryId: String = "",
        sourceProviderId: String = ""
    ) {
        // No launch flags are added here, unlike the non-premium details routes. The keys carry a
        // "psd_" prefix.
        val intent = Intent(activity, PremiumSeriesDetailsActivity::class.java).apply {
            putExtra("psd_series_id", seriesId)
            putExtra("psd_series_name", title)
            putExtra("psd_series_cover", coverUrl)
            putExtra("psd_category_id", categoryId)
            if (sourceProviderId.isNotBlank()) putExtra("psd_source_provider", sourceProviderId)
        }
        safeLaunch(activity, intent)
    }

    /** Opens the Premium-styled movie details. */
    fun openPremiumMovieDetails(
        activity: Activity,
        id: String,
        title: String = "",
        coverUrl: String = "",
        categoryId: String = "",
        containerExt: String = "mp4",
        sourceProviderId: String = "",
        overview: String = "",
        tmdbId: String = ""
    ) {
        // This mirrors openMovieDetails with "pmd_" keys and the same rule that blank optional
        // values are not added, but it adds no launch flags.
        val intent = Intent(activity, PremiumMovieDetailsActivity::class.java).apply {
            putExtra("pmd_movie_id", id)
            putExtra("pmd_movie_name", title)
            putExtra("pmd_movie_cover", coverUrl)
            putExtra("pmd_category_id", categoryId)
            putExtra("pmd_container_ext", containerExt)
            if (sourceProviderId.isNotBlank()) putExtra("pmd_source_provider", sourceProviderId)
            if (overview.isNotBlank()) putExtra("pmd_overview", overview)
            if (tmdbId.isNotBlank()) putExtra("pmd_tmdb_id", tmdbId)
        }
        safeLaunch(activity, intent)
    }

    /**
     * Global search with an optional scope; blank scope values are not passed on.
     */
    fun openSearch(
        activity: Activity,
        scopeKind: String = "",
        scopeLabel: String = "",
        scopeCategoryId: String = ""
    ) {
        // When called with no arguments the intent has no extras at all. This is how routeByName
        // opens search.
        val intent = Intent(activity, SearchActivity::class.java).apply {
            if (scopeKind.isNotBlank()) putExtra("extra_scope_kind", scopeKind)
            if (scopeLabel.isNotBlank()) putExtra("extra_scope_label", scopeLabel)
            if (scopeCategoryId.isNotBlank()) putExtra("extra_scope_category_id", scopeCategoryId)
        }
        safeLaunch(activity, intent)
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Workflow screens
    // ──────────────────────────────────────────────────────────────────────────

    fun openSparkMenu(activity: Activity) {
        safeLaunch(activity, Intent(activity, SparkMenuActivity::class.java))
    }

    fun openDvr(activity: Activity) {
        safeLaunch(activity, Intent(activity, DvrRecordingsActivity::class.java))
    }

    /**
     * This overload trims both values and drops null or blank ones, so " News " is sent as "News",
     * and openDvr(activity, null, null) builds the same intent as the one-argument version.
     */
    fun openDvr(activity: Activity, streamUrl: String?, channelTitle: String?) {
        val intent = Intent(activity, DvrRecordingsActivity::class.java).apply {
            if (!streamUrl.isNullOrBlank()) {
                putExtra("dvr_stream_url", streamUrl.trim())
            }
            if (!channelTitle.isNullOrBlank()) {
                putExtra("dvr_channel_title", channelTitle.trim())
            }
        }
        safeLaunch(activity, intent)
    }

    fun openNextEpisodes(activity: Activity) {
        safeLaunch(activity, Intent(activity, NextEpisodesActivity::class.java))
    }

    fun openPseudoTv(activity: Activity) {
        safeLaunch(activity, Intent(activity, PseudoTvActivity::class.java))
    }

    fun openSettings(activity: Activity) {
        // TvBox and Premium homes send settings to AccountInfoActivity. Every other theme uses
        // SettingsActivity.
        val cls = if (com.obrivio.tv.data.AppPreferences.get(activity).isTvBoxHome() || com.obrivio.tv.data.AppPreferences.get(activity).isPremiumHome())
            AccountInfoActivity::class.java
        else
            SettingsActivity::class.java
        safeLaunch(activity, Intent(activity, cls))
    }

    fun openProfilePicker(activity: Activity) {
        safeLaunch(activity, Intent(activity, ProfilePickerActivity::class.java))
    }

    /** Who's Watching with FLAG_ACTIVITY_SINGLE_TOP. */
    fun openWhoWatching(activity: Activity) {
        val intent = Intent(activity, WhoWatchingActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        safeLaunch(activity, intent)
    }

    /**
     * flags is OR-ed into the intent unchanged, so the default 0 adds nothing and a caller may
     * pass task flags for a fresh start.
     */
    fun openHome(activity: Activity, skipWhoWatching: Boolean = false, flags: Int = 0) {
        val prefs = com.obrivio.tv.data.AppPreferences.get(activity)
        val em    = com.obrivio.tv.data.EntitlementManager

        // The order decides ties. TvBox beats Premium, and both are chosen without any entitlement
        // check, while Spark and Fire also need an active pack.
        val cls = when {
            prefs.isTvBoxHome() -> TvBoxHomeActivity::class.java
            prefs.isPremiumHome() -> HudsonPremiumActivity::class.java
            // Spark/Fire homes only when their pack is active; otherwise fall back to HomeActivity.
            prefs.isSparkHome() && em.isActive(activity, "home_spark")
                -> SparkHomeActivity::class.java
            // The Fire home is gated on the pack id "home_classic", not on an id named after Fire.
            // Without that pack a Fire theme lands on HomeActivity.
            prefs.isFireHome() && em.isActive(activity, "home_classic")
                -> FireHomeActivity::class.java
            else -> HomeActivity::class.java
        }
        val intent = Intent(activity, cls).apply {
            // The extra is only put when true, so a home screen that reads it with a false default
            // sees the same result either way.
            if (skipWhoWatching) putExtra("hudson.extra.SKIP_WHO_WATCHING", true)
            addFlags(flags)
        }
        safeLaunch(activity, intent)
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Runtime menu routing (TV app menu)
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Central, tolerant menu router: supports key aliases and normalized labels.
     *
     * @param target Menu target string (e.g., "livetv", "movies", "settings", "search").
     * @return true if handled/launched; false if target was unknown.
     */
    fun routeByName(activity: Activity, target: String): Boolean {
        // Kotlin's lowercase() ignores the device locale, so " LiveTV " becomes "livetv" and
        // matches. Hyphens are not normalized, so "live-tv" falls through to false.
        val t = target.trim().lowercase()
        // Each known branch returns true once safeLaunch returns, whether or not the activity
        // actually started, because safeLaunch catches the failure. Note that "account" opens
        // Who's Watching, not account settings.
        return when (t) {
            "guide", "livetv", "live_tv", "live" -> { openLiveTv(activity); true }
            "movies" -> { openMovies(activity); true }
            "shows", "series", "tv_shows", "tv" -> { openShows(activity); true }
            "search" -> { openSearch(activity); true }
            "recordings", "dvr" -> { openDvr(activity); true }
            "upcoming", "next_episodes", "nextepisodes", "up_next" -> { openNextEpisodes(activity); true }
            "channels", "pseudo", "pseudotv" -> { openPseudoTv(activity); true }
            "account", "profile", "user" -> { openWhoWatching(activity); true }
            "settings" -> { openSettings(activity); true }
            else -> false
        }
    }

    /** Launches [intent], logging the target and any exception rather than swallowing silently. */
    private fun safeLaunch(activity: Activity, intent: Intent) {
        // The log shows the simple class name, e.g. "com.obrivio.tv.ui.VodLibraryActivity" becomes
        // "VodLibraryActivity". Every intent here is built with an explicit class, so "unknown"
        // only appears if the component is null.
        val target = intent.component?.className?.substringAfterLast('.') ?: "unknown"
        // The log line is written before the launch attempt, so it appears even when the launch
        // fails.
        Log.i(TAG, "navigate -> $target")
        try {
            // startActivity is called on the passed Activity, so the new screen joins that
            // activity's task unless the intent's flags say otherwise.
            activity.startActivity(intent)
        } catch (t: Throwable) {
            // Catching Throwable also covers ActivityNotFoundException. The caller is never told
            // about the failure, and only this log records it.
            Log.e(TAG, "Failed to launch $target", t)
        }
    }
}
