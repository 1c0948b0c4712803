package com.obrivio.tv.ui.DVR

/** Orders recordings with new ones first. */
class NewFirstComparator<T> : Comparator<Any> {

    override fun compare(o: Any, o1: Any): Int {
        // Arguments are swapped so larger isNew() values sort first.
        return compareValues(
            (o1 as DvrRecording).isNew,
            (o as DvrRecording).isNew
        )
    }
}
