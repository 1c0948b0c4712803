/*
 * Routes a content item to the screen that handles it by building an explicit Intent and starting
 * it from the given activity. play chooses the player or a details screen from the item's type and
 * whether it has a playable URL. openDetails opens a details screen for every type, and resume
 * sends series to their details screen with auto-resume on and hands every other type to play. The
 * class holds no state, so its methods can be called in any order.
 */
package com.obrivio.tv.ui.fire

import android.app.Activity
import android.content.Intent
import com.obrivio.tv.ui.PlayerActivity
import com.obrivio.tv.ui.SeriesDetailsActivity
import com.obrivio.tv.ui.VodDetailsActivity

class FirePlaybackController {
    /**
     * The checks run top to bottom, and each branch returns right after starting its activity, so
     * the first branch that matches decides the screen.
     */
    fun play(activity: Activity, item: FireContentItem) {
        // A live item with a blank URL skips this branch and also the series branch, so it reaches
        // the blank-URL branch below and opens VodDetailsActivity with vod_mode "movies".
        if (item.type == FireContentType.LIVE && item.playableUrl.isNotBlank()) {
            activity.startActivity(
                Intent(activity, PlayerActivity::class.java).apply {
                    putExtra("extra_stream_url", item.playableUrl)
                    putExtra("extra_playback_mode", "live")
                    putExtra("extra_channel_id", item.id)
                    putExtra("extra_title", item.title)
                },
            )
            return
        }

        // A series never goes straight to the player, even when it has a playable URL, and
        // auto-resume stays off here.
        if (item.type == FireContentType.SERIES) {
            activity.startActivity(
                Intent(activity, SeriesDetailsActivity::class.java).apply {
                    putExtra("extra_series_id", item.id)
                    putExtra("extra_series_name", item.title)
                    putExtra("extra_series_cover", item.imageUrl)
                    putExtra("extra_category_id", item.categoryId)
                    putExtra("extra_auto_resume", false)
                },
            )
            return
        }

        // Without a playable URL the movie's details screen is opened instead of the player
        if (item.playableUrl.isBlank()) {
            activity.startActivity(
                Intent(activity, VodDetailsActivity::class.java).apply {
                    putExtra("vod_mode", "movies")
                    putExtra("vod_id", item.id)
                    putExtra("vod_name", item.title)
                    putExtra("vod_cover", item.imageUrl)
                    putExtra("vod_category_id", item.categoryId)
                },
            )
            return
        }

        // Only items that are neither live nor series and have a non-blank URL get here. The movie
        // extras go along with the stream URL, and the backdrop is sent here but not to
        // VodDetailsActivity.
        activity.startActivity(
            Intent(activity, PlayerActivity::class.java).apply {
                putExtra("extra_stream_url", item.playableUrl)
                putExtra("extra_playback_mode", "vod")
                putExtra("vod_mode", "movies")
                putExtra("vod_id", item.id)
                putExtra("vod_name", item.title)
                putExtra("vod_cover", item.imageUrl)
                putExtra("vod_backdrop", item.backdropUrl)
            },
        )
    }

    /**
     * Series get the same SeriesDetailsActivity extras as in play, and every other type opens
     * FireDetailsActivity.
     */
    fun openDetails(activity: Activity, item: FireContentItem) {
        if (item.type == FireContentType.SERIES) {
            activity.startActivity(
                Intent(activity, SeriesDetailsActivity::class.java).apply {
                    putExtra("extra_series_id", item.id)
                    putExtra("extra_series_name", item.title)
                    putExtra("extra_series_cover", item.imageUrl)
                    putExtra("extra_category_id", item.categoryId)
                    putExtra("extra_auto_resume", false)
                },
            )
            return
        }

        activity.startActivity(
            Intent(activity, FireDetailsActivity::class.java).apply {
                putExtra("fire_extra_id", item.id)
                putExtra("fire_extra_title", item.title)
                // The enum constant's name is sent as a string, so the receiving screen has to map
                // it back by name, and renaming a constant changes the value it receives.
                putExtra("fire_extra_type", item.type.name)
                putExtra("fire_extra_category_id", item.categoryId)
                putExtra("fire_extra_image_url", item.imageUrl)
                putExtra("fire_extra_backdrop_url", item.backdropUrl)
                putExtra("fire_extra_overview", item.overview)
                putExtra("fire_extra_year", item.year)
                putExtra("fire_extra_rating", item.rating)
                putExtra("fire_extra_runtime_or_seasons", item.runtimeOrSeasons)
                putExtra("fire_extra_playable_url", item.playableUrl)
                putExtra("fire_extra_tmdb_id", item.tmdbId)
            },
        )
    }

    /**
     * For a series, extra_auto_resume set to true is the only difference from what play sends.
     */
    fun resume(activity: Activity, item: FireContentItem) {
        if (item.type == FireContentType.SERIES) {
            activity.startActivity(
                Intent(activity, SeriesDetailsActivity::class.java).apply {
                    putExtra("extra_series_id", item.id)
                    putExtra("extra_series_name", item.title)
                    putExtra("extra_series_cover", item.imageUrl)
                    putExtra("extra_category_id", item.categoryId)
                    putExtra("extra_auto_resume", true)
                },
            )
            return
        }

        play(activity, item)
    }
}
