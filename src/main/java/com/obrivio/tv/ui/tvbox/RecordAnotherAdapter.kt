/*
 * Renders each channel of the picker's current list as one TextView row. It reads the list through
 * the shared ref on every call, so when the filter watcher swaps the ref's element and calls
 * notifyDataSetChanged, the count and rows follow the new list. Favourites are found by id in
 * favIds, and the provider label is looked up through the activity.
 */
package com.obrivio.tv.ui.tvbox

import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.obrivio.tv.data.XtreamChannel
import kotlin.jvm.internal.Ref

/** Adapter for the "Record another" picker. Plain TextViews: a gold star marks favourites, and a
 * dimmer provider label follows the name after the bullet when there is one. */
class RecordAnotherAdapter(
    private val shown: Ref.ObjectRef<List<XtreamChannel>>,
    private val activity: TvBoxHomeActivity,
    private val favIds: Set<String>,
    private val dens: Float,
    private val provLabel: HashMap<String, String>,
) : BaseAdapter() {
    /**
     * Count and items come from the ref's current element, not from a copy taken at construction.
     */
    override fun getCount(): Int = shown.element.size
    override fun getItem(p: Int): Any = shown.element[p]
    override fun getItemId(p: Int): Long = p.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled TextView keeps its padding and size; only a newly created view gets the 12dp
        // padding and 15sp text.
        val tv = (convertView as? TextView) ?: TextView(activity).apply {
            setPadding(
                TvBoxHomeActivity.recordAnotherChannelDp(dens, 12),
                TvBoxHomeActivity.recordAnotherChannelDp(dens, 12),
                TvBoxHomeActivity.recordAnotherChannelDp(dens, 12),
                TvBoxHomeActivity.recordAnotherChannelDp(dens, 12),
            )
            textSize = 15f
        }
        // getOrNull gives an empty row instead of throwing when the position is past the end of
        // the current list.
        val ch = shown.element.getOrNull(position)
        if (ch == null) {
            tv.text = ""
        } else {
            val isFav = ch.id in favIds
            val label = TvBoxHomeActivity.recordAnotherChannelLabelOf(provLabel, activity, ch)
            val sb = SpannableStringBuilder()
            if (isFav) {
                val star = "★ "
                sb.append(star)
                sb.setSpan(ForegroundColorSpan(0xFFFFD55A.toInt()), 0, star.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // The name span starts after the star, for example at offset 2 for a favourite and 0
            // otherwise.
            val nameStart = sb.length
            sb.append(ch.name)
            sb.setSpan(ForegroundColorSpan(0xFFFFFFFF.toInt()), nameStart, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (!label.isNullOrBlank()) {
                val labelStart = sb.length
                sb.append("   ·  $label")
                sb.setSpan(ForegroundColorSpan(0xFF8FA6D8.toInt()), labelStart, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The label part is dimmer blue at 82% size; for example, a non-favourite "News"
                // with label "Sat" becomes "News   ·  Sat", with the label spans running from 4 to
                // the end.
                sb.setSpan(RelativeSizeSpan(0.82f), labelStart, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            tv.text = sb
        }
        return tv
    }
}
