/*
 * Kinds of content row; a value's name joined with the row title forms the key used to match, diff
 * and remember rows.
 */
package com.obrivio.tv.ui.fire

enum class FireRowType {
    NEW_EPISODES,
    FREQUENTLY_WATCHED_SERIES,
    TRACKED_SERIES,
    RECOMMENDED,
    TRENDING_MOVIES,
    POPULAR_MOVIES,
    TOP_RATED_MOVIES,
    TRENDING_TV,
    POPULAR_TV,
    TOP_RATED_TV,
    MOVIE_GENRES,
    TV_GENRES,
    CONTINUE_WATCHING,
    WATCH_LATER,
    FAVORITES,
    CLASSICS,
    NETWORK_SPOTLIGHT
}
