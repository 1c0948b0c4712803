package com.obrivio.tv.data

// A trailing run of superscript / modifier-letter glyphs, used by some catalogues to tag
// a channel's quality (e.g. "RAW", "HD").
private val TRAILING_SUPER_TOKEN =
    Regex("""\s*[\u00B2\u00B3\u00B9\u02B0-\u02FF\u1D2C-\u1DBF\u2070-\u209F]+$""")

// A token we treat as a quality tag when it ends a channel name. A short allowlist
// so we never strip something like "SPORTS".
private val QUALITY_TOKEN = Regex(
    """^(raw|hd|sd|fhd|uhd|4k|8k|hevc|h265|\d{2,3}fps|\d{3,4}p|dolby|vision|dolbyvision|atmos|hdr|hdr10|dv)$""",
)

// Common unicode superscript chars → ASCII so we can normalise a token before matching.
private val SUPER_TO_ASCII = mapOf(
    'ᴬ' to 'A', 'ᴮ' to 'B', 'ᶜ' to 'C', 'ᴰ' to 'D', 'ᴱ' to 'E', 'ᶠ' to 'F',
    'ᴳ' to 'G', 'ᴴ' to 'H', 'ᴵ' to 'I', 'ᴶ' to 'J', 'ᴷ' to 'K', 'ᴸ' to 'L',
    'ᴹ' to 'M', 'ᴺ' to 'N', 'ᴼ' to 'O', 'ᴾ' to 'P', 'ᴿ' to 'R', 'ˢ' to 'S',
    'ᵀ' to 'T', 'ᵁ' to 'U', 'ⱽ' to 'V', 'ᵂ' to 'W', 'ʸ' to 'Y', 'ᶻ' to 'Z',
    'ᵃ' to 'a', 'ᵇ' to 'b', 'ᵈ' to 'd', 'ᵉ' to 'e', 'ᵍ' to 'g', 'ʰ' to 'h',
    'ⁱ' to 'i', 'ʲ' to 'j', 'ᵏ' to 'k', 'ˡ' to 'l', 'ᵐ' to 'm', 'ⁿ' to 'n',
    'ᵒ' to 'o', 'ᵖ' to 'p', 'ʳ' to 'r', 'ᵗ' to 't', 'ᵘ' to 'u', 'ᵛ' to 'v',
    'ʷ' to 'w', 'ˣ' to 'x', 'ʸ' to 'y',
    '⁰' to '0', '¹' to '1', '²' to '2', '³' to '3', '⁴' to '4',
    '⁵' to '5', '⁶' to '6', '⁷' to '7', '⁸' to '8', '⁹' to '9',
)

/**
 * Strips trailing superscript quality tags from a channel name so the rail reads
 * cleanly: "ESPN ᴿᴬᵂ" → "ESPN".
 * Conservative — only strips known marker words at the END of the name; if nothing
 * would remain, the original name is returned.
 */
fun String.stripQualityTags(): String {
    if (this.isBlank()) return this
    var name = this.trimEnd()
    while (true) {
        // Each pass removes one trailing superscript run. Spaces split runs, so "ESPN ᴴᴰ ᴿᴬᵂ"
        // takes two passes.
        val m = TRAILING_SUPER_TOKEN.find(name) ?: break
        // Glyphs missing from SUPER_TO_ASCII stay as they are, so the token cannot match and
        // stripping stops.
        val token = m.value.trim().map { SUPER_TO_ASCII[it] ?: it }.joinToString("").lowercase()
        // The first non-quality run ends the loop, so any tags before it are kept.
        if (!QUALITY_TOKEN.matches(token)) break
        name = name.substring(0, m.range.first).trimEnd()
    }
    // When nothing is left, the original string is returned, including any trailing whitespace it
    // had.
    return name.trim().ifEmpty { this }
}

/**
 * Strips the country prefix some catalogues glue onto the start of a channel
 * name ("US: CNN HD" / "UK | BBC One"). Conservative: only US, UK, CA or AU
 * immediately followed by ":" or "|" is removed, so real names
 * ("FOX SOCCER PLUS") are untouched. If nothing would remain, the original name
 * is returned.
 */
fun String.stripCountryPrefix(): String {
    val prefixRegex = Regex("""^\s*(US|UK|CA|AU)\s*[:|]\s*""", RegexOption.IGNORE_CASE)
    // Only one prefix is removed. "US: UK: X" becomes "UK: X".
    val stripped = prefixRegex.replaceFirst(this, "").trim()
    return stripped.ifEmpty { this }
}

/**
 * Strip leading/trailing `#` symbols from channel names.
 * Some providers use # as visual separators (e.g. "#AE Visual HD#").
 */
fun String.cleanChannelName(): String {
    if (this.isBlank()) return this
    var name = this.trimStart()
    // Only a leading run of '#' is removed. A '#' inside the name is kept.
    name = name.replaceFirst(Regex("^#+\\s*"), "")
    name = name.trimEnd()
    name = name.replaceFirst(Regex("\\s*#+$"), "")
    return name.trim().ifEmpty { this }
}
