package com.obrivio.tv.ui.fire

import android.content.Context
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.ui.remote.CuratedMoviesEngine
import java.util.Locale
import kotlin.math.max

class FireProviderRepository(context: Context) {

    private val appContext = context.applicationContext

    private val NON_ENGLISH_CODES: Set<String>

    companion object {
        // Reads the enrichment service's pattern on every access rather than holding a copy.
        private val PROVIDER_PREFIX_RE: Regex
            get() = FireTmdbEnrichmentService.PROVIDER_PREFIX_RE
    }

    // -------------------------------------------------------------------------
    // Rows
    // -------------------------------------------------------------------------

    private fun buildFranchiseRows(
        type: FireContentType,
        items: List<FireContentItem>,
        maxRows: Int
    ): List<FireRowSection> {
        if (items.isEmpty() || maxRows <= 0) return emptyList()
        val scoped = items.filter { it.type == type }
        if (scoped.isEmpty()) return emptyList()

        val collections = if (type == FireContentType.MOVIE) {
            listOf(
                "Star Trek" to listOf("star trek"),
                "Star Wars" to listOf("star wars"),
                "Marvel" to listOf("marvel", "avengers"),
                "Harry Potter" to listOf("harry potter", "fantastic beasts"),
                "James Bond" to listOf("james bond", "007"),
                "Mission: Impossible" to listOf("mission impossible"),
                "Fast Saga" to listOf("fast furious", "fast and furious"),
                "Lord of the Rings" to listOf("lord of the rings", "hobbit")
            )
        } else {
            listOf(
                "Star Trek" to listOf("star trek"),
                "Law & Order" to listOf("law order", "law and order"),
                "NCIS" to listOf("ncis"),
                "CSI" to listOf("csi"),
                "Chicago" to listOf("chicago fire", "chicago pd", "chicago med"),
                "FBI" to listOf("fbi", "most wanted", "international"),
                "Yellowstone" to listOf("yellowstone", "1883", "1923"),
                "Power" to listOf("power", "ghost", "raising kanan", "force")
            )
        }

        val result = ArrayList<FireRowSection>(maxRows)
        val used = HashSet<String>()
        // Collections are tried in list order, and an item joins only the first franchise that
        // claims it.
        for ((title, keywords) in collections) {
            val matches = scoped
                .filter { item ->
                    val haystack = normalizeFamilyText("${item.title} ${item.sourceTitle}")
                    // The test is a plain substring match on normalized text, so "power" also
                    // matches any title containing it, such as "superpower".
                    keywords.any { key -> haystack.contains(normalizeFamilyText(key)) }
                }
                .distinctBy { it.id }
            // A franchise needs at least 3 matches before and after removing already-used items,
            // or no row is made.
            if (matches.size < 3) continue
            val refs = matches
                .sortedWith(
                    compareByDescending<FireContentItem> { it.matchConfidence }
                        .thenByDescending { parseYear(it.year) }
                        .thenBy { it.title.lowercase(Locale.ROOT) }
                )
                .filter { used.add(it.id) }
                .take(20)
            if (refs.size < 3) continue
            result += FireRowSection(
                if (type == FireContentType.MOVIE) FireRowType.MOVIE_GENRES else FireRowType.TV_GENRES,
                title,
                refs
            )
            if (result.size >= maxRows) break
        }
        return result
    }

    /**
     * Folds case and punctuation so keywords match the title as shown, e.g. "Law & Order: SVU"
     * becomes "law and order svu".
     */
    private fun normalizeFamilyText(raw: String): String {
        val scoped = raw.lowercase(Locale.ROOT)
            .replace("&", " and ")
        return scoped.replace(Regex("[^a-z0-9]+"), " ").trim().replace(Regex("\\s+"), " ")
    }

    // -------------------------------------------------------------------------
    // Filtering & menu pools
    // -------------------------------------------------------------------------

    /**
     * Returns true when the VOD category name starts with a non-English language code.
     * Handles prefix patterns like "XX:", "XX|", "XX ...", "[XX]" and "(XX)".
     */
    private fun isNonEnglishCategory(name: String): Boolean {
        if (name.isBlank()) return false
        val upper = name.trim().uppercase(Locale.ROOT)
        if (NON_ENGLISH_CODES.isEmpty()) return false
        // Entries in NON_ENGLISH_CODES must be uppercase, because they are compared against
        // uppercased text.
        return NON_ENGLISH_CODES.any { prefix ->
            upper.startsWith("$prefix:") ||
            upper.startsWith("$prefix|") ||
            (upper.startsWith("$prefix ") && upper.length > prefix.length + 1) ||
            upper.startsWith("[$prefix]") ||
            upper.startsWith("($prefix)")
        }
    }

    /**
     * Returns true when the title starts with a non-English language prefix like
     * "XX|", "XX: " or "XX - ".
     */
    private fun hasNonEnglishTitlePrefix(title: String): Boolean {
        if (title.isBlank()) return false
        val upper = title.trim().uppercase(Locale.ROOT)
        if (NON_ENGLISH_CODES.isEmpty()) return false
        // Titles need a stricter pattern than categories: a colon must be followed by a space, and
        // a bare "XX " prefix does not count.
        return NON_ENGLISH_CODES.any { prefix ->
            upper.startsWith("$prefix|") ||
            upper.startsWith("$prefix: ") ||
            upper.startsWith("$prefix - ")
        }
    }

    /**
     * Checks whether a raw [VodItem] should pass the English-only filter.
     * Looks up the category name via [categoryNameMap] and also checks the item title.
     */
    internal fun isEnglishVodItem(
        item: VodItem,
        categoryNameMap: Map<String, String>
    ): Boolean {
        // A missing or unknown category id yields an empty name, so only the title prefix can
        // reject the item.
        val catName = categoryNameMap[item.categoryId.trim()].orEmpty()
        if (isNonEnglishCategory(catName)) return false
        if (hasNonEnglishTitlePrefix(item.name)) return false
        return true
    }

    /**
     * Checks whether a [FireContentItem] should pass the English-only filter.
     * Uses the category name and the item's raw title.
     */
    internal fun isEnglishFireItem(
        item: FireContentItem,
        categoryNameMap: Map<String, String>
    ): Boolean {
        val catName = categoryNameMap[item.categoryId.trim()].orEmpty()
        if (isNonEnglishCategory(catName)) return false
        if (hasNonEnglishTitlePrefix(item.title)) return false
        return true
    }

    /**
     * Keeps only the [movieItems] and [seriesItems] that pass [isMenuSafeItem].
     */
    private fun buildMenuPools(
        movieItems: List<FireContentItem>,
        seriesItems: List<FireContentItem>
    ): MenuPools {
        return MenuPools(
            movieItems.filter { isMenuSafeItem(it) },
            seriesItems.filter { isMenuSafeItem(it) }
        )
    }

    private fun isMenuSafeItem(item: FireContentItem): Boolean {
        // Items with no TMDB id are always kept. Matched items need a confidence of at least 0.62.
        if (item.tmdbId.trim().isBlank()) return true
        return item.matchConfidence >= 0.62
    }

    internal fun buildTrendingMovies(
        movieItems: List<FireContentItem>,
        limit: Int = 40
    ): List<FireContentItem> {
        if (movieItems.isEmpty()) return emptyList()

        val byKey = movieItems.associateBy { it.id }
        // If loading curated data fails, the result falls back to the popular and top-rated
        // rankings.
        val provider = runCatching {
            CuratedMoviesEngine.getCuratedMoviesJson(appContext)
        }.getOrNull()
        val curatedItems = mutableListOf<FireContentItem>()
        val curatedArray = provider?.optJSONArray("items")
        if (curatedArray != null) {
            for (index in 0 until curatedArray.length()) {
                val row = curatedArray.optJSONObject(index) ?: continue
                val id = row.optString("id").trim()
                if (id.isBlank()) continue
                // Curated ids not present in movieItems are skipped. Order follows the curated
                // file.
                byKey[id]?.let { curatedItems += it }
                if (curatedItems.size >= limit) break
            }
        }

        // Insertion order is preserved, so curated items come first, then popular, then top-rated.
        // putIfAbsent keeps each item in its earliest slot.
        val seen = LinkedHashMap<String, FireContentItem>()
        for (item in curatedItems) {
            seen[item.id] = item
        }
        for (item in buildPopularMovies(movieItems, limit)) {
            seen.putIfAbsent(item.id, item)
        }
        // Fill remaining slots with top-rated items.
        for (item in buildTopRatedMovies(movieItems, limit)) {
            seen.putIfAbsent(item.id, item)
        }
        return if (seen.isNotEmpty()) seen.values.take(limit) else movieItems.take(limit)
    }

    internal fun buildPopularMovies(
        movieItems: List<FireContentItem>,
        limit: Int = 40
    ): List<FireContentItem> {
        if (movieItems.isEmpty()) return emptyList()
        return takeTop(
            items = movieItems,
            limit = limit,
            comparator = Comparator { a, b ->
                val byConfidence = b.matchConfidence.compareTo(a.matchConfidence)
                if (byConfidence != 0) byConfidence else a.title.compareTo(b.title, ignoreCase = true)
            }
        )
    }

    internal fun buildTopRatedMovies(
        movieItems: List<FireContentItem>,
        limit: Int = 40
    ): List<FireContentItem> {
        if (movieItems.isEmpty()) return emptyList()
        return takeTop(
            items = movieItems,
            limit = limit,
            comparator = Comparator { a, b ->
                val byRating = parseRating(b.rating).compareTo(parseRating(a.rating))
                if (byRating != 0) return@Comparator byRating
                val byYear = parseYear(b.year).compareTo(parseYear(a.year))
                if (byYear != 0) return@Comparator byYear
                a.title.compareTo(b.title, ignoreCase = true)
            }
        )
    }

    internal fun buildTrendingTv(
        seriesItems: List<FireContentItem>,
        limit: Int = 40
    ): List<FireContentItem> {
        if (seriesItems.isEmpty()) return emptyList()
        return takeTop(
            items = seriesItems,
            limit = limit,
            comparator = Comparator { a, b ->
                val byConfidence = b.matchConfidence.compareTo(a.matchConfidence)
                if (byConfidence != 0) return@Comparator byConfidence
                // This ranks by the length of the runtimeOrSeasons text, not its number. For
                // example, "10 Seasons" (10 chars) ranks above "2 Seasons" (9 chars).
                val bySeasons = b.runtimeOrSeasons.length.compareTo(a.runtimeOrSeasons.length)
                if (bySeasons != 0) return@Comparator bySeasons
                val byYear = parseYear(b.year).compareTo(parseYear(a.year))
                if (byYear != 0) return@Comparator byYear
                a.title.compareTo(b.title, ignoreCase = true)
            }
        )
    }

    internal fun buildPopularTv(
        seriesItems: List<FireContentItem>,
        limit: Int = 40
    ): List<FireContentItem> {
        if (seriesItems.isEmpty()) return emptyList()
        return takeTop(
            items = seriesItems,
            limit = limit,
            comparator = Comparator { a, b ->
                val byConfidence = b.matchConfidence.compareTo(a.matchConfidence)
                if (byConfidence != 0) byConfidence else a.title.compareTo(b.title, ignoreCase = true)
            }
        )
    }

    internal fun buildTopRatedTv(
        seriesItems: List<FireContentItem>,
        limit: Int = 40
    ): List<FireContentItem> {
        if (seriesItems.isEmpty()) return emptyList()
        return takeTop(
            items = seriesItems,
            limit = limit,
            comparator = Comparator { a, b ->
                val byRating = parseRating(b.rating).compareTo(parseRating(a.rating))
                if (byRating != 0) return@Comparator byRating
                val byYear = parseYear(b.year).compareTo(parseYear(a.year))
                if (byYear != 0) return@Comparator byYear
                a.title.compareTo(b.title, ignoreCase = true)
            }
        )
    }

    private fun takeTop(
        items: List<FireContentItem>,
        limit: Int,
        comparator: Comparator<FireContentItem>
    ): List<FireContentItem> {
        if (limit <= 0 || items.isEmpty()) return emptyList()
        // The list holds at most limit items, sorted by comparator, plus one briefly after an
        // insert.
        val bounded = ArrayList<FireContentItem>(max(8, limit))
        for (item in items) {
            if (bounded.isEmpty()) {
                bounded += item
                continue
            }
            // A miss gives (-insertion point - 1), turned back into the insertion point. Among
            // items that compare equal, any matching index may come back, so their order is not
            // kept.
            val insertAt = bounded.binarySearch(item, comparator).let { idx ->
                if (idx >= 0) idx else (-idx - 1)
            }
            // With limit 3 and ratings [9, 7, 5], an 8 lands at index 1, giving [9, 8, 7, 5], and
            // the 5 is dropped. A 4 lands at index 3, which is not below limit, so it is skipped.
            if (insertAt < limit) {
                bounded.add(insertAt, item)
                if (bounded.size > limit) bounded.removeAt(bounded.lastIndex)
            } else if (bounded.size < limit) {
                bounded += item
            }
        }
        return bounded
    }

    /**
     * Blank or non-numeric ratings count as 0 and sort last in descending order.
     */
    private fun parseRating(raw: String): Float {
        return raw.trim().toFloatOrNull() ?: 0f
    }

    /**
     * Blank or non-numeric years count as 0, so undated items sort after dated ones.
     */
    internal fun parseYear(raw: String): Int {
        return raw.trim().toIntOrNull() ?: 0
    }

}
