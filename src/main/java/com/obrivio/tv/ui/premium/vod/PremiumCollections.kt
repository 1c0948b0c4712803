package com.obrivio.tv.ui.premium.vod

/**
 * Themed "expert collections" (feel-good, date night, laugh out loud…​) as an
 * alternative to plain genre groupings.
 *
 * Rules are data-driven and evaluated client-side:
 *  - [Def.minRating] uses the provider rating (0–10). A title without a rating
 *    (0.0) never matches a collection whose [Def.minRating] is > 0.
 *  - [Def.yearMin]/[Def.yearMax] use the provider-reported year. A title
 *    without a year never matches a year-constrained collection (e.g. the
 *    throwbacks).
 *  - [Def.genres] matches case-insensitively against each genre the provider
 *    emits; one exact match is enough. An empty set accepts every genre.
 */
object PremiumCollections {

    /**
     * Zero for yearMin, yearMax or minRating means that bound is not applied.
     */
    data class Def(
        val id: String,
        val title: String,
        val genres: Set<String>,
        val yearMin: Int = 0,
        val yearMax: Int = 0,
        val minRating: Double = 0.0,
    )

    val ALL: List<Def> = listOf(
        Def("feelgood", "Feel-Good Favorites", setOf("Comedy", "Family", "Romance", "Music"), minRating = 6.2),
        Def("datenight", "Date Night", setOf("Romance", "Comedy", "Drama")),
        Def("edge", "Edge of Your Seat", setOf("Thriller", "Horror", "Mystery", "Crime")),
        Def("laughs", "Laugh Out Loud", setOf("Comedy")),
        Def("scifi", "Sci-Fi & Fantasy", setOf("Science Fiction", "Fantasy")),
        Def("truestory", "Based on a True Story", setOf("Documentary", "History", "War")),
        Def("family", "Family Movie Night", setOf("Family", "Animation", "Adventure")),
        Def("throwback", "'90s & 2000s Throwbacks", emptySet(), yearMin = 1990, yearMax = 2009),
        Def("action", "Action-Packed", setOf("Action", "Adventure", "War")),
    )

    /** Lower-cased genre sets of [ALL], keyed by collection id. */
    private val lowerGenres: Map<String, Set<String>> =
        ALL.associate { def -> def.id to def.genres.map { it.lowercase() }.toSet() }

    /** True when a title (by its genres/year/rating, as the provider emits
     *  them) belongs in [def]. [rating] is on the provider's 0–10 scale; 0.0
     *  means the provider supplied no rating (any collection with
     *  [Def.minRating] > 0 then yields no match). */
    fun matches(def: Def, genres: List<String>, year: Int, rating: Double): Boolean {
        // A missing rating arrives as 0.0, so it fails any positive minimum. With feelgood's 6.2,
        // a rating of 6.2 passes and 6.1 fails.
        if (def.minRating > 0 && rating < def.minRating) return false
        // Either bound alone makes year required. Throwback's bounds are inclusive: 2009 matches
        // and 2010 does not.
        if (def.yearMin > 0 || def.yearMax > 0) {
            // A year of zero or below counts as unknown.
            if (year <= 0) return false
            if (def.yearMin > 0 && year < def.yearMin) return false
            if (def.yearMax > 0 && year > def.yearMax) return false
        }
        // A Def whose id is absent from ALL finds no entry and so accepts any genre.
        val wanted = lowerGenres[def.id] ?: emptySet()
        if (wanted.isEmpty()) return true
        // Whole-name match after lowercasing, so "Sci-Fi" does not match "Science Fiction".
        return genres.any { g -> g.lowercase() in wanted }
    }
}
