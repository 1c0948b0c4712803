package com.obrivio.tv.ui.premium

import com.obrivio.tv.ui.premium.PremiumSearchView.Hit

/** Collects the search hits for one query. */
internal suspend fun PremiumSearchView.runSearchHits(q: String): List<Hit> = collectHits(q)
