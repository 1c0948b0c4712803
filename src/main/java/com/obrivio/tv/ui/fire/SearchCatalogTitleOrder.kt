/*
 * Orders catalog items by title, ignoring letter case, in ascending order.
 */
package com.obrivio.tv.ui.fire

private class SearchCatalogTitleOrder : Comparator<FireContentItem> {
    override fun compare(a: FireContentItem, b: FireContentItem): Int =
        compareValues(a.title.lowercase(), b.title.lowercase())
}
