/*
 * Orders channels with a non-blank EPG channel id first; channels within the same group compare
 * equal.
 */
package com.obrivio.tv.guide

import com.obrivio.tv.data.XtreamChannel

class EpgChannelIdDescending : Comparator<XtreamChannel> {

    override fun compare(
        a: XtreamChannel,
        b: XtreamChannel
    ): Int {

        val aHasId = !a.epgChannelId.isBlank()

        val bHasId = !b.epgChannelId.isBlank()

        return bHasId.compareTo(aHasId)
    }
}
