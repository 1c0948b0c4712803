/*
 * Holds a fixed set of two categories and two channels. Both channels play the same stream, and
 * each one names its category by an id string taken from categories.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel

object FallbackGuideData {
    private const val DEMO_STREAM_URL = "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8"

    val categories = listOf(
        XtreamCategory("demo-news", "Demo News"),
        XtreamCategory("demo-movies", "Demo Movies"),
    )

    /**
     * The last argument of each channel must match a category id, here demo-news or demo-movies.
     */
    val channels = listOf(
        XtreamChannel(
            "0",
            "Hudson Demo 1",
            DEMO_STREAM_URL,
            "",
            "demo-news",
        ),
        XtreamChannel(
            "2",
            "Hudson Demo 3",
            DEMO_STREAM_URL,
            "",
            "demo-movies",
        ),
    )
}
