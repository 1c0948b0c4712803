/*
 * Holds a tab and network flag, and each call rebuilds that tab's rows through the fragment.
 */
package com.obrivio.tv.ui.spark

import com.obrivio.tv.ui.fire.FireRowSection

class DeferredTabRowsRefresh(
    private val fragment: SparkHomeFragment,
    private val tab: SparkHomeFragment.SparkTab,
    private val needsNetwork: Boolean,
) {
    suspend operator fun invoke(): List<FireRowSection> = fragment.buildRowsForTab(tab, needsNetwork)

}
