/*
 * Orders channels alphabetically by name, ignoring case by lowercasing both names in the device's
 * default locale.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.XtreamChannel

import java.util.Locale

class ChannelNameComparator<T> : Comparator<XtreamChannel> {
    override fun compare(a: XtreamChannel, b: XtreamChannel): Int =
        compareValues(a.name.lowercase(Locale.getDefault()), b.name.lowercase(Locale.getDefault()))
}
