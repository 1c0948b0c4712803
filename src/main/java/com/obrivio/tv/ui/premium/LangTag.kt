package com.obrivio.tv.ui.premium

import java.util.Locale

/**
 * Derives E (DUB) / S (SUB) language tags from release names and hints.
 *
 * Heuristic ordering (flags OR-ed together):
 *  1) Explicit Dub/Dual-Audio/Multi-Audio/named-dub patterns → DUB
 *  2) Explicit Sub/Subtitle patterns → SUB
 *  3) Multi-audio phrases → both
 *  4) Language-token counting: 2+ distinct tokens → SUB, plus DUB when English is among them
 *  5) Netflix + foreign marker with no year or a year >= NETFLIX_DUB_ERA → both
 */
object LangTag {
    const val DUB = "DUB"
    const val SUB = "SUB"

    // Hard "dubbed" signals — release is definitely dubbed.
    private val DUB_RE = Regex(
        """(?i)\b(?:dubbed|dual[ ._-]?audio|multi[ ._-]?audio|(?:eng|english|hindi|tamil|telugu|multi)[ ._-]?dub)\b|[\[(]\s*dub\s*[\])]"""
    )

    // Subtitle signals (word form, [Sub], or e-sub shorthand).
    private val SUB_RE = Regex(
        """(?i)\b(?:subbed|subtitles?|(?:multi|eng|english|ita(?:lian)?|dual|turkish|jap(?:anese)?|kor(?:ean)?)[ ._-]?subs?|subs?[ ._-]?(?:en|eng|english|ita)|e-?subs?|m-?subs?)\b|[\[(]\s*subs?\s*[\])]"""
    )

    // Foreign-origin markers for inference (KR/CN/JP/TW/TH HK country tags,
    // language and genre words).
    private val FOREIGN = Regex(
        """(?i)(\((?:KR|CN|JP|TW|TH|HK)\)|\b(?:korean|k-?drama|chinese|c-?drama|japanese|j-?drama|anime|thai|turkish)\b)"""
    )

    /**
     * Unanchored, so a 19xx/20xx run inside a longer number also counts.
     */
    private val YEAR = Regex("""(?:19|20)\d{2}""")

    // Multi-audio phrases that signal more than one audio track.
    private val MULTI_AUDIO = Regex(
        """(?i)\b(?:multi[ ._-]?audio|dual[ ._-]?audio|multi[ ._-]?lang(?:uage)?)\b|[\[(]\s*(?:multi|dual)\s*[\])]|\b(?:multi|dual)\s+-\s+"""
    )

    // Bracketed language tokens used for multi-language counting (explicit [Fr], [ES], etc.).
    private val LANG_TOKEN = Regex(
        """(?i)[\[(]\s*(en|eng|english|fr|fre|fra|french|es|spa|esp|spanish|de|ger|deu|german|it|ita|italian|pt|por|portuguese|ru|rus|russian|ar|ara|arabic|tr|tur|turkish|ja|jpn|japanese|zh|chi|zho|chinese|ko|kor|korean|hi|hin|hindi)\s*[\])]"""
    )

    // Netflix-foreign era threshold: foreign Netflix titles from this year on are treated as dubbed and subbed.
    private const val NETFLIX_DUB_ERA = 2020

    private fun canonLang(t: String): String = when (t.lowercase()) {
        "en", "eng", "english" -> "en"
        "fr", "fre", "fra", "french" -> "fr"
        "es", "spa", "esp", "spanish" -> "es"
        "de", "ger", "deu", "german" -> "de"
        "it", "ita", "italian" -> "it"
        "pt", "por", "portuguese" -> "pt"
        "ru", "rus", "russian" -> "ru"
        "ar", "ara", "arabic" -> "ar"
        "tr", "tur", "turkish" -> "tr"
        "ja", "jpn", "japanese" -> "ja"
        "zh", "chi", "zho", "chinese" -> "zh"
        "ko", "kor", "korean" -> "ko"
        "hi", "hin", "hindi" -> "hi"
        else -> t.lowercase()
    }

    private fun isNetflix(hay: String): Boolean {
        // Looks for an NF/NETFLIX tag in the part before the first " - " (e.g. "NF - title").
        val src = hay.substringBefore(" - ", "").uppercase()
        // With no " - " in the text, src is empty, so the text never counts as Netflix.
        return src.isNotBlank() && (src.contains(Regex("""\bNF\b""")) || src.contains("NETFLIX"))
    }

    /** Core signal extractor. Returns concatenation of E for dub + S for sub. */
    fun code(vararg texts: String?): String {
        // The double-space separator keeps tokens from adjacent texts from fusing into one word;
        // null texts are dropped.
        val hay = texts.filterNotNull().joinToString("  ")
        // No usable text yields an empty code, meaning no tags.
        if (hay.isBlank()) return ""
        var dub = DUB_RE.containsMatchIn(hay)
        var sub = SUB_RE.containsMatchIn(hay)

        // Multi-audio phrases imply at least two languages → dub + sub.
        if (MULTI_AUDIO.containsMatchIn(hay)) { dub = true; sub = true }

        // Language-token counting.
        val langs = LANG_TOKEN.findAll(hay).map { canonLang(it.groupValues[1]) }.toSet()
        // Tokens are canonicalised first, so "[FR] [French]" is one language, while "[EN] [FR]"
        // gives {en, fr} and sets both flags.
        if (langs.size >= 2) {
            if (langs.contains("en")) dub = true
            sub = true
        }

        // Foreign-origin inference: Netflix foreign titles without a year or from the dub era on → dub + sub.
        if (FOREIGN.containsMatchIn(hay) && isNetflix(hay)) {
            // The latest year wins: "korean 2019 ... 2021" gives 2021, which reaches
            // NETFLIX_DUB_ERA.
            val year = YEAR.findAll(hay).map { it.value.toInt() }.maxOrNull()
            if (year == null || year >= NETFLIX_DUB_ERA) { dub = true; sub = true }
        }

        // E always precedes S, so a code is only "", "E", "S" or "ES".
        return buildString {
            if (dub) append('E')
            if (sub) append('S')
        }
    }

    /** OR-combine two code strings. */
    fun mergeCodes(a: String?, b: String?): String {
        // A null code counts as empty; characters other than E and S are ignored.
        val sa = a.orEmpty(); val sb = b.orEmpty()
        return buildString {
            if (sa.contains('E') || sb.contains('E')) append('E')
            if (sa.contains('S') || sb.contains('S')) append('S')
        }
    }

    /** Text labels for rendering: ["DUB", "SUB"] (0, 1, or both). */
    fun labels(code: String?, vararg hints: String?): List<String> {
        // Hints are only scanned when code is null or empty, never to add to a non-empty code.
        val c = code.orEmpty().ifEmpty { LangTag.code(*hints) }
        return buildList(2) {
            if (c.contains('E')) add(DUB)
            if (c.contains('S')) add(SUB)
        }.let { out ->
            // Last-resort inference: foreign marker without a code → SUB chip only.
            if (out.isEmpty()) {
                val hay = hints.filterNotNull().joinToString("  ")
                // Returns from labels directly, bypassing the empty list.
                if (hay.isNotBlank() && FOREIGN.containsMatchIn(hay)) return listOf(SUB)
            }
            out
        }
    }
}
