package com.obrivio.tv.data

/**
 * Detects categories / group names that carry non-English country or region
 * tags, so they can be hidden from a provider's category lists.
 *
 * The app carries a fixed list of such tags and keywords and hides any
 * category matching them. Keywords are compared in uppercase; codes count only
 * when written in uppercase. Codes are word-anchored so a two/three letter code never matches
 * inside a longer word, and an English tag keeps the group.
 */
object ForeignContentFilter {

    /** Non-English country or region tags. All uppercase. */
    private val CODES = setOf(
        "FR", "AR", "ES", "DE", "IT", "PT", "TR", "RU", "NL", "PL", "RO", "GR", "EL",
        "SE", "NO", "DK", "FI", "HU", "CZ", "SK", "BG", "RS", "HR", "SI", "UA", "IR",
        "IN", "PK", "CN", "JP", "KR", "VN", "TH", "PH", "ID", "BR", "MX", "AL", "MK",
        "LT", "LV", "EE", "IS", "HE", "KU", "YU"
    )

    /** English-language tags. A group whose first recognised tag is one of these is kept. */
    private val ENGLISH_CODES = setOf("EN", "US", "UK", "CA", "AU", "IE", "NZ", "ENG")

    /** Longer keywords matched as uppercase substrings. */
    private val KEYWORDS = listOf(
        "ARABIC", "ARAB", "TURKISH", "TURK", "LATINO", "SPANISH", "ESPANOL", "ESPAÑOL",
        "FRENCH", "FRANCAIS", "FRANÇAIS", "GERMAN", "DEUTSCH", "ITALIAN", "ITALIANO",
        "PORTUGUESE", "PORTUGUES", "BRAZIL", "BRASIL", "RUSSIAN", "KOREAN", "CHINESE",
        "MANDARIN", "CANTONESE", "JAPANESE", "HINDI", "BOLLYWOOD", "INDIAN", "DESI",
        "TAMIL", "TELUGU", "PUNJABI", "URDU", "PERSIAN", "FARSI", "KURDISH", "ALBANIAN",
        "SHQIP", "GREEK", "POLISH", "POLSKA", "DUTCH", "NEDERLAND", "NORDIC", "SWEDISH",
        "SVENSK", "NORWEGIAN", "DANISH", "FINNISH", "AFRICAN", "NIGERIA", "NOLLYWOOD",
        "ASIAN", "ASIA", "VIETNAM", "THAI", "FILIPINO", "PINOY", "TAGALOG", "INDONESIA",
        "ROMANIAN", "ROMANESC", "HUNGARIAN", "CZECH", "SLOVAK", "BULGARIAN", "SERBIAN",
        "CROATIAN", "BOSNIAN", "UKRAINIAN", "BALKAN", "EX-YU", "EXYU"
    )

    /**
     * Non-Latin writing systems whose presence makes a group name non-English.
     * A group written entirely in one of these scripts has no ASCII letters, so
     * the tag and keyword rules miss it; counting the script covers Cyrillic, CJK,
     * Japanese, Korean, the Indic scripts and so on.
     */
    private val FOREIGN_BLOCKS = setOf(
        Character.UnicodeBlock.ARABIC,
        Character.UnicodeBlock.ARABIC_SUPPLEMENT,
        Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A,
        Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B,
        Character.UnicodeBlock.HEBREW,
        Character.UnicodeBlock.CYRILLIC,
        Character.UnicodeBlock.CYRILLIC_SUPPLEMENTARY,
        Character.UnicodeBlock.GREEK,
        Character.UnicodeBlock.GREEK_EXTENDED,
        Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS,
        Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION,
        Character.UnicodeBlock.HIRAGANA,
        Character.UnicodeBlock.KATAKANA,
        Character.UnicodeBlock.HANGUL_SYLLABLES,
        Character.UnicodeBlock.HANGUL_JAMO,
        Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO,
        Character.UnicodeBlock.DEVANAGARI,
        Character.UnicodeBlock.BENGALI,
        Character.UnicodeBlock.TAMIL,
        Character.UnicodeBlock.TELUGU,
        Character.UnicodeBlock.THAI
    )

    /** True when the name carries enough foreign-script letters to be a foreign group. */
    private fun hasForeignScript(raw: String): Boolean {
        // It takes two matching chars, so one stray glyph such as "π" in "Top π Picks" keeps the
        // group.
        var foreign = 0
        for (ch in raw) {
            // No block in FOREIGN_BLOCKS starts below U+0300, so skipping here never changes the
            // count; it only avoids the block lookup.
            if (ch.code < 0x300) continue // skip the Latin / punctuation range early
            // Iteration is by UTF-16 char, so a supplementary-plane character arrives as surrogate
            // halves whose block is not in the set, and it is never counted. A null block is
            // skipped.
            val block = runCatching { Character.UnicodeBlock.of(ch) }.getOrNull() ?: continue
            if (block in FOREIGN_BLOCKS) foreign++
            if (foreign >= 2) return true // a couple of foreign glyphs is enough
        }
        return false
    }

    // Word-anchored country code: a bare 2-3 letter token, either at the very
    // start of the name as written ("FR, Sports") or delimited on both sides by
    // a separator in the name as written ("[AR]", "| BR |"). Anchoring the end
    // too stops a tag from matching inside a longer word.
    private val LEADING_CODE = Regex("""^([A-Z]{2,3})\b""")
    /**
     * This runs on the name as written, not uppercased, so only uppercase tokens count: "Movies
     * [FR]" matches but "Movies [fr]" does not. The lookahead leaves the closing separator
     * unconsumed, so in "FR|AR" the "|" can also open the next tag.
     */
    private val TAG_CODE = Regex("""(?:^|[\s\-–—|/\\\[(])([A-Z]{2,3})(?=$|[\s\-–—|/\\\])])""")

    /**
     * Whether a VOD category stays listed: foreign ones only with [foreignEnabled], adult ones not
     * while [blockedContent], and none whose name is in [hidden].
     */
    fun visible(category: String?, foreignEnabled: Boolean, blockedContent: Boolean, hidden: Set<String>): Boolean =
        (foreignEnabled || !looksForeign(category)) &&
            !(blockedContent && ParentalGate.isAdultCategoryName(category)) &&
            category?.trim() !in hidden

    /**
     * True when a movie / channel title is written in a foreign script or its
     * country tag marks it as non-English. Unlike [looksForeign], keywords are
     * not checked.
     */
    fun looksForeignTitle(title: String?): Boolean {
        val t = title?.trim() ?: return false
        if (t.isEmpty()) return false
        if (hasForeignScript(t)) return true
        // A null verdict means no tag was found, and it counts as not foreign. Keywords are
        // deliberately not consulted.
        return taggedVerdict(t) == true
    }

    /**
     * True when the group name signals non-English content. A foreign script
     * hides the group; otherwise the first recognised country tag decides: an
     * English tag keeps the group (returns false), a foreign tag hides it (true).
     * With no country tag the keyword rules decide.
     */
    fun looksForeign(category: String?): Boolean {
        val c = category?.trim() ?: return false
        if (c.isEmpty()) return false
        if (hasForeignScript(c)) return true
        // A recognised English tag returns false before the keywords are tried, so "UK |
        // Bollywood" is kept.
        taggedVerdict(c)?.let { return it }
        val upper = c.uppercase()
        // Kotlin's uppercase() is locale-independent, so "español" becomes "ESPAÑOL" and matches.
        return KEYWORDS.any { upper.contains(it) }
    }

    /**
     * Checks the leading code of the name as written first, then every standalone
     * code in the name as written. The first recognised code decides: an English
     * tag returns false, a foreign tag returns true; no recognised tag returns
     * null so the caller can fall through to other rules.
     */
    private fun taggedVerdict(raw: String): Boolean? {
        // The leading code is read from the name as written, so "No Country" is not taken as a tag.
        // Because this check runs first, "UK | FR Movies" is kept.
        LEADING_CODE.find(raw)?.groupValues?.get(1)?.let { code ->
            if (code in ENGLISH_CODES) return false
            if (code in CODES) return true
        }
        for (m in TAG_CODE.findAll(raw)) {
            val code = m.groupValues[1]
            if (code in ENGLISH_CODES) return false
            if (code in CODES) return true
        }
        return null
    }
}
