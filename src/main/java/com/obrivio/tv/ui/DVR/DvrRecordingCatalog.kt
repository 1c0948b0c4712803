/*
 * Keeps a capped list of recording metadata as one JSON array string in private SharedPreferences.
 * Each update except clear reads the whole array through loadArray, builds a new JSONArray and
 * writes it back with apply(), so concurrent callers do not merge and the last write wins. toJson
 * and toItem convert between Item and the stored objects, and get returns the entries sorted
 * newest first. The protected flag is kept per id: upsert preserves it, and setProtected or
 * toggleProtectedForPath change it.
 */
package com.obrivio.tv.ui.DVR

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lightweight local DVR catalog.
 *
 * Stores recent recording metadata as a JSON array in SharedPreferences.
 */
object DvrRecordingCatalog {

    private const val PREFS = "hudson_dvr_catalog_v2"
    private const val KEY = "items"
    /**
     * Only upsert enforces this cap. The new item counts toward it, so at most 99 older entries
     * are kept, and entries are dropped from the tail of the stored order.
     */
    private const val MAX_ITEMS = 100

    data class Item(
        val id: String,
        val channelTitle: String,
        val uri: String,
        val path: String,
        val startedAtMs: Long,
        val endedAtMs: Long,
        val sizeBytes: Long,
        val ok: Boolean,
        val `protected`: Boolean = false
    )

    fun get(context: Context): List<Item> {
        val raw = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "[]")
            ?: "[]"

        /**
         * Stored text that cannot be parsed yields an empty list instead of throwing.
         */
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        val out = ArrayList<Item>(arr.length())

        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            toItem(obj)?.let { out.add(it) }
        }

        /**
         * The sort key is endedAtMs when positive, else startedAtMs. For example, an entry with
         * startedAtMs 500 and endedAtMs 0 sorts as 500, behind one that ended at 900.
         */
        return out.sortedByDescending {
            if (it.endedAtMs > 0L) it.endedAtMs else it.startedAtMs
        }
    }

    fun upsert(context: Context, item: Item) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val old = loadArray(prefs)

        // Keep the protected flag of an existing entry with the same id.
        var preserveProtected = item.`protected`
        // The flags are OR'd, so upserting with protected false never clears an existing
        // protection; only setProtected can do that.
        for (i in 0 until old.length()) {
            val obj = old.optJSONObject(i) ?: continue
            if (obj.optString("id") == item.id) {
                preserveProtected = preserveProtected || obj.optBoolean("protected", false)
                break
            }
        }

        val arr = JSONArray()
        // The new item goes to index 0, so the stored array runs in insertion order with the
        // newest first. The cap check below then trims the oldest inserts.
        arr.put(toJson(item.copy(`protected` = preserveProtected)))

        for (i in 0 until old.length()) {
            val obj = old.optJSONObject(i) ?: continue
            // Skipping every older object with this id leaves exactly one entry per upserted id.
            if (obj.optString("id") == item.id) continue
            if (arr.length() >= MAX_ITEMS) break
            arr.put(obj)
        }

        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    fun setProtected(context: Context, id: String, value: Boolean) {
        val target = id.trim()
        if (target.isBlank()) return

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val old = loadArray(prefs)
        val arr = JSONArray()

        for (i in 0 until old.length()) {
            val obj = old.optJSONObject(i) ?: continue
            // Every stored object with a matching id is updated. An unknown id leaves the contents
            // unchanged, but the array is still rewritten.
            if (obj.optString("id") == target) {
                obj.put("protected", value)
            }
            arr.put(obj)
        }

        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    fun isProtectedForPath(context: Context, path: String): Boolean {
        val target = path.trim()
        if (target.isBlank()) return false
        return get(context).any { it.path == target && it.`protected` }
    }

    fun toggleProtectedForPath(context: Context, path: String): Boolean {
        val target = path.trim()
        if (target.isBlank()) return false

        // Takes the first match in get's order, which is the most recent entry with this path, and
        // flips the state reported by isProtectedForPath. When no entry has the path, nothing is
        // written and the result is false.
        val item = get(context).firstOrNull { it.path == target }
        if (item != null) {
            val next = !isProtectedForPath(context, target)
            setProtected(context, item.id, next)
            return next
        }

        return isProtectedForPath(context, target)
    }

    fun remove(context: Context, id: String) {
        val target = id.trim()
        if (target.isBlank()) return

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val old = loadArray(prefs)
        val arr = JSONArray()

        for (i in 0 until old.length()) {
            val obj = old.optJSONObject(i) ?: continue
            // Drops every entry carrying this id, not just the first.
            if (obj.optString("id") != target) {
                arr.put(obj)
            }
        }

        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * Stores an empty array rather than removing the key; get then returns an empty list.
     */
    fun clear(context: Context) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, "[]")
            .apply()
    }

    private fun loadArray(prefs: SharedPreferences): JSONArray {
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        return runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
    }

    /**
     * Missing fields become empty strings or 0, and ok defaults to true. A blank id returns null,
     * and get skips that entry.
     */
    private fun toItem(obj: JSONObject): Item? {
        val id = obj.optString("id").trim()
        val channelTitle = obj.optString("channelTitle").trim()
        val uri = obj.optString("uri").trim()
        val path = obj.optString("path").trim()
        val startedAtMs = obj.optLong("startedAtMs", 0L)
        val endedAtMs = obj.optLong("endedAtMs", 0L)
        val sizeBytes = obj.optLong("sizeBytes", 0L)
        val ok = obj.optBoolean("ok", true)
        val isProtected = obj.optBoolean("protected", false)

        if (id.isBlank()) return null

        return Item(
            id = id,
            channelTitle = channelTitle,
            uri = uri,
            path = path,
            startedAtMs = startedAtMs,
            endedAtMs = endedAtMs,
            sizeBytes = sizeBytes,
            ok = ok,
            `protected` = isProtected
        )
    }

    /**
     * Writes the same keys that toItem reads, so renaming a key means changing both methods.
     */
    private fun toJson(item: Item): JSONObject {
        return JSONObject().apply {
            put("id", item.id)
            put("channelTitle", item.channelTitle)
            put("uri", item.uri)
            put("path", item.path)
            put("startedAtMs", item.startedAtMs)
            put("endedAtMs", item.endedAtMs)
            put("sizeBytes", item.sizeBytes)
            put("ok", item.ok)
            put("protected", item.`protected`)
        }
    }
}
