package com.obrivio.tv.data

/** What just changed, as reported by a [PrefMutationEvent]. */
enum class PrefMutationKind {
    /**
     * Movie and series lists are separate kinds; read an event's bare id together with its kind.
     */
    MOVIE_FAVORITE,
    SERIES_FAVORITE,
    MOVIE_CLASSIC,
    SERIES_CLASSIC,
    MOVIE_WATCH_LATER,
    SERIES_WATCH_LATER,
    CHANNEL_FAVORITE,
    SERIES_SUBSCRIBED,
}
