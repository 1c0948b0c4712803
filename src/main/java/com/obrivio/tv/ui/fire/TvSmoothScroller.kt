package com.obrivio.tv.ui.fire

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller

/**
 * Snaps the target view to the start of the RecyclerView so repeated DPAD_RIGHT moves
 * one card at a time.
 */
internal class TvSmoothScroller(context: Context) : LinearSmoothScroller(context) {
    override fun getHorizontalSnapPreference(): Int = SNAP_TO_START

    override fun getVerticalSnapPreference(): Int = SNAP_TO_START

    /**
     * Scroll speed is 25 ms per inch, so at 320 dpi each pixel takes about 0.078 ms.
     */
    override fun calculateSpeedPerPixel(dm: DisplayMetrics): Float = 25f / dm.densityDpi
}
