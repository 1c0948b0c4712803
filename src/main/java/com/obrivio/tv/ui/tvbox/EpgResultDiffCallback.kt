package com.obrivio.tv.ui.tvbox

import androidx.recyclerview.widget.DiffUtil

// Lets the adapter patch items by identity (channel id + program title) instead of a
// full rebind.
class EpgResultDiffCallback(
    private val adapter: TvBoxGuideFragment.EpgResultAdapter,
    private val newItems: List<TvBoxGuideFragment.EpgResult>
) : androidx.recyclerview.widget.DiffUtil.Callback() {
    override fun getOldListSize() = adapter.items.size
    override fun getNewListSize() = newItems.size
    /**
     * A program whose title changes counts as a different item, so DiffUtil removes and reinserts
     * it.
     */
    override fun areItemsTheSame(o: Int, n: Int): Boolean =
        adapter.items[o].channel.id == newItems[n].channel.id &&
            adapter.items[o].programTitle == newItems[n].programTitle
    override fun areContentsTheSame(o: Int, n: Int): Boolean =
        adapter.items[o] == newItems[n]
}
