/*
 * Four trailer playback states: idle, loading, playing, or error.
 */
package com.obrivio.tv.domain.media

enum class TrailerState {
    IDLE,
    LOADING,
    PLAYING,
    ERROR
}
