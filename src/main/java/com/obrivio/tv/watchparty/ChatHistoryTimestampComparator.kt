/*
 * Orders pairs ascending by the timestamp in their JSONObject; the first element is ignored.
 */
package com.obrivio.tv.watchparty

import kotlin.comparisons.compareValues

import org.json.JSONObject

internal class ChatHistoryTimestampComparator : Comparator<Pair<*, JSONObject>> {
    /**
     * A missing timestamp counts as 0.
     */
    override fun compare(left: Pair<*, JSONObject>, right: Pair<*, JSONObject>) =
        compareValues(
            left.second.optLong("timestamp", 0L),
            right.second.optLong("timestamp", 0L)
        )
}
