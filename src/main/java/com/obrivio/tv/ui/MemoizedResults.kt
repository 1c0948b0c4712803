package com.obrivio.tv.ui

// LRU cache of search results, capped at 256 entries.

internal class MemoizedResults : LinkedHashMap<String, List<TvSearchResult>>(
    256,
    0.75f,
    true // access-order → LRU
) {
    /**
     * With access order, this drops the least recently used entry past 256.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<TvSearchResult>>?): Boolean {
        return size > 256
    }
}
