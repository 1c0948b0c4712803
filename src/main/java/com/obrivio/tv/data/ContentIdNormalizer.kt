package com.obrivio.tv.data

/**
 * Normalizes content IDs to their bare id form (e.g. "12345").
 *
 * Accepted inputs:
 *   "12345"                          -> "12345"
 *   "xtream:demo-provider:12345"     -> "12345"
 *   "1658429023456::12345"           -> "12345"  (everything up to the last :: dropped)
 *   "" / blank                       -> ""
 */
object ContentIdNormalizer {

    fun normalize(raw: String?): String {
        var value = raw?.trim().orEmpty()
        if (value.isBlank()) return ""

        // Keep only the part after the last "::"
        if (value.contains("::")) {
            value = value.substringAfterLast("::", value).trim()
        }

        // Handle "xtream:<provider>:<id>" format
        val parts = value.split(":")
        if (parts.size >= 3 && parts[0].equals("xtream", ignoreCase = true)) {
            return parts.getOrNull(2)?.trim().orEmpty()
        }

        return value
    }
}
