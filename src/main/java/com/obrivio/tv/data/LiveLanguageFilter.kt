package com.obrivio.tv.data

import android.content.Context

/**
 * The user's "guide language" preference: which languages' live channels they
 * actually want in the guide and the channel-switcher. Every language is
 * toggleable; the default selection is United States plus English.
 *
 * Language is inferred from the playlist's provider category/group name
 * (IPTV providers commonly prefix groups with a country / language code,
 * e.g. "US| NEWS", "ES| DEPORTES", "UK - DRAMA"). Channels whose category
 * can't be identified default to English, so an English-only filter never
 * drops English channels just because a provider didn't label them.
 */
object LiveLanguageFilter {

    /**
     * These labels are stored as-is in the saved selection. Changing one stops saved sets from
     * matching it.
     */
    const val UNITED_STATES = "United States"
    const val ENGLISH = "English"

    /**
     * Region code → UI language label. Region prefix ≈ language for IPTV
     * groups; the few that aren't (US, UK, Canada, Australia…) are handled by
     * the US and English token sets instead.
     */
    private val REGION_TO_LANG: Map<String, String> = buildMap {
        // The map keeps the last put for a code, so a code listed under two languages resolves to
        // the later `add`.
        fun add(lang: String, vararg codes: String) { for (c in codes) put(c, lang) }
        add("Spanish", "ES", "ESP", "SPAIN", "SPANISH", "ESPANA",
            "MX", "MEX", "LATINO", "LATIN", "LATAM", "ARG", "AR-ES",
            "CO", "COL", "CL", "PE", "VE", "EC", "UY", "PY", "BO", "GT", "HN", "SV", "NI", "CR", "PA", "DO", "PR")
        add("Portuguese", "PT", "POR", "PORTUGAL", "PORTUGUESE", "BR", "BRA", "BRAZIL")
        add("French", "FR", "FRA", "FRANCE", "FRENCH", "QC", "QUEBEC")
        add("German", "DE", "DEU", "GER", "GERMAN", "GERMANY", "AT", "AUT")
        add("Italian", "IT", "ITA", "ITALY", "ITALIAN")
        add("Arabic", "AR", "ARABIC", "ARAB", "SA", "KSA", "AE", "UAE", "EG", "QA", "KW", "OM", "BH", "JO", "LB",
            "IQ", "SY", "MA", "DZ", "TN", "LY", "SD", "YE", "MENA", "OSN")
        add("Dutch", "NL", "NLD", "NED", "NETHERLANDS", "DUTCH", "BE", "BEL", "BELGIUM", "VLAAMS")
        add("Turkish", "TR", "TUR", "TURKEY", "TURKISH", "TURK")
        add("Russian", "RU", "RUS", "RUSSIA", "RUSSIAN", "UA", "UKR", "UKRAINE")
        add("Polish", "PL", "POL", "POLAND", "POLISH")
        add("Greek", "GR", "GRC", "GREECE", "GREEK")
        add("Indian", "IN", "IND", "INDIA", "HINDI", "DESI", "PK", "PAK", "URDU", "BD", "BANGLA", "TAMIL", "TELUGU", "PUNJABI")
        add("Nordic", "SE", "SWE", "SWEDEN", "NO", "NOR", "NORWAY", "DK", "DEN", "DENMARK", "FI", "FIN", "FINLAND",
            "NORDIC", "SCANDINAVIA", "IS", "ISL")
        add("Balkan", "EX-YU", "EXYU", "YU", "RS", "SRB", "SERBIA", "HR", "CRO", "CROATIA", "BA", "BIH", "SI", "SLO",
            "MK", "AL", "ALB", "ALBANIA", "BG", "BGR", "RO", "ROM", "ROMANIA")
        add("Chinese", "CN", "CHN", "CHINA", "CHINESE", "HK", "TW", "MANDARIN", "CANTONESE")
        add("Filipino", "PH", "PHL", "FILIPINO", "TAGALOG", "PINOY")
    }

    /** Regions that collapse to United States. */
    private val US_TOKENS = setOf("US", "USA", "U.S", "U.S.A", "AMERICA", "AMERICAN")

    /** Regions that collapse to English. */
    private val ENGLISH_TOKENS = setOf(
        "UK", "GB", "GBR", "EN", "ENG", "ENGLISH",
        "CA", "CAN", "AU", "AUS", "NZ", "IE", "IRL", "GENERAL",
    )

    /**
     * Infers the guide language for a provider category/group name (which
     * leads with the region), defaulting to [ENGLISH] when nothing
     * language-bearing can be identified.
     */
    fun languageOf(categoryName: String): String {
        val token = leadingToken(categoryName)
        // A name with nothing before its separator, such as "| NEWS", lands here.
        if (token.isEmpty()) return ENGLISH
        // Order matters: US tokens are checked before English tokens, and both before the region
        // map. So a group like "US| LATINO" counts as United States even though LATINO alone would
        // mean Spanish.
        if (token in US_TOKENS) return UNITED_STATES
        if (token in ENGLISH_TOKENS) return ENGLISH
        return REGION_TO_LANG[token] ?: ENGLISH
    }

    /**
     * Extracts the region/country token a provider group name leads with: the
     * text before the first `|` or `:` separator (common IPTV grouping), else its
     * first space-delimited word (e.g. `"US NEWS"` → `US`), upper-cased and
     * reduced to letters, digits, `.`, `&` and `-`.
     */
    private fun leadingToken(name: String): String {
        val s = name.trim()
        if (s.isEmpty()) return ""
        val split = s.indexOfFirst { it == '|' || it == ':' }
        // With no `|` or `:`, only the first word counts. "UK - DRAMA" gives "UK", and "SPORTS"
        // gives "SPORTS", which matches nothing and falls back to English.
        val head = if (split >= 0) s.substring(0, split) else s.substringBefore(' ')
        // Brackets and other punctuation are dropped, so "[ES] Fútbol" gives "ES". Dots are kept,
        // so "U.S" can match US_TOKENS.
        return head.trim().uppercase().filter { it.isLetterOrDigit() || it == '.' || it == '&' || it == '-' }
    }

    /** The distinct languages actually present in a set of live-source category names. */
    fun presentLanguages(categoryNames: Collection<String>): List<String> {
        val present = linkedSetOf<String>()
        for (c in categoryNames) present.add(languageOf(c))
        // United States and English always come first when present; the rest are alphabetical. An
        // empty input gives an empty list.
        val order = listOf(UNITED_STATES, ENGLISH)
        val head = order.filter { it in present }
        val tail = present.filter { it !in order }.sorted()
        return head + tail
    }

    // ---- persistence ----
    private const val PREFS = "hudson_live_lang_filter_v1"
    private const val KEY_ENABLED = "enabled_langs"
    private const val KEY_CONFIGURED = "configured"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True once a language selection has been saved. */
    fun isConfigured(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_CONFIGURED, false)

    /** The saved selection, or United States plus English when nothing is configured. */
    fun getEnabledLanguages(ctx: Context): Set<String> {
        val default = setOf(UNITED_STATES, ENGLISH)
        val p = prefs(ctx)
        // Until the first save, defaults are returned even if a stored set exists.
        if (!p.getBoolean(KEY_CONFIGURED, false)) return default
        // The result is copied, so callers never hold the set instance SharedPreferences returned.
        return p.getStringSet(KEY_ENABLED, default)?.toSet() ?: default
    }

    fun isEnabled(ctx: Context, language: String): Boolean = language in getEnabledLanguages(ctx)

    fun isCategoryLanguageEnabled(ctx: Context, categoryName: String): Boolean =
        languageOf(categoryName) in getEnabledLanguages(ctx)

    fun setEnabled(ctx: Context, language: String, enabled: Boolean) {
        val next = getEnabledLanguages(ctx).toMutableSet()
        // Removing the last language saves an empty set with `configured` true. From then on
        // nothing is enabled; it does not fall back to the defaults.
        if (enabled) next.add(language) else next.remove(language)
        save(ctx, next)
    }

    fun setEnabledLanguages(ctx: Context, languages: Set<String>) = save(ctx, languages)

    /** "English only" — US and English channels. */
    fun enableEnglishOnly(ctx: Context) = save(ctx, setOf(UNITED_STATES, ENGLISH))

    /** "United States only" — just the US selection. */
    fun enableUsOnly(ctx: Context) = save(ctx, setOf(UNITED_STATES))

    private fun save(ctx: Context, langs: Set<String>) {
        // The set and the `configured` flag go in one edit, so readers never see one without the
        // other.
        prefs(ctx).edit().putStringSet(KEY_ENABLED, langs).putBoolean(KEY_CONFIGURED, true).apply()
        // Bump the guide filter version on every save, even when the set is unchanged.
        AppPreferences.get(ctx).bumpGuideFilterVersion()
    }
}
