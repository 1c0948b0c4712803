/*
 * Groups EPG title hits by their exact, case-sensitive title, so Kotlin grouping operations like
 * eachCount can aggregate them.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.guide.EpgDatabase

class TitleHitGrouping(private val source: Iterable<EpgDatabase.TitleHit>) :
    Grouping<EpgDatabase.TitleHit, String> {
    override fun sourceIterator(): Iterator<EpgDatabase.TitleHit> =
        source.iterator()

    override fun keyOf(element: EpgDatabase.TitleHit): String {
        return element.title
    }
}
