package com.obrivio.tv.ui.DVR

import org.json.JSONObject

/**
 * A recording's metadata: channel, program title/episode/description,
 * category, start/end times in milliseconds and channel logo.
 *
 * Every field is optional and defaults to empty/zero. Serialized as a
 * compact JSON string via [toJson] and read back with [fromJson].
 */
data class DvrMeta(
    val channel: String = "",
    val title: String = "",
    val episode: String = "",
    val description: String = "",
    val category: String = "",
    val startMs: Long = 0L,
    val endMs: Long = 0L,
    val logo: String = ""
) {
    /** Serialize to a JSON string (one SharedPreferences value). */
    fun toJson(): String = JSONObject().apply {
        // Key names here must match the ones read in fromJson. Renaming one on either side
        // silently loses that field on read.
        put("channel", channel)
        put("title", title)
        put("episode", episode)
        put("description", description)
        put("category", category)
        put("startMs", startMs)
        put("endMs", endMs)
        put("logo", logo)
    }.toString()

    /** True when any of channel, title, episode or description is non-blank. */
    val isMeaningful: Boolean
        get() = channel.isNotBlank() || title.isNotBlank() || episode.isNotBlank() || description.isNotBlank()

    companion object {
        /** Parse a [toJson] string back; null on blank/invalid input. */
        fun fromJson(json: String?): DvrMeta? {
            // Null or blank input returns null without attempting a parse.
            if (json.isNullOrBlank()) return null
            // Malformed JSON throws from the JSONObject constructor, and runCatching turns that
            // into null. Missing keys read as an empty string or zero.
            return runCatching {
                val o = JSONObject(json)
                DvrMeta(
                    channel = o.optString("channel"),
                    title = o.optString("title"),
                    episode = o.optString("episode"),
                    description = o.optString("description"),
                    category = o.optString("category"),
                    startMs = o.optLong("startMs"),
                    endMs = o.optLong("endMs"),
                    logo = o.optString("logo")
                )
            }.getOrNull()
        }
    }
}
