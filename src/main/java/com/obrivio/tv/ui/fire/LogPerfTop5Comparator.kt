/*
 * Orders string-to-long entries by value, largest first, because the arguments to compareValues
 * are swapped.
 */
package com.obrivio.tv.ui.fire

import java.util.Comparator
import java.util.Map

private class LogPerfTop5Comparator : Comparator<Map.Entry<String, Long>> {
    override fun compare(
        o1: Map.Entry<String, Long>,
        o2: Map.Entry<String, Long>
    ) = compareValues(o2.value, o1.value)
}
