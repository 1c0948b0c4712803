package com.obrivio.tv.ui

import com.obrivio.tv.data.VodItem

/** Search pool for series mode. */
private suspend fun VodLibraryActivity.seriesSearchSnapshot(): List<VodItem> = buildSeriesSearchPool()
