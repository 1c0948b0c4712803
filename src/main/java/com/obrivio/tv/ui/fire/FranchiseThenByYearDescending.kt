/*
 * Breaks ties of another comparator by year from repository.parseYear, newest first: b's year goes
 * into ya, so a larger year sorts earlier.
 */
package com.obrivio.tv.ui.fire

private class FranchiseThenByYearDescending<T>(
    private val previous: Comparator<T>,
    private val repository: FireProviderRepository,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        val ya = repository.parseYear((b as FireContentItem).year)
        val yb = repository.parseYear((a as FireContentItem).year)
        return compareValues(ya, yb)
    }
}
