package com.obrivio.tv.ui.spark

import com.obrivio.tv.ui.fire.FireRowSection

/**
 * Wraps building one tab's rows so the fragment call can run later.
 */
class InitialTabRowsLoad(
    private val fragment: SparkHomeFragment,
    private val tab: SparkHomeFragment.SparkTab,
) {
    // Initial tab load always allows network access.
    suspend operator fun invoke(): List<FireRowSection> = fragment.buildRowsForTab(tab, true)
}
