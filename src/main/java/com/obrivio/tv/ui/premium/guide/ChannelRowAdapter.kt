package com.obrivio.tv.ui.premium.guide

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.obrivio.tv.R
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.data.cleanChannelName
import com.obrivio.tv.data.stripCountryPrefix
import com.obrivio.tv.ui.premium.PremiumMotion

/**
 * Vertical channel list. Each row = logo + number + short name + a [ProgramStripView].
 *
 * D-pad model: ◀▶ scrubs the strip selection and reports it through [onProgramSelected].
 * OK fires [onTune].
 */
class ChannelRowAdapter(
    private val dataSource: GuideDataSource,
    private val onTune: (XtreamChannel, Int) -> Unit,
    private val onRowFocused: (XtreamChannel, Int) -> Unit,
) : RecyclerView.Adapter<ChannelRowAdapter.VH>() {
    var onProgramSelected: ((XtreamChannel, Long) -> Unit)? = null
    // Fired on a long-press of OK (or a touch long-press) on a row.
    var onRowLongPress: ((XtreamChannel) -> Unit)? = null

    private var items: List<XtreamChannel> = emptyList()
    private var windowStart: Long = 0L
    /**
     * The default window is 2 hours, which is 7,200,000 ms.
     */
    private var windowMs: Long = 2L * 60 * 60 * 1000

    /** Replaces the channel list and the time window shared by all rows. */
    fun submit(list: List<XtreamChannel>, windowStartMs: Long, windowLenMs: Long) {
        items = list
        windowStart = windowStartMs
        windowMs = windowLenMs
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.premRowIcon)
        val num: TextView = v.findViewById(R.id.premRowNum)
        val name: TextView = v.findViewById(R.id.premRowName)
        val strip: ProgramStripView = v.findViewById(R.id.premRowStrip)
        // A held OK key arrives as key REPEATS followed by an ACTION_UP; the UP after a
        // handled long-press is swallowed so it doesn't also trigger the click/tune.
        var swallowNextOkUp = false
    }

    /**
     * bindingAdapterPosition is NO_POSITION (-1) while a row is being removed or rebound, and
     * getOrNull turns that into null, so the callbacks skip it.
     */
    private fun channelAt(vh: VH): XtreamChannel? = items.getOrNull(vh.bindingAdapterPosition)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_premium_channel_row, parent, false)
        val h = VH(v)
        h.itemView.setOnClickListener {
            // The position is read when the click happens, not when the row was bound, so it still
            // matches after the list changes.
            channelAt(h)?.let { onTune(it, h.bindingAdapterPosition) }
        }
        // Touchscreen long-press.
        h.itemView.setOnLongClickListener { channelAt(h)?.let { onRowLongPress?.invoke(it) }; true }
        // Focus lift (scale + z + ease). Clears the strip selection when focus leaves the row.
        h.itemView.setOnFocusChangeListener { _, has ->
            h.itemView.animate().cancel()
            // The animation starts from the current scale and z that the cancel left in place, so
            // a quick focus in and out reverses smoothly.
            h.itemView.animate()
                .scaleY(if (has) 1.05f else 1.0f)
                .translationZ(if (has) 6f else 0f)
                .setDuration(150L)
                .setInterpolator(PremiumMotion.EASE)
                .start()
            if (!has) h.strip.clearSelection()
            if (has) channelAt(h)?.let { onRowFocused(it, h.bindingAdapterPosition) }
        }
        // Consume ◀▶ on the row so the RecyclerView doesn't traverse focus
        // across rows; route through strip.moveSelection.
        h.itemView.setOnKeyListener { v, keyCode, ev ->
            val ch = channelAt(h)
            // OK long-press (hold) → onRowLongPress.
            val okKey = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
            // A held OK sends repeated DOWN events. The first repeat (repeatCount 1) or one
            // flagged as a long press opens the long-press action. A plain tap never repeats, so
            // it still reaches the click listener and tunes.
            if (okKey && ev.action == KeyEvent.ACTION_DOWN && (ev.repeatCount == 1 || ev.isLongPress)) {
                // This flag stays set until the matching UP arrives, so that UP is consumed here
                // instead of also tuning.
                h.swallowNextOkUp = true
                ch?.let { onRowLongPress?.invoke(it) }
                return@setOnKeyListener true
            }
            // Swallow the UP that follows a handled long-press, so it doesn't also tune.
            if (okKey && ev.action == KeyEvent.ACTION_UP && h.swallowNextOkUp) {
                h.swallowNextOkUp = false
                return@setOnKeyListener true
            }
            // Past this point only DOWN events are handled. The UP events for the arrow keys go to
            // the default handling.
            if (ev.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val dir = if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else -1
                    if (h.strip.moveSelection(dir)) {
                        ch?.let { c -> h.strip.selectedStartMs()?.let { onProgramSelected?.invoke(c, it) } }
                        true
                    } else {
                        // Strip can't move further; let default key handling run.
                        false
                    }
                }
                // At the first/last row, wrap to the other end instead of letting focus
                // leave the list. Mid rows fall through to normal traversal.
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val pos0 = h.bindingAdapterPosition
                    // With one row, or none, there is no other end to wrap to.
                    if (pos0 == RecyclerView.NO_POSITION || items.size < 2) return@setOnKeyListener false
                    val atEdge = (keyCode == KeyEvent.KEYCODE_DPAD_UP && pos0 == 0) ||
                        (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && pos0 == items.size - 1)
                    if (!atEdge) return@setOnKeyListener false
                    // Loop to the extremes: top ↔ bottom wrap.
                    val target = if (keyCode == KeyEvent.KEYCODE_DPAD_UP) items.size - 1 else 0
                    val rv = (v.parent as? RecyclerView) ?: return@setOnKeyListener false
                    (rv.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(target, 0)
                    // Focus is requested after the next layout pass. If the holder is still
                    // missing, focus stays where it was, but the key is consumed anyway.
                    rv.post { rv.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus() }
                    true
                }
                else -> false
            }
        }
        return h
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = items[position]
        // A num of 0 or less shows a blank number.
        holder.num.text = if (ch.num > 0) ch.num.toString() else ""
        // Cleaned channel name without its country prefix.
        holder.name.text = stripCountryPrefix(cleanChannelName(ch.name))
        if (ch.streamIcon.isNotBlank()) {
            val icon = holder.icon
            val request = ImageRequest.Builder(icon.context)
                .data(ch.streamIcon)
                .target(icon)
                .placeholder(R.drawable.prem_row_icon_bg)
                .error(R.drawable.prem_row_icon_bg)
                .build()
            Coil.imageLoader(icon.context).enqueue(request)
        } else {
            holder.icon.dispose()
            // This clears the logo a recycled holder showed for its previous channel.
            holder.icon.setImageDrawable(null)
        }
        bindStrip(holder, ch)
    }

    private fun bindStrip(holder: VH, ch: XtreamChannel) {
        holder.strip.setData(
            dataSource.programs(ch),
            { p ->
                // Record / auto-tune markers for this airing, from GuideMarkers.
                val m = GuideMarkers.forAiring(holder.itemView.context, ch.streamId, p.startMs, p.title)
                // The pair is (record, autoTune).
                m.record to m.autoTune
            },
            windowStart,
            windowMs,
        )
    }

    /**
     * Re-binds the strip of every visible row that is bound to a valid adapter position,
     * so marker changes show up without a scroll.
     */
    fun refreshVisibleStrips(rv: RecyclerView) {
        for (i in 0 until rv.childCount) {
            val holder = rv.getChildViewHolder(rv.getChildAt(i)) as? VH ?: continue
            val pos = holder.bindingAdapterPosition
            // This also guards against a holder whose position is past the end of a shorter list
            // that was just submitted.
            if (pos != RecyclerView.NO_POSITION && pos in items.indices) {
                bindStrip(holder, items[pos])
            }
        }
    }
}
