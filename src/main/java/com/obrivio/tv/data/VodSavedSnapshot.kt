/*
 * Keeps per-profile lists of VOD items as JSON in the app's private files, one file per profile
 * holding one array per list key. save reads the whole file, replaces only the array under its key
 * and writes everything back, so the other lists are kept. load turns one array back into VodItem
 * objects. Any error is swallowed: a failed save changes nothing, and a missing or unreadable file
 * loads as an empty list.
 */
package com.obrivio.tv.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cache local des listes "Mes favoris" (Films / Séries, Continuer VOD) par profil.
 */
object VodSavedSnapshot {
    /**
     * These constants are the list keys passed as key to save and load.
     */
    const val FAV_MOVIE = "favMovie"
    const val FAV_SERIES = "favSeries"
    const val WL_MOVIE = "wlMovie"
    const val WL_SERIES = "wlSeries"
    const val CL_MOVIE = "clMovie"
    const val CL_SERIES = "clSeries"

    // Nombre maximum d'éléments enregistrés par liste.
    private const val MAX_PER_ROW = 60

    private fun file(ctx: Context, profileKey: String): File {
        // A blank key becomes "_default", and any character other than a letter, digit, underscore
        // or hyphen becomes "_", so "a b" maps to "a_b".
        val safe = profileKey.ifBlank { "_default" }.replace(Regex("[^A-Za-z0-9_-]"), "_")
        return File(ctx.applicationContext.filesDir, "vod_saved_rows_$safe.json")
    }

    fun save(ctx: Context, profileKey: String, key: String, items: List<VodItem>) {
        runCatching {
            val f = file(ctx, profileKey)
            // A missing or corrupt file starts an empty object, which then replaces the file on
            // write.
            val root = runCatching { JSONObject(f.readText()) }.getOrElse { JSONObject() }
            val arr = JSONArray()
            // Only the first 60 items are stored; a blank cover or stream type is left out of the
            // entry.
            for (it in items.take(MAX_PER_ROW)) {
                val o = JSONObject()
                o.put("i", it.id)
                o.put("n", it.name)
                it.coverUrl?.takeIf { u -> u.isNotBlank() }?.let { u -> o.put("p", u) }
                if (it.streamType.isNotBlank()) o.put("t", it.streamType)
                arr.put(o)
            }
            root.put(key, arr)
            f.writeText(root.toString())
        }
    }

    fun load(ctx: Context, profileKey: String, key: String): List<VodItem> = runCatching {
        val f = file(ctx, profileKey)
        if (!f.exists()) return emptyList()
        val root = JSONObject(f.readText())
        val arr = root.optJSONArray(key) ?: return emptyList()
        buildList {
            for (i in 0 until arr.length()) {
                // Non-object entries and entries without an id are skipped, and a missing name
                // reads back as "Saved".
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("i")
                if (id.isBlank()) continue
                val name = o.optString("n").ifBlank { "Saved" }
                val type = o.optString("t")
                val cover = o.optString("p").ifBlank { null }
                // The category is never stored, so restored items always have an empty one.
                add(VodItem(id = id, name = name, categoryId = "", streamType = type, coverUrl = cover))
            }
        }
    }.getOrDefault(emptyList())
}
