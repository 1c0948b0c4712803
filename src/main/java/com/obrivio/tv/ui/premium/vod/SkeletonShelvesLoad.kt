/*
 * Builds shelves directly from the local database. In adult mode, the view buckets items from the
 * kept categories. Otherwise, up to 200 kept categories become empty shelves that carry their
 * category id, and a blank category name is titled "Movies".
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.VodDatabase

internal suspend fun skeletonShelves(view: PremiumVodView): List<PremiumVodView.Shelf> =
    runCatching {
        val db = VodDatabase.get(view.context)
        // Asian mode, or a zero update timestamp for this store and type, yields no shelves, and
        // any exception does too.
        if (!view.asian && db.updatedAt(view.vodStorePid, if (view.mode == MergedVodCatalog.Mode.SERIES) "series" else "movies") > 0L)
            if (view.adult)
                // Each kept category adds at most 500 items, so three categories give the view at
                // most 1500 to bucket.
                view.bucketAdultItems(
                    db.categories(view.vodStorePid, if (view.mode == MergedVodCatalog.Mode.SERIES) "series" else "movies")
                        .filter { view.keepCategoryName(it.name) }
                        .flatMap { category -> db.items(view.vodStorePid, if (view.mode == MergedVodCatalog.Mode.SERIES) "series" else "movies", category.id, 500) }
                )
            else
                db.categories(view.vodStorePid, if (view.mode == MergedVodCatalog.Mode.SERIES) "series" else "movies")
                    .filter { view.keepCategoryName(it.name) }
                    .take(200)
                    .map { category ->
                        PremiumVodView.Shelf(
                            category.name.ifBlank { "Movies" },
                            emptyList(),
                            categoryId = category.id
                        )
                    }
        else emptyList()
    }.getOrDefault(emptyList())
