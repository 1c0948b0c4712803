package com.obrivio.tv.data

import java.util.Locale

object SecondaryProviderFilter {
    /**
     * "horse" and "wager" have no trailing \b, so they also match "horses" and "wagering".
     * "sports?" matches both "sport" and "sports".
     */
    private val SKIP_PATTERNS: List<Regex> = listOf(
        Regex("""(?i)\bsports?\b"""),
        Regex("""(?i)\bespn\b"""),
        Regex("""(?i)\bnfl\b"""),
        Regex("""(?i)\bnba\b"""),
        Regex("""(?i)\bnhl\b"""),
        Regex("""(?i)\bmlb\b"""),
        Regex("""(?i)\bufc\b"""),
        Regex("""(?i)\bmma\b"""),
        Regex("""(?i)\bppv\b"""),
        Regex("""(?i)\bhorse"""),
        Regex("""(?i)\bracing\b"""),
        Regex("""(?i)\bwager"""),
    )

    // Short country/language/region tokens that show up as a prefix in IPTV
    // category titles. When detected with the US/English option enabled,
    // these categories are excluded.
    private val FOREIGN_CODES: Set<String> = setOf(
        "AR", "ES", "ESP", "DE", "GER", "NL", "FR", "FRA", "IT", "ITA",
        "PL", "POL", "BR", "PT", "POR", "TR", "TUR", "CZ", "GR", "GRE",
        "RO", "ROM", "IR", "AFR", "LAT", "LATINO", "ASIA", "EXYU",
        "EXYU", "AL", "ALB", "AT", "CH", "BE", "IS", "ISL", "HU",
        "HUN", "SE", "SWE", "DK", "DEN", "NO", "NOR", "FI", "FIN",
        "RU", "RUS", "BG", "HR", "SI", "SK", "UA", "UKR", "MX",
        "CO", "PE", "CL", "VE", "PH", "VN", "TH", "KR", "KOR", "JP",
        "JPN", "CN", "CHN", "IN", "IND", "NG", "SOM", "KU", "KUR",
        "BAL", "ALG", "MA", "MAR", "TN", "EG", "SA", "AE", "QA",
        "IL", "PK", "BD", "LK", "ID", "MY", "SG", "TW", "HK", "GE",
        "AM", "AZ",
    )

    // Foreign country/language words that show up inside the category title
    // (without the leading code prefix). Word-boundary matched.
    private val FOREIGN_NAMES: List<Regex> = listOf(
        "SWEDEN", "DENMARK", "NORWAY", "FINLAND", "ICELAND",
        "GERMANY", "FRANCE", "SPAIN", "ITALY", "POLAND",
        "BRAZIL", "PORTUGAL", "TURKEY", "NETHERLANDS",
        "BELGIUM", "AUSTRIA", "SWITZERLAND", "GREECE",
        "ROMANIA", "HUNGARY", "CROATIA", "SERBIA",
        "BULGARIA", "SLOVAKIA", "SLOVENIA", "UKRAINE",
        "RUSSIA", "ALBANIA", "MEXICO", "COLOMBIA",
        "ARGENTINA", "LATINO", "ARABIC", "ARABIA",
        "AFRICA", "NIGERIA", "INDIA", "HINDI",
        "PAKISTAN", "PINOY", "PHILIPPINES", "VIETNAM",
        "THAILAND", "KOREA", "JAPAN", "CHINA",
        "KURDISH", "SOMALI", "BALKAN", "IRAN",
        "ISRAEL", "EX-YU", "EXYU",
    ).map { Regex("""(?i)\b${Regex.escape(it)}\b""") }

    // Leading region code: "|XX|Foo", "XXX: Foo", "XX:|:Foo", "[XX] Foo"
    private fun leadingToken(name: String): String {
        // An optional leading "|" or "[", then 2–6 letters or digits, then one of | : - ]. "|DE|
        // Movies" gives "DE" and "[FR] Kids" gives "FR". "Drama Series" gives nothing, because no
        // separator follows the word.
        val m = Regex("""^\s*[|\[]?\s*([A-Za-z0-9]{2,6})\s*[|:\-\]]""").find(name)
        // Uppercased to compare against the uppercase code set. "" means no leading token.
        return m?.groupValues?.get(1)?.uppercase(Locale.ROOT) ?: ""
    }

    /**
     * Returns true when a category title looks like a foreign region tag,
     * either by its leading code or by a country/language word in the title.
     */
    fun isForeignCategory(categoryName: String): Boolean {
        if (categoryName.isBlank()) return false
        val tok = leadingToken(categoryName)
        if (tok.isNotEmpty() && tok in FOREIGN_CODES) return true
        for (re in FOREIGN_NAMES) {
            // Word boundaries keep "INDIA" from matching inside "INDIANA".
            if (re.containsMatchIn(categoryName)) return true
        }
        return false
    }

    /**
     * Returns true when a category should be skipped. Always applies the
     * sports/betting-style skip filter; when [usEnglishOnly] is true,
     * additionally skips foreign country/language category tags.
     */
    fun shouldSkipCategory(categoryName: String, usEnglishOnly: Boolean = false): Boolean {
        // A blank title is never skipped.
        if (categoryName.isBlank()) return false
        for (re in SKIP_PATTERNS) {
            if (re.containsMatchIn(categoryName)) return true
        }
        // The foreign-region check runs only when opted in. The sports/betting patterns above
        // always apply.
        if (usEnglishOnly && isForeignCategory(categoryName)) return true
        return false
    }
}
