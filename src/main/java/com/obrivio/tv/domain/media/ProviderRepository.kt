/*
 * Suspending source that returns rows of provider items for one media type.
 */
package com.obrivio.tv.domain.media

interface ProviderRepository {
    suspend fun getRows(mediaType: MediaType): List<RowModel>
}
