package com.obrivio.tv.ui

// Query the whole catalog for building the queue.
internal suspend fun loadCatalog(activity: TrailerModeActivity) = queryCatalogStatic(activity)
