/*
 * Serialises the catalog held in RemoteCatalogStore into org.json objects for the remote API: a
 * health record, live categories, channels filtered by category, and movie or series categories
 * with paged items. Each function reads the store at call time and builds a new object whose array
 * sits under a single key.
 */
package com.obrivio.tv.ui.remote

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds JSON responses from catalog lookups.
 */
object RemoteApiController {

    fun healthJson(): JSONObject = JSONObject().apply {
        put("ok", true)
        put("name", "HudsonTV")
        put("protocol", RemoteCatalogStore.protocol)
        put("protocolVersion", 1)
    }

    fun categoriesJson(): JSONObject {
        val arr = JSONArray()
        for (category in RemoteCatalogStore.liveCategories) {
            arr.put(JSONObject().apply {
                put("id", category.id)
                put("title", category.title)
            })
        }
        return JSONObject().apply { put("categories", arr) }
    }

    /** A blank [categoryId] returns all channels. */
    fun channelsJson(categoryId: String): JSONObject {
        val arr = JSONArray()
        val filtered = RemoteCatalogStore.channels.filter { ch ->
            categoryId.isBlank() || ch.categoryId == categoryId
        }
        for (ch in filtered) {
            arr.put(JSONObject().apply {
                put("id", ch.id)
                put("title", ch.title)
                // JSONObject.put with a null value removes the key, so JSONObject.NULL keeps
                // "logoUrl" present as an explicit null; the same holds for "posterUrl" below.
                put("logoUrl", ch.logoUrl ?: JSONObject.NULL)
            })
        }
        return JSONObject().apply { put("channels", arr) }
    }

    fun vodCategoriesJson(type: String): JSONObject {
        // Locale.US keeps the case mapping independent of the device locale, and any type other
        // than movie or series yields an empty category list.
        val list = when (type.lowercase(Locale.US)) {
            "movie" -> RemoteCatalogStore.movieCategories
            "series" -> RemoteCatalogStore.seriesCategories
            else -> emptyList()
        }
        val arr = JSONArray()
        for (category in list) {
            arr.put(JSONObject().apply {
                put("id", category.id)
                put("title", category.title)
            })
        }
        return JSONObject().apply { put("categories", arr) }
    }

    /** [page] is 1-based; values below 1 are treated as the first page. */
    fun vodItemsJson(type: String, categoryId: String, page: Int, pageSize: Int = 50): JSONObject {
        val list = when (type.lowercase(Locale.US)) {
            "movie" -> RemoteCatalogStore.vodMoviesByCategoryId[categoryId] ?: emptyList()
            "series" -> RemoteCatalogStore.vodSeriesByCategoryId[categoryId] ?: emptyList()
            else -> emptyList()
        }
        // With pageSize 50 and 120 items, page 3 gives from 100 and to 120, returning 20 items.
        // Page 4 gives from 150 and to 120, so the slice is empty. Page 0 is coerced to 1 and
        // starts at 0.
        val from = (page.coerceAtLeast(1) - 1) * pageSize
        val to = (from + pageSize).coerceAtMost(list.size)
        // The from >= 0 check also rejects a negative start: with pageSize -5 and page 2, from is
        // -5 and the result is empty.
        val slice = if (from >= 0 && from < to) list.subList(from, to) else emptyList()
        val arr = JSONArray()
        for (item in slice) {
            arr.put(JSONObject().apply {
                put("id", item.id)
                put("title", item.title)
                put("posterUrl", item.posterUrl ?: JSONObject.NULL)
            })
        }
        return JSONObject().apply { put("items", arr) }
    }
}
