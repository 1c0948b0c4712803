/*
 * Breaks ties of another comparator by lowercased title, ascending; both arguments are cast to
 * FireContentItem, so T must be that type.
 */
package com.obrivio.tv.ui.fire

private class FranchiseThenByTitle<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        val ta = (a as FireContentItem).title.lowercase()
        val tb = (b as FireContentItem).title.lowercase()
        return compareValues(ta, tb)
    }
}
