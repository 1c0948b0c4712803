package com.obrivio.tv.ui.manualepg

// Rebuilds the mosaic banner; an open Multi-view tab is rebuilt as well.
internal fun SportsActivity.refreshMosaicTab() {
    refreshMosaicBanner()
    // builtTab is cleared before reselecting so the open tab is rebuilt.
    if (currentTab == "multiview") { builtTab = null; selectTab("multiview") }
}
