/*
 * Builds a lookup from trimmed category id to one channel's logo, replacing the whole map on each
 * rebuild so that iconFor and size read either the old map or the new one.
 */
package com.obrivio.tv.data

/**
 * Maps provider `category_id` -> a representative channel logo (`stream_icon`).
 */
object CategoryAnimatedIcons {
    /**
     * Volatile so that a map swapped in by rebuild on one thread is seen by readers on other
     * threads.
     */
    @Volatile
    private var byCategoryId: Map<String, String> = emptyMap()

    fun rebuild(channels: List<XtreamChannel>) {
        if (channels.isEmpty()) {
            byCategoryId = emptyMap()
            return
        }

        // Prefer the lowest positive channel number within each category as a stable "icon".
        val best = LinkedHashMap<String, XtreamChannel>(64)
        for (c in channels) {
            val cid = c.categoryId.trim()
            if (cid.isBlank()) continue
            if (c.streamIcon.isBlank()) continue
            val cur = best[cid]
            if (cur == null) {
                best[cid] = c
            } else {
                val curNum = cur.num
                val newNum = c.num
                // Existing num 0 and new 5 means replace; existing 3 and new 7 means keep; ties
                // keep the first seen.
                if (newNum > 0 && (curNum <= 0 || newNum < curNum)) best[cid] = c
            }
        }

        byCategoryId = best.mapValues { it.value.streamIcon }
    }

    fun iconFor(categoryId: String): String? {
        if (categoryId.isBlank()) return null
        // The id is not trimmed here, unlike the stored keys, so " 12" misses.
        return byCategoryId[categoryId]?.takeIf { it.isNotBlank() }
    }

    fun size(): Int = byCategoryId.size
}
