package com.obrivio.tv.ui

import com.obrivio.tv.data.VodItem

/** The library's search: titles of the loaded items, then the secondary provider index. */
internal object VodLibraryFilter {
    /** Items whose title holds every word of the query, ignoring case. */
    fun primaryFiltered(items: List<VodItem>, query: String): List<VodItem> {
        val words = query.lowercase().split(' ').filter { it.isNotBlank() }
        if (words.isEmpty()) return items
        return items.filter { item -> val name = item.name.lowercase(); words.all { name.contains(it) } }
    }

    /** Matches from the secondary index of the current mode's stream type (SecondaryMatches.kt). */
    suspend fun secondaryMatches(activity: VodLibraryActivity, query: String): List<VodItem> =
        activity.secondaryMatches(query)
}
