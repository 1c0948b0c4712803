/*
 * Orders content items by match confidence, highest first, by comparing b against a.
 */
package com.obrivio.tv.ui.fire

private class AllCategoryRowsConfidenceDescending : Comparator<FireContentItem> {
    override fun compare(a: FireContentItem, b: FireContentItem): Int =
        compareValues(b.matchConfidence, a.matchConfidence)
}
