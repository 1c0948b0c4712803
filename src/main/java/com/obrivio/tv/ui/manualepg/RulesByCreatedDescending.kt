/*
 * Sorts follow rules by createdMs, largest first, through an untyped comparator.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.FollowRuleStore

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Newest rules first. */
internal class RulesByCreatedDescending : Comparator<Any?> {
    /**
     * Passing b before a reverses the order; equal timestamps give zero, and any non-rule value
     * fails the cast.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as FollowRuleStore.Rule).createdMs,
        (a as FollowRuleStore.Rule).createdMs,
    )
}
