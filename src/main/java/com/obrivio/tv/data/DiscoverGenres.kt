package com.obrivio.tv.data

import java.util.Locale

/**
 * Discover genre taxonomy: the genre name lists for movies and TV, and the matcher that
 * checks a title's genres against the selected ones.
 */
object DiscoverGenres {
    const val KIND_MOVIE = "movie"
    const val KIND_TV = "tv"

    /** Movie genre names. */
    val MOVIE: List<String> = listOf(
        "Action", "Adventure", "Animation", "Comedy", "Crime", "Documentary", "Drama",
        "Family", "Fantasy", "History", "Horror", "Music", "Mystery", "Romance",
        "Science Fiction", "Thriller", "War", "Western",
    )

    /** TV genre names. */
    val TV: List<String> = listOf(
        "Action & Adventure", "Animation", "Comedy", "Crime", "Documentary", "Drama",
        "Family", "Kids", "Mystery", "News", "Reality", "Sci-Fi & Fantasy", "Soap",
        "Talk", "War & Politics", "Western",
    )

    /**
     * Any kind other than "tv", including unknown values, gets the movie list.
     */
    fun forKind(kind: String): List<String> = if (kind == KIND_TV) TV else MOVIE

    /**
     * A title passes if it carries at least one of the selected genres.
     * No genres selected → every title passes.
     * Matching is case-insensitive and folds movie/TV aliases together on both sides.
     */
    fun matches(itemGenres: List<String>, selected: Collection<String>): Boolean {
        if (selected.isEmpty()) return true
        // Once a selection exists, titles without genres never pass.
        if (itemGenres.isEmpty()) return false
        // Both sides are canonicalized, so selecting "Action" matches a TV title tagged "Action &
        // Adventure", and "Kids" matches "Family".
        val want = selected.map { canonical(it) }.toHashSet()
        return itemGenres.any { canonical(it) in want }
    }

    private fun canonical(raw: String): String {
        // Trimming and locale-independent lowercasing make " Drama " and "DRAMA" the same key.
        val s = raw.trim().lowercase(Locale.ROOT)
        // Collapse cross-kind aliases to one slot for "any" match.
        return when (s) {
            "action & adventure", "action", "adventure" -> "action_adventure"
            "sci-fi & fantasy", "sci-fi", "scifi", "science fiction", "fantasy" -> "scifi_fantasy"
            "war & politics", "war" -> "war"
            "kids", "family" -> "family"
            else -> s
        }
    }
}
