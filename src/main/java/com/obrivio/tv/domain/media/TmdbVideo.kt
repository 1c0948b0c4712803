/*
 * One video described by key, type and an official flag, with the site defaulting to YouTube.
 */
package com.obrivio.tv.domain.media

data class TmdbVideo(
    val key: String,
    val type: String,
    val official: Boolean,
    val site: String = "YouTube"
)
