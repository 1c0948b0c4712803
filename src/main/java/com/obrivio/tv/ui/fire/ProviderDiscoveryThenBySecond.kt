/*
 * Wraps another discovery-hit comparator and breaks its ties by the second element, lowercased and
 * ascending.
 */
package com.obrivio.tv.ui.fire

private class ProviderDiscoveryThenBySecond<A>(
    private val previous: Comparator<Triple<A, String, ProviderDiscoveryCategoryHit>>,
) : Comparator<Triple<A, String, ProviderDiscoveryCategoryHit>> {
    override fun compare(
        a: Triple<A, String, ProviderDiscoveryCategoryHit>,
        b: Triple<A, String, ProviderDiscoveryCategoryHit>,
    ): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        // Lowercasing makes "Drama" and "drama" compare as equal instead of splitting them by
        // letter case.
        return compareValues(a.second.lowercase(), b.second.lowercase())
    }
}
