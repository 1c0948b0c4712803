/*
 * Groups strings by the string itself, so an aggregation collects equal strings into one group.
 */
package com.obrivio.tv.ui.fire

private class RecommendedGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
