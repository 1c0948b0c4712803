/*
 * Wraps another triple comparator and breaks its ties by the row name, ascending and
 * case-sensitive.
 */
package com.obrivio.tv.ui.fire

private class AllCategoryRowsThenBySecond<A>(
    private val previous: Comparator<Triple<A, String, List<FireContentItem>>>,
) : Comparator<Triple<A, String, List<FireContentItem>>> {
    override fun compare(
        a: Triple<A, String, List<FireContentItem>>,
        b: Triple<A, String, List<FireContentItem>>,
    ): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        // Only reached on a tie, so the name never overrides the order from previous.
        return compareValues(a.second, b.second)
    }
}
