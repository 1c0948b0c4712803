package com.obrivio.tv.ui.tvbox

import androidx.recyclerview.widget.DiffUtil

// Lets the VOD genre shelf patch rows by genre name instead of rebinding the whole
// RecyclerView.
class VodShelfRowDiffCallback(
    private val old: List<TvBoxGuideFragment.GenreRow>,
    private val new: List<TvBoxGuideFragment.GenreRow>
) : androidx.recyclerview.widget.DiffUtil.Callback() {
    override fun getOldListSize() = old.size
    override fun getNewListSize() = new.size
    override fun areItemsTheSame(o: Int, n: Int) = old[o].name == new[n].name
    /**
     * The item list is compared by reference, so a freshly built list with equal contents still
     * rebinds the row.
     */
    override fun areContentsTheSame(o: Int, n: Int): Boolean {
        val a = old[o]; val b = new[n]
        // Row name + isSeries + badge choice + cached item list identity.
        return a.name == b.name && a.isSeries == b.isSeries && a.secondaryProviderBadge == b.secondaryProviderBadge
                && a.items === b.items
    }
}
