/*
 * Holds a fixed, ordered list of moods and looks them up by key, with wrap-around stepping so a
 * selector can cycle through them in list order.
 */
package com.obrivio.tv.ui.premium.vod

/**
 * The selectable moods, each mapped to genre keywords; the surprise entry has no genres.
 */
object MoodCatalog {
    data class Mood(
        val key: String,
        val icon: String,
        val label: String,
        val genres: List<String>,
        val surprise: Boolean = false,
    )

    /**
     * List order is the cycling order for next and prev; some genres, such as "thriller",
     * "mystery" and "war", belong to two moods.
     */
    val ALL: List<Mood> = listOf(
        Mood("feelgood", "😌", "Feel-Good", listOf("comedy", "family", "romance", "music")),
        Mood("dark",     "🌙", "Dark",      listOf("thriller", "horror", "crime", "mystery")),
        Mood("mind",     "🧠", "Mind-Bender", listOf("science fiction", "sci-fi", "mystery", "fantasy")),
        Mood("prestige", "🎬", "Prestige",  listOf("drama", "history", "war", "documentary")),
        Mood("thrills",  "🔥", "Thrills",   listOf("action", "adventure", "thriller", "war")),
        Mood("surprise", "🎲", "Surprise Me", emptyList(), surprise = true),
    )

    /**
     * Returns null both for a null key and for a key not in the list.
     */
    fun byKey(key: String?): Mood? = key?.let { k -> ALL.firstOrNull { it.key == k } }

    /** Next/previous in [ALL] (wraps); an unknown key gives the first/last mood. */
    fun next(key: String?): Mood { val i = ALL.indexOfFirst { it.key == key }; return ALL[if (i < 0) 0 else (i + 1) % ALL.size] }
    /**
     * Adding ALL.size keeps the index non-negative: from "feelgood" (i = 0), (0 - 1 + 6) % 6 = 5
     * gives "surprise".
     */
    fun prev(key: String?): Mood { val i = ALL.indexOfFirst { it.key == key }; return ALL[if (i < 0) ALL.lastIndex else (i - 1 + ALL.size) % ALL.size] }
}
