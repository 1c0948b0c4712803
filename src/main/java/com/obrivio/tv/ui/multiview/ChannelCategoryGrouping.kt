/*
 * Supplies Kotlin's Grouping API: sourceIterator walks the iterable, and keyOf keys each element
 * by its XtreamChannel categoryId.
 */
package com.obrivio.tv.ui.multiview

import com.obrivio.tv.data.XtreamChannel
import kotlin.collections.Grouping

class ChannelCategoryGrouping<T, K>(
    private val source: Iterable<T>
) : Grouping<T, K> {
    override fun sourceIterator(): Iterator<T> = source.iterator()
    /**
     * Elements that are not XtreamChannel make this cast throw.
     */
    override fun keyOf(element: T): K =
        @Suppress("UNCHECKED_CAST") (element as XtreamChannel).categoryId as K
}
