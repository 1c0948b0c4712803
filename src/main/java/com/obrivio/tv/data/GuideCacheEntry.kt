/*
 * Bundles guide categories and channels with their update time in milliseconds.
 */
package com.obrivio.tv.data

data class GuideCacheEntry(
    val updatedAtMs: Long,
    val categories: List<XtreamCategory>,
    val channels: List<XtreamChannel>
)
