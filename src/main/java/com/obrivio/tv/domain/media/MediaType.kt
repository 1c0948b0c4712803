/*
 * Separates movies from TV, the two media kinds these models use.
 */
package com.obrivio.tv.domain.media

enum class MediaType { MOVIE, TV }
