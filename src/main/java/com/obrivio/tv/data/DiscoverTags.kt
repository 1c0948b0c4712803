package com.obrivio.tv.data

import java.util.Calendar

/**
 * Streaming-source and decade classification for titles.
 */
object DiscoverTags {

    /**
     * These labels must match the literals in DECADES and decadeOf, since filters compare the
     * strings exactly.
     */
    const val DECADE_NEW = "New Releases"
    const val DECADE_2020 = "2020s"
    const val DECADE_2010 = "2010s"
    const val DECADE_2000 = "2000s"
    const val DECADE_CLASSIC = "90s & Classics"

    /** Streaming-source labels. */
    val SOURCES = listOf(
        "Netflix", "Disney+", "Prime Video", "Apple TV+",
        "HBO Max", "Hulu", "Paramount+", "Peacock",
        "Discovery+", "Starz", "Showtime", "AMC+", "Nickelodeon"
    )

    // Tag token -> canonical source.
    private val CODE_TO_SOURCE: Map<String, String> = mapOf(
        "NF" to "Netflix", "NFLX" to "Netflix", "NTFX" to "Netflix",
        "D+" to "Disney+", "DSNP" to "Disney+", "DISN" to "Disney+", "DNP" to "Disney+", "DSY" to "Disney+",
        "AMZ" to "Prime Video", "PV" to "Prime Video", "PRIME" to "Prime Video", "AP" to "Prime Video", "AMZN" to "Prime Video",
        "A+" to "Apple TV+", "ATV" to "Apple TV+", "APTV" to "Apple TV+", "ATVP" to "Apple TV+", "APPL" to "Apple TV+",
        "HBO" to "HBO Max", "MAX" to "HBO Max", "HMAX" to "HBO Max", "HBOM" to "HBO Max",
        "HULU" to "Hulu", "HUL" to "Hulu",
        "PMT" to "Paramount+", "PARA" to "Paramount+", "P+" to "Paramount+", "PMNT" to "Paramount+", "PMTP" to "Paramount+",
        "PCOK" to "Peacock", "PEA" to "Peacock", "PCK" to "Peacock", "PEAC" to "Peacock",
        "DSC" to "Discovery+", "DSC+" to "Discovery+", "DISC" to "Discovery+", "DPLUS" to "Discovery+", "DISCO" to "Discovery+",
        "STZ" to "Starz", "STARZ" to "Starz",
        "SHO" to "Showtime", "SHOW" to "Showtime", "SHOWT" to "Showtime",
        "AMC" to "AMC+", "AMC+" to "AMC+",
        "NICK" to "Nickelodeon", "NICKJR" to "Nickelodeon"
    )

    // Up to four short uppercase tokens, each followed by separators, at the
    // start of the title.
    private val LEAD_CODES =
        Regex("^((?:[A-Z0-9+]{1,6}[ \\-|:]+){1,4})")

    /**
     * Canonical source for a raw title, derived from its leading tag codes.
     * Null when no leading code is recognized.
     */
    fun sourceOf(title: String): String? {
        // The regex only matches uppercase codes at the start of the trimmed title, and each code
        // needs at least one trailing separator. "NF - Dark" gives lead "NF - ", but a bare "NF"
        // gives null.
        val lead = LEAD_CODES.find(title.trim())?.groupValues?.get(1)?.uppercase() ?: return null
        val hits = lead.split(Regex("[ \\-|:]+")).filter { it.isNotBlank() }
        // Tokens are tried left to right and the first recognized one wins, so unknown tokens such
        // as "4K" are skipped. "HBO MAX: Show" resolves through "HBO".
        for (tok in hits) {
            CODE_TO_SOURCE[tok]?.let { return it }
        }
        return null
    }

    /**
     * True when [title]'s detected source matches any of the [selected] sources
     * (case-insensitive). An empty filter matches everything. Titles with no
     * detectable source are excluded once any source is selected.
     */
    fun matchesSource(title: String, selected: Collection<String>): Boolean {
        if (selected.isEmpty()) return true
        val src = sourceOf(title) ?: return false
        return selected.any { it.equals(src, ignoreCase = true) }
    }

    /** Decade keys, newest first. "New Releases" = current + last year. */
    val DECADES = listOf("New Releases", "2020s", "2010s", "2000s", "90s & Classics")

    /**
     * Read on every call, not cached, so buckets shift when the calendar year changes.
     */
    private val currentYear: Int
        get() = Calendar.getInstance().get(Calendar.YEAR)

    /** Decade bucket for a year string, or null when the year can't be parsed. */
    fun decadeOf(year: String?): String? {
        // Takes the first 19xx or 20xx run anywhere in the string, so "2019-05-01" gives 2019. A
        // null year or no such run gives null.
        val y = year?.let { Regex("(19|20)\\d{2}").find(it)?.value?.toIntOrNull() } ?: return null
        return when {
            // Checked before the fixed decades. With current year Y, Y, Y-1 and any later year are
            // "New Releases", and Y-2 drops to its decade.
            y >= currentYear - 1 -> "New Releases" // current + last year
            y >= 2020 -> "2020s"
            y >= 2010 -> "2010s"
            y >= 2000 -> "2000s"
            else -> "90s & Classics"
        }
    }

    /**
     * True when a title released [year] falls into any of the [selected] decades.
     * An empty filter matches everything; an unknown year is excluded while
     * filtered. A title in "New Releases" also matches a 2020s filter.
     */
    fun matchesDecade(year: String?, selected: Collection<String>): Boolean {
        if (selected.isEmpty()) return true
        val bucket = decadeOf(year) ?: return false
        // The bucket label must equal the selected label exactly; this comparison is
        // case-sensitive, unlike matchesSource.
        if (selected.contains(bucket)) return true
        // Only one direction widens: a 2020s filter includes New Releases, but a New Releases
        // filter does not include older 2020s years.
        return bucket == "New Releases" && selected.contains("2020s")
    }

    // ── TMDB genre ids → names ──────────

    private val MOVIE_GENRE_IDS = mapOf(
        28 to "Action", 12 to "Adventure", 16 to "Animation", 35 to "Comedy",
        80 to "Crime", 99 to "Documentary", 18 to "Drama", 10751 to "Family",
        14 to "Fantasy", 36 to "History", 27 to "Horror", 10402 to "Music",
        9648 to "Mystery", 10749 to "Romance", 878 to "Science Fiction",
        10770 to "TV Movie", 53 to "Thriller", 10752 to "War", 37 to "Western"
    )
    private val TV_GENRE_IDS = mapOf(
        10759 to "Action & Adventure", 16 to "Animation", 35 to "Comedy",
        80 to "Crime", 99 to "Documentary", 18 to "Drama", 10751 to "Family",
        10762 to "Kids", 9648 to "Mystery", 10763 to "News", 10764 to "Reality",
        10765 to "Sci-Fi & Fantasy", 10766 to "Soap", 10767 to "Talk",
        10768 to "War & Politics", 37 to "Western"
    )

    /** TMDB genre names for a list of genre ids; unknown ids are skipped. */
    fun genreNamesFromIds(ids: List<Int>, isTv: Boolean): List<String> {
        // Movie and TV ids overlap only partly. Using the wrong map silently drops ids, for
        // example 28 with isTv true.
        val map = if (isTv) TV_GENRE_IDS else MOVIE_GENRE_IDS
        // Input order and duplicates are kept.
        return ids.mapNotNull { map[it] }
    }
}
