/*
 * Orders follow rules by their title, lowercased with the device's default locale, for any caller
 * that takes a Comparator.
 */
package com.obrivio.tv.ui.DVR

import com.obrivio.tv.data.FollowRuleStore
import java.util.Locale

/** Sort follow-rules by title (case-insensitive). */
private class RuleTitleComparator : Comparator<FollowRuleStore.Rule> {
    /**
     * Both titles are lowercased first, so "News" and "news" compare equal and return 0.
     */
    override fun compare(a: FollowRuleStore.Rule, b: FollowRuleStore.Rule): Int =
        compareValues(a.title.lowercase(Locale.getDefault()), b.title.lowercase(Locale.getDefault()))
}
