package com.obrivio.tv.ui.fire

// Any failure while fetching the full catalog yields an empty list.
private suspend fun FireHomeFragment.fetchAllItems(mode: FireBrowseMode): List<FireContentItem> =
    runCatching { providerRepo.fetchFullCatalog(mode) }.getOrDefault(emptyList())
