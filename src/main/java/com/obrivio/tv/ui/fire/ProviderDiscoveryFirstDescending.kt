/*
 * Orders discovery-hit triples by their first element in descending order, by comparing b.first
 * against a.first.
 */
package com.obrivio.tv.ui.fire

private class ProviderDiscoveryFirstDescending<T : Comparable<T>> :
    Comparator<Triple<T, String, ProviderDiscoveryCategoryHit>> {

    override fun compare(
        a: Triple<T, String, ProviderDiscoveryCategoryHit>,
        b: Triple<T, String, ProviderDiscoveryCategoryHit>,
    ): Int = compareValues(b.first, a.first)
}
