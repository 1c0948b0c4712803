/*
 * Supplies single-TextView rows of channel names for a picker, reading shown.element on each call
 * so a swapped list shows after notifyDataSetChanged.
 */
package com.obrivio.tv.ui.DVR

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.data.cleanChannelName
import com.obrivio.tv.data.stripCountryPrefix
import com.obrivio.tv.data.stripQualityTags
import kotlin.jvm.internal.Ref

class ChannelPickerAdapter(
    private val shown: Ref.ObjectRef<List<XtreamChannel>>,
    private val activity: DvrRecordingsActivity,
    private val dm: Float,
) : BaseAdapter() {

    override fun getCount(): Int = shown.element.size

    override fun getItem(position: Int): Any = shown.element[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled TextView is reused as is; only fresh views get padding and text styling.
        val tv = (convertView as? TextView) ?: TextView(activity).apply {
            val p = channelPickerDp(dm, 12)
            setPadding(p, p, p, p)
            textSize = 15f
            setTextColor(0xFFFFFFFF.toInt())
        }
        // The name is cleaned, then its country prefix stripped, then quality tags; a missing
        // channel leaves the row blank.
        val name = shown.element.getOrNull(position)?.name
            ?.let { cleanChannelName(it) }?.let { stripCountryPrefix(it) }
            ?.let { stripQualityTags(it) }
        tv.text = name ?: ""
        return tv
    }
}
