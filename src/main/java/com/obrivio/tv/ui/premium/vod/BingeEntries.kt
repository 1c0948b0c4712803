package com.obrivio.tv.ui.premium.vod

/** Builds the binge queue; rows whose playback URL resolves blank are skipped. */
internal fun CollectionDetailActivity.bingeEntries(): List<CollectionDetailActivity.BingeEntry> {
    val out = mutableListOf<CollectionDetailActivity.BingeEntry>()
    for ((idx, row) in bingeSeq) {
        val url = resolveUrl(row); if (url.isBlank()) continue
        val ref = row.id
        // The title comes from the collection item at the same index, or the row name when there
        // is none. A missing cover becomes an empty string.
        val title = collection.items.getOrNull(idx)?.title ?: row.name
        out += CollectionDetailActivity.BingeEntry(url, ref, title, row.coverUrl ?: "")
    }
    return out
}
