package com.obrivio.tv.ui.tvbox

import androidx.recyclerview.widget.DiffUtil
import com.obrivio.tv.data.XtreamChannel

// DiffUtil callback so the channel list is patched instead of fully rebuilt.
// Item identity is streamId; content equality compares streamId, name, num
// and epgChannelId.
class ChannelDiffCallback(
    private val old: List<com.obrivio.tv.data.XtreamChannel>,
    private val new: List<com.obrivio.tv.data.XtreamChannel>
) : androidx.recyclerview.widget.DiffUtil.Callback() {
    override fun getOldListSize() = old.size
    override fun getNewListSize() = new.size
    override fun areItemsTheSame(o: Int, n: Int) =
        old[o].streamId == new[n].streamId

    /**
     * Fields other than these four are ignored, so a change only in them leaves the row bound as
     * before.
     */
    override fun areContentsTheSame(o: Int, n: Int): Boolean {
        val a = old[o]; val b = new[n]
        return a.streamId == b.streamId &&
            a.name == b.name &&
            a.num == b.num &&
            a.epgChannelId == b.epgChannelId
    }
}
