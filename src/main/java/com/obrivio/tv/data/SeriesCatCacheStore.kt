/*
 * Caches series categories and each category's item list as JSON files in one directory, each
 * stamped with savedAtMs when written. The loaders return null when a file is missing, unparsable
 * or older than its TTL, so callers know to refetch; loadItemsStale skips only the age check, to
 * serve expired items. Writes go through a temp file and a rename. Every public method catches all
 * Throwables, so disk or JSON failures show up only as a null load or a skipped save.
 */
package com.obrivio.tv.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-category disk cache for series.
 *
 * Files:
 *   series_categories.json   -> { savedAtMs, cats: [{id,name}] }   TTL 6h
 *   sc_<categoryId>.json      -> { savedAtMs, items: [VodItem...] }  TTL 12h
 */
class SeriesCatCacheStore(
    private val dir: File,
) {
    fun saveCategories(cats: List<XtreamCategory>) {
        try {
            val root = JSONObject()
            root.put("savedAtMs", System.currentTimeMillis())
            val arr = JSONArray()
            for (c in cats) {
                arr.put(JSONObject().apply {
                    put("id", c.id)
                    put("name", c.name)
                })
            }
            root.put("cats", arr)
            val f = File(dir, FILE_CATS)
            atomicWrite(f, root.toString())
        } catch (_: Throwable) {}
    }

    fun loadCategories(): List<XtreamCategory>? {
        return try {
            val f = File(dir, FILE_CATS)
            if (!f.exists()) return null
            val root = JSONObject(f.readText())
            val savedAt = root.optLong("savedAtMs", 0L)
            // A missing savedAtMs reads as 0, so the file counts as expired. A file saved 7h ago
            // fails the 6h limit and yields null.
            if (System.currentTimeMillis() - savedAt > TTL_CATS_MS) return null
            val arr = root.optJSONArray("cats") ?: return null
            val out = ArrayList<XtreamCategory>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id").trim()
                if (id.isBlank()) continue
                // Entries without an id are dropped, and a blank name falls back to the id, so
                // every returned category has a non-blank label.
                val name = o.optString("name").ifBlank { id }
                out.add(XtreamCategory(id, name))
            }
            out
        } catch (_: Throwable) { null }
    }

    fun saveItems(categoryId: String, items: List<VodItem>) {
        // A blank id is rejected before any file is written, so no item file is created for it.
        if (categoryId.isBlank()) return
        try {
            val root = JSONObject()
            root.put("savedAtMs", System.currentTimeMillis())
            val arr = JSONArray()
            for (it in items) {
                arr.put(JSONObject().apply {
                    put("id", it.id)
                    put("name", it.name)
                    // On load, parseItems turns blank coverUrl and containerExtension back into
                    // null, but categoryId and streamType come back as empty strings.
                    put("categoryId", it.categoryId ?: "")
                    put("coverUrl", it.coverUrl ?: "")
                    put("containerExtension", it.containerExtension ?: "")
                    put("streamType", it.streamType ?: "")
                })
            }
            root.put("items", arr)
            val f = catFile(categoryId)
            atomicWrite(f, root.toString())
        } catch (_: Throwable) {}
    }

    fun loadItems(categoryId: String): List<VodItem>? {
        if (categoryId.isBlank()) return null
        return try {
            val f = catFile(categoryId)
            if (!f.exists()) return null
            val root = JSONObject(f.readText())
            val savedAt = root.optLong("savedAtMs", 0L)
            if (System.currentTimeMillis() - savedAt > TTL_ITEMS_MS) return null
            val arr = root.optJSONArray("items") ?: return null
            parseItems(arr)
        } catch (_: Throwable) { null }
    }

    /** Ignores the TTL, returning cached items even if expired. */
    fun loadItemsStale(categoryId: String): List<VodItem>? {
        if (categoryId.isBlank()) return null
        return try {
            val f = catFile(categoryId)
            if (!f.exists()) return null
            val root = JSONObject(f.readText())
            val arr = root.optJSONArray("items") ?: return null
            parseItems(arr)
        } catch (_: Throwable) { null }
    }

    fun clearItems(categoryId: String) {
        // Unlike the other item methods, this does not reject a blank id; it just deletes whatever
        // file catFile names.
        try { catFile(categoryId).delete() } catch (_: Throwable) {}
    }

    fun clearAll() {
        try {
            // Only the item files and the categories file are deleted; other files in the
            // directory are left alone.
            dir.listFiles { f -> f.name.startsWith("sc_") || f.name == FILE_CATS }
                ?.forEach { it.delete() }
        } catch (_: Throwable) {}
    }

    private fun catFile(categoryId: String): File {
        // Trims the id, cuts it to 40 characters, then replaces each character outside letters,
        // digits, '_' and '-' with '_'. For example, "Drama / Kids" becomes
        // "sc_Drama___Kids.json".
        val safe = categoryId.trim().take(MAX_ID_LEN).replace(Regex("[^A-Za-z0-9_\\-]"), "_")
        return File(dir, "sc_$safe.json")
    }

    private fun parseItems(arr: JSONArray): List<VodItem> {
        val out = ArrayList<VodItem>()
        for (j in 0 until arr.length()) {
            val o = arr.optJSONObject(j) ?: continue
            val id = o.optString("id").trim()
            // Items without an id are skipped; a blank name becomes "Untitled".
            if (id.isBlank()) continue
            out.add(VodItem(
                id = id,
                name = o.optString("name").trim().ifBlank { "Untitled" },
                categoryId = o.optString("categoryId").trim(),
                streamType = o.optString("streamType").trim(),
                coverUrl = o.optString("coverUrl").trim().ifBlank { null },
                containerExtension = o.optString("containerExtension").trim().ifBlank { null },
            ))
        }
        return out
    }

    private fun atomicWrite(dest: File, content: String) {
        // The temp file sits next to the target, and the rename then puts the full content in
        // place, so readers do not open a partly written file under the real name.
        val tmp = File(dest.parent, dest.name + ".tmp")
        tmp.writeText(content)
        tmp.renameTo(dest)
    }

    companion object {
        private const val FILE_CATS = "series_categories.json"
        private const val MAX_ID_LEN = 40
        /**
         * 6h is 21,600,000 ms and 12h is 43,200,000 ms, so item lists stay fresh twice as long as
         * the category list.
         */
        private const val TTL_CATS_MS = 6L * 60L * 60L * 1000L
        private const val TTL_ITEMS_MS = 12L * 60L * 60L * 1000L
    }
}
