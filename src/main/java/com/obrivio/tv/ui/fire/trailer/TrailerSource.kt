/*
 * Closed set of trailer inputs: either a direct URL or a YouTube key.
 */
package com.obrivio.tv.ui.fire.trailer

sealed class TrailerSource {
    data class DirectUrl(val url: String) : TrailerSource()
    data class YouTubeKey(val key: String) : TrailerSource()
}
