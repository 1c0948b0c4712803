/*
 * Wraps TvSearchIndexStore.normalize as a (String) -> String function value.
 */
package com.obrivio.tv.ui

internal class RecommendContinueTitleNormalizer(private val receiver: TvSearchIndexStore) : (String) -> String {
	override fun invoke(query: String): String {
		return this.receiver.normalize(query)
	}
}
