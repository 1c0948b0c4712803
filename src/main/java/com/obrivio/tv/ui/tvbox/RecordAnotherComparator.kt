package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.XtreamChannel

/** "Record another" ordering: ascending by each channel's rank, which depends on the
 * captured favourites and the watched channel id. */
class RecordAnotherComparator(
    private val favIds: Set<String>,
    private val watchedId: String,
) : Comparator<XtreamChannel> {
    /**
     * A lower rank sorts first. Equal ranks compare as 0, so a stable sort keeps their incoming
     * order.
     */
    override fun compare(a: XtreamChannel, b: XtreamChannel): Int = compareValues(
        TvBoxHomeActivity.recordAnotherChannelRank(favIds, watchedId, a),
        TvBoxHomeActivity.recordAnotherChannelRank(favIds, watchedId, b),
    )
}
