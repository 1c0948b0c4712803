/*
 * Orders row triples by their first element, largest first, because b.first is compared against
 * a.first.
 */
package com.obrivio.tv.ui.fire

private class AllCategoryRowsByFirstDescending<T : Comparable<T>> : Comparator<Triple<T, String, List<FireContentItem>>> {
    override fun compare(
        a: Triple<T, String, List<FireContentItem>>,
        b: Triple<T, String, List<FireContentItem>>,
    ): Int = compareValues(b.first, a.first)
}
