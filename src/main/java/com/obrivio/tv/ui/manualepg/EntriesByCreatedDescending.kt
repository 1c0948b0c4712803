/*
 * Sorts manual-EPG entries by createdMs, largest first, through an untyped comparator.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.ManualEpgStore

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Newest entries first. */
internal class EntriesByCreatedDescending : Comparator<Any?> {
    /**
     * Passing b before a reverses the order; equal timestamps give zero, and any non-entry value
     * fails the cast.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as ManualEpgStore.Entry).createdMs,
        (a as ManualEpgStore.Entry).createdMs,
    )
}
