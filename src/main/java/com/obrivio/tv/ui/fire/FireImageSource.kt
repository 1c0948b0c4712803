/*
 * Tags where a chosen image came from, with NONE for no image.
 */
package com.obrivio.tv.ui.fire

enum class FireImageSource {
    TMDB_BACKDROP,
    TMDB_POSTER_FIT,
    PROVIDER,
    NONE
}
