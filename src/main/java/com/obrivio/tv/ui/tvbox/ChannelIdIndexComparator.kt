package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.XtreamChannel
import java.util.Comparator

// Orders channels by their stream id's position in idIndex; unknown ids go last.
class ChannelIdIndexComparator<T>(
    private val idIndex: Map<String, Int>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Ids missing from idIndex map to Int.MAX_VALUE, so they tie and sort after all indexed
        // channels.
        val ai = idIndex[(a as XtreamChannel).streamId] ?: Int.MAX_VALUE
        val bi = idIndex[(b as XtreamChannel).streamId] ?: Int.MAX_VALUE
        return compareValues(ai, bi)
    }
}
