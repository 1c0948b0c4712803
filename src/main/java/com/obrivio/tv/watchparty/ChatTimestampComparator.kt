/*
 * Orders pairs ascending by the JSON second element's timestamp, missing timestamps counting as
 * zero.
 */
package com.obrivio.tv.watchparty

import org.json.JSONObject

internal class ChatTimestampComparator<T> : Comparator<Pair<T, JSONObject>> {
    override fun compare(o1: Pair<T, JSONObject>, o2: Pair<T, JSONObject>): Int =
        o1.second.optLong("timestamp", 0).compareTo(o2.second.optLong("timestamp", 0))
}
