/*
 * Supplies category rows for a picker list, each showing a cleaned category name and its channel
 * count. Count, item and row lookups all read shown.element afresh, so a caller can swap the list
 * held in the Ref and call notifyDataSetChanged to redraw. Each row is built once as a horizontal
 * LinearLayout holding two TextViews tagged text1 and text2, then recycled and refilled by those
 * ids.
 */
package com.obrivio.tv.ui.DVR

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.obrivio.tv.data.stripCountryPrefix
import com.obrivio.tv.data.stripQualityTags
import kotlin.jvm.internal.Ref

class CategoryPickerAdapter(
    private val shown: Ref.ObjectRef<List<Cat>>,
    private val activity: DvrRecordingsActivity,
    private val dm: Float,
) : BaseAdapter() {

    override fun getCount(): Int = shown.element.size

    override fun getItem(position: Int): Any = shown.element[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Only a recycled LinearLayout is reused; a null or other view type leads to building a
        // new row.
        var row = convertView as? LinearLayout
        if (row == null) {
            row = LinearLayout(activity)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(
                categoryPickerDp(dm, 12), categoryPickerDp(dm, 13),
                categoryPickerDp(dm, 12), categoryPickerDp(dm, 13),
            )
            val nameView = TextView(activity)
            nameView.id = android.R.id.text1
            nameView.textSize = 15f
            nameView.setTextColor(Color.WHITE)
            // Zero width with weight 1 gives the name all leftover space, pushing the count to the
            // right edge.
            nameView.layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f,
            )
            row.addView(nameView)
            val countView = TextView(activity)
            countView.id = android.R.id.text2
            countView.textSize = 13f
            countView.setTextColor(-0xb37a1)
            row.addView(countView)
        }
        // getOrNull makes a position past the current list render an empty row instead of
        // throwing.
        val cat = shown.element.getOrNull(position)
        row.findViewById<TextView>(android.R.id.text1).text =
            cat?.name?.let { stripCountryPrefix(it) }?.let { stripQualityTags(it) } ?: ""
        // One channel reads "1 channel"; 0 or 5 read "0 channels" and "5 channels".
        row.findViewById<TextView>(android.R.id.text2).text = cat?.channels?.size?.let {
            if (it == 1) "1 channel" else "$it channels"
        } ?: ""
        return row
    }
}
