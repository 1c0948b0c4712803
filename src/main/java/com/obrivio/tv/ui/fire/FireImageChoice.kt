/*
 * Result of image selection: the URL, its origin, scale mode and cache key.
 */
package com.obrivio.tv.ui.fire

data class FireImageChoice(
    val url: String,
    val source: FireImageSource,
    val scale: String,
    val cacheKey: String
)
