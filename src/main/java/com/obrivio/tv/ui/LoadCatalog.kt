package com.obrivio.tv.ui

// Query the whole catalog for building the queue.
private suspend fun loadCatalog(activity: TrailerModeActivity) = queryCatalogStatic(activity)
