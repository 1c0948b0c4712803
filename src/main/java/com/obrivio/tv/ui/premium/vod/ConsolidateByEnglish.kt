package com.obrivio.tv.ui.premium.vod

// "en" sorts ahead of every other language code.
class ConsolidateByEnglish<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Since false sorts before true, "en" leads and all other codes compare equal.
        return compareValues((a as String) != "en", (b as String) != "en")
    }
}
