/*
 * Exposes TvSearchIndexStore.normalize as a plain (String) -> String function.
 */
package com.obrivio.tv.ui

internal class RecommendHistoryTitleNormalizer(private val receiver: TvSearchIndexStore) : (String) -> String {
	override fun invoke(query: String): String {
		return this.receiver.normalize(query)
	}
}
