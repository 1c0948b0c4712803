/*
 * Shows the activity's prewarm progress bar for values 0 to 99 and hides it for any other value,
 * such as 100 or a negative number.
 */
package com.obrivio.tv.ui

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

private class PrewarmProgressCollector(
    private val activity: VodLibraryActivity,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value in 0..99) {
            activity.binding.prewarmProgress.visibility = View.VISIBLE
            activity.binding.prewarmProgress.progress = value
        } else {
            activity.binding.prewarmProgress.visibility = View.GONE
        }
    }
}
