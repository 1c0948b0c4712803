package com.obrivio.tv.data

import android.content.Context

/**
 * Full Demo Mode — an opt-in, purely cosmetic mode that re-skins the catalog.
 * When [enabled], channels are sorted into themed collections with generic
 * names ("Sports One", "News 24", …) using the provider's own live channel
 * list, and categories are renamed to generic ones ("Popular", "Sports", …).
 *
 * It only renames/regroups what it is given and returns copies; turning it off
 * returns the real data unchanged.
 *
 * Gated behind the demo_mode preference.
 */
object DemoMode {

    /**
     * Any failure reading the preference counts as off, so the real catalog is shown.
     */
    fun enabled(ctx: Context): Boolean =
        runCatching { AppPreferences.get(ctx).demoMode }.getOrDefault(false)

    // ─── Categories are renamed by position; past the end of the pool they
    // become "Collection N". ───
    private val CATEGORY_POOL = listOf(
        "Popular", "Entertainment", "Movies & Premieres", "Sports", "News",
        "Kids & Family", "Music", "Lifestyle", "Documentaries", "International",
    )

    fun mapCategories(ctx: Context, cats: List<XtreamCategory>): List<XtreamCategory> {
        // An empty list is returned as is, without copying.
        if (!enabled(ctx) || cats.isEmpty()) return cats
        return cats.mapIndexed { index, c ->
            val name = CATEGORY_POOL.getOrElse(index) { "Collection ${index - CATEGORY_POOL.size + 1}" }
            c.copy(name = name, originalName = c.name)
        }
    }

    /**
     * Both inner calls check the flag again, so this early return only skips copying the entry.
     */
    fun mapEntry(ctx: Context, e: GuideCacheEntry): GuideCacheEntry {
        if (!enabled(ctx)) return e
        return e.copy(
            categories = mapCategories(ctx, e.categories),
            channels = mapChannels(ctx, e.channels),
        )
    }

    fun mapChannels(ctx: Context, channels: List<XtreamChannel>): List<XtreamChannel> {
        if (!enabled(ctx) || channels.isEmpty()) return channels

        val counters = HashMap<String, Int>()
        fun nextName(pool: List<String>, fallbackRoot: String): String {
            // Counters are keyed by the fallback root, so each bucket numbers its names
            // separately. The merge result minus one gives a zero-based index. For Kids (pool of
            // 4), the 5th channel has n=4 and gets "Kids One". The 18th has n=17, which is past
            // the twelve numerals, so it gets "Kids 14".
            val n = counters.merge(fallbackRoot, 1) { a, _ -> a + 1 }!! - 1
            return if (n < pool.size) pool[n] else "$fallbackRoot ${NUMERALS.getOrElse(n - pool.size) { (n - pool.size + 1).toString() }}"
        }

        return channels.map { ch ->
            val bucket = BUCKETS.firstOrNull { it.match.containsMatchIn(ch.name) }
            val displayName = if (bucket != null)
                nextName(bucket.names, bucket.more)
            else
                nextName(GENERIC, "Hudson")

            // The original name is kept in originalName, so the real channel can still be
            // identified.
            ch.copy(
                name = displayName,
                // Drop the provider logo and keep the real name alongside.
                streamIcon = "",
                originalName = ch.name,
            )
        }
    }

    private data class Bucket(val match: Regex, val names: List<String>, val more: String)

    // Heuristic, provider-agnostic theming by the channel's existing name.
    private val BUCKETS: List<Bucket> = listOf(
        Bucket(
            Regex("(?i)sport|espn|nfl|nba|mlb|nhl|fight|golf|soccer|futbol|racing|bein"),
            listOf("Sports One", "Sports Two", "Sports Arena", "The Big Game", "Field Pass"),
            "Sports",
        ),
        Bucket(
            Regex("(?i)news|cnn|msnbc|cnbc|bbc|weather|c-span"),
            listOf("News 24", "World News", "The Newsroom", "Daybreak", "Metro News"),
            "News",
        ),
        Bucket(
            Regex("(?i)movie|cinema|hbo|max|showtime|starz|epix|mgm|paramount|film"),
            listOf("Hudson Cinema", "Movie House", "Premiere", "Silver Screen", "Late Feature"),
            "Cinema",
        ),
        Bucket(
            Regex("(?i)kids|cartoon|nick|disney|toon|pbs kids|boomerang"),
            listOf("Kids Zone", "Toon Town", "Storytime", "Playhouse"),
            "Kids",
        ),
        Bucket(
            Regex("(?i)music|mtv|vevo|vh1"),
            listOf("Music Now", "The Mix", "Soundstage"),
            "Music",
        ),
        Bucket(
            Regex("(?i)food|cook|hgtv|travel|discovery|history|nature|geo|animal"),
            listOf("Discover TV", "The Explorer", "Home & Away", "Wild Life", "Kitchen 5"),
            "Life",
        ),
    )

    private val GENERIC = listOf(
        "Hudson One", "Hudson Two", "Hudson Three", "City TV", "Skyline",
        "The Local", "Riverside", "Uptown TV", "Grand Avenue", "Beacon",
    )

    // Suffixes for names past the end of a pool; beyond these a plain number is used.
    private val NUMERALS = arrayOf("One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten", "Eleven", "Twelve")
}
