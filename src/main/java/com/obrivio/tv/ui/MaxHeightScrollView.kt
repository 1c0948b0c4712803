package com.obrivio.tv.ui

import android.app.Activity
import android.view.View
import android.widget.ScrollView

// ScrollView whose height is measured AT_MOST maxCardH, so the content
// scrolls inside it instead of growing past that cap.
internal class MaxHeightScrollView(private val maxCardH: Int, context: Activity) : ScrollView(context) {
        override fun onMeasure(widthSpec: Int, heightSpec: Int) {
            // Content shorter than maxCardH keeps its own height; the parent's height spec is not
            // used here.
            val cappedHeightSpec = View.MeasureSpec.makeMeasureSpec(
                maxCardH,
                View.MeasureSpec.AT_MOST
            )
            super.onMeasure(widthSpec, cappedHeightSpec)
        }
    }
