/*
 * Turns the Fire provider's home screen into domain rows for one media type, recording each row's
 * item ids in the media cache on the way. For every section it writes the id list with the row
 * TTL, then returns a RowModel carrying the same key.
 */
package com.obrivio.tv.ui.fire.data

import android.content.Context
import com.obrivio.tv.domain.media.MediaType
import com.obrivio.tv.domain.media.ProviderRepository
import com.obrivio.tv.domain.media.RowModel
import com.obrivio.tv.ui.fire.FireBrowseMode
import com.obrivio.tv.ui.fire.FireProviderRepository
import java.util.Locale

class FireProviderDomainRepository(
    context: Context,
    private val cache: FireMediaCacheManager = FireMediaCacheManager(context),
) : ProviderRepository {
    private val providerRepo = FireProviderRepository(context)
    override suspend fun getRows(mediaType: MediaType): List<RowModel> {
        // Any media type other than MOVIE browses in TV mode.
        val mode = if (mediaType == MediaType.MOVIE) FireBrowseMode.MOVIES else FireBrowseMode.TV
        val home = providerRepo.buildHomeState(mode)
        return home.rows.map { section ->
            val key = "${mediaType.name}:${section.type.name}:${section.title}"
            // Ids carry their item type, so "MOVIE:42" and "SERIES:42" stay distinct.
            val ids = section.items.map { "${it.type.name}:${it.id}" }
            // Locale.ROOT keeps the cache key stable across device locales, for example
            // "rows_movie:trending:top picks".
            cache.writeIdList("rows_${key.lowercase(Locale.ROOT)}", ids, FireMediaCacheManager.TTL_ROWS_MS)
            RowModel(
                key,
                section.title,
                section.items.map { it.toProviderItem() },
                section.type.name,
                null,
            )
        }
    }
}
