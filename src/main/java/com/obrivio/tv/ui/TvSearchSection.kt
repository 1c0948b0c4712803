/*
 * Groups ranked results under a section type and label, with a total count kept apart from the
 * items list.
 */
package com.obrivio.tv.ui

data class TvSearchSection(
	val type: TvSearchSectionType,
	val label: String,
	val items: List<TvSearchResult>,
	val totalCount: Int
)
