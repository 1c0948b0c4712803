/*
 * Checks rankSearchResults and rankBrowseResults over a small fixed catalog indexed by
 * buildSearchIndex. search() splits the query on spaces, drops blank pieces and returns the ranked
 * ids, so each assertion pins both which titles match and their order.
 */
package com.obrivio.tv.ui.fire

import org.junit.Assert.assertEquals
import org.junit.Test

/** The ranking behind the Fire search and browse search. */
class SearchRankingTest {
    private fun item(id: String, title: String, overview: String = "", year: String = "") =
        FireContentItem(id = id, title = title, type = FireContentType.MOVIE, overview = overview, year = year)

    private val catalog = listOf(
        item("1", "The Long Road", "Two brothers cross the country.", "2024"),
        item("2", "Road House", "A bouncer takes a job.", "1989"),
        item("3", "Spider-Man: Home", "A hero at home.", "2021"),
        item("4", "Laugh Track", "A writer loses his humour.", "2025"),
    )

    /**
     * Repeated spaces give empty pieces, which the filter drops before ranking.
     */
    private fun search(q: String) = rankSearchResults(q, buildSearchIndex(catalog), q.split(' ').filter { it.isNotBlank() }).map { it.id }

    @Test fun prefixBeatsContainsAndPunctuationIsIgnored() {
        // Road House starts with road and so ranks ahead of The Long Road, which only contains it.
        // The query spider man still finds Spider-Man: Home despite the hyphen and the colon.
        assertEquals(listOf("2", "1"), search("road"))
        assertEquals(listOf("3"), search("spider man"))
    }

    @Test fun tokensMatchOverviewAndYearAndNothingMatchesAMissingTitle() {
        assertEquals(listOf("1"), search("brothers 2024"))
        assertEquals(emptyList<String>(), search("no such film"))
    }

    @Test fun browseKeepsUpToFortyAndSearchTwenty() {
        // Fifty titles all starting with Road, more than either cap.
        val many = (1..50).map { item("$it", "Road $it") }
        val index = buildSearchIndex(many)
        assertEquals(20, rankSearchResults("road", index, listOf("road")).size)
        assertEquals(40, rankBrowseResults("road", index, listOf("road")).size)
    }
}
