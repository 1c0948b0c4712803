/*
 * The content types for playback: live, movie and show.
 */
package com.obrivio.tv.ui

enum class PlaybackMode {
    LIVE,
    MOVIE,
    SHOW
}
