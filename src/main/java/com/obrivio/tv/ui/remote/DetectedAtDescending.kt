/*
 * Sorts notification entries newest first by passing b before a to compareValues, so a later
 * detectedAt comes ahead.
 */
package com.obrivio.tv.ui.remote

import com.obrivio.tv.ui.SeriesEpisodeNotificationStore
import kotlin.comparisons.compareValues

class DetectedAtDescending : Comparator<SeriesEpisodeNotificationStore.Entry> {
    override fun compare(a: SeriesEpisodeNotificationStore.Entry, b: SeriesEpisodeNotificationStore.Entry): Int {
        return compareValues(b.detectedAt, a.detectedAt)
    }
}
