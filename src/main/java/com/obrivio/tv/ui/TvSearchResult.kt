/*
 * Pairs a search entry with the score that the ranking comparators sort by.
 */
package com.obrivio.tv.ui

data class TvSearchResult(
	val entry: TvSearchEntry,
	val score: Int
)
