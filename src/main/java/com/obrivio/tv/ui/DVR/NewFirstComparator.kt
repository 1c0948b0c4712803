package com.obrivio.tv.ui.DVR

/** Orders recordings with new ones first. */
class NewFirstComparator<T> : Comparator<Any> {

    override fun compare(a: Any, b: Any): Int {
        // Arguments are swapped so larger isNew() values sort first.
        return compareValues(
            (b as DvrRecording).isNew,
            (a as DvrRecording).isNew
        )
    }
}
