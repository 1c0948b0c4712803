package com.obrivio.tv.ui.widget

import com.obrivio.tv.data.XtreamChannel
import java.util.concurrent.ConcurrentHashMap

/**
 * Logo URLs by channel name, for a channel whose own logo is missing or fails to load: the logo
 * that another channel of the same name (another provider's or quality's copy) carries. Names are
 * compared without a leading region tag ("US| ", "UK: ") and without quality tags (HD, FHD, 4K...).
 */
object ChannelLogoFallback {
    private val byName = ConcurrentHashMap<String, String>()
    private val REGION = Regex("^[A-Za-z]{2,3}\\s*[|:]\\s*")
    private val QUALITY = Regex("\\b(UHD|FHD|HD|SD|4K|HEVC|H265|1080P?|720P?)\\b", RegexOption.IGNORE_CASE)

    /** Records the logo of each channel that has one. */
    fun remember(channels: List<XtreamChannel>) {
        for (ch in channels) {
            val logo = ch.streamIcon.trim()
            if (logo.startsWith("http", ignoreCase = true)) byName.putIfAbsent(key(ch.name), logo)
        }
    }

    /** A logo URL for [name], or null when no channel of that name has one. */
    fun cdnUrlFor(name: String): String? = byName[key(name)]

    private fun key(name: String): String =
        QUALITY.replace(REGION.replace(name.trim(), ""), "").lowercase().filter { it.isLetterOrDigit() }
}
