package com.obrivio.tv.ui

/**
 * Flattened row types for TV search: section headers and single item rows.
 */
sealed class SectionedRow {
    data class Header(
        val type: TvSearchSectionType,
        val label: String,
        val totalCount: Int
    ) : SectionedRow()

    /**
     * Wraps one entry so headers and items share a single list type.
     */
    data class Item(val entry: TvSearchEntry) : SectionedRow()
}
