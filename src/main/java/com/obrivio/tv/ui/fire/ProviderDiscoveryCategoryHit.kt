package com.obrivio.tv.ui.fire

/**
 * The items of one provider category that made it into the discovery ranking: the third member of
 * the (score, title, items) triples FireProviderRepository.buildProviderDiscoveryRows sorts.
 */
typealias ProviderDiscoveryCategoryHit = List<FireContentItem>
