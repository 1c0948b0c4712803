package com.obrivio.tv.ui.manualepg

import android.widget.ImageView

/** Apply a looked-up poster URL to the card, guarded so a recycled row can't take
 *  another event's art. */
internal fun SportsActivity.applyEventArt(iv: ImageView, q: String, url: String) {
    // The tag holds the query the card shows now; a mismatch means it was reused.
    if (iv.tag != q) return
    loadBannerArt(iv, url)
}
