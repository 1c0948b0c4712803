/*
 * Keeps all Live Guide folders as one JSON array under a single preference key. Every change reads
 * the whole list with getFolders, transforms it in memory and writes it back through save. Reading
 * tolerates damaged data by skipping malformed entries, or by returning an empty list when the
 * JSON cannot be parsed. Each save also bumps the guide filter version in AppPreferences.
 */
package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Persist user-created folders for grouping channels in the Live Guide.
 *
 * Stored in SharedPreferences as a JSON string in a dedicated preferences file (separate from [AppPreferences]).
 */
object LiveFolderStore {
    private const val PREFS = "hudson_live_folders_v1"
    private const val KEY_FOLDERS = "folders"

    data class ChannelRef(val providerId: String, val channelId: String) {
        fun key(): String = "${providerId}\u0001${channelId}"
    }

    data class LiveFolder(
        val id: String,
        val name: String,
        val channels: List<ChannelRef>
    )

    private fun prefs(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getFolders(ctx: Context): List<LiveFolder> {
        val raw = prefs(ctx).getString(KEY_FOLDERS, "").orEmpty()
        /**
         * A missing or blank value yields no folders, and any parse exception inside runCatching
         * also falls back to an empty list.
         */
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id").trim()
                    // Entries without an id are dropped because every mutation finds its folder by
                    // id.
                    if (id.isBlank()) continue
                    val name = o.optString("name").trim().ifBlank { "Folder" }
                    val chArr = o.optJSONArray("channels") ?: JSONArray()
                    val chans = buildList {
                        for (j in 0 until chArr.length()) {
                            val co = chArr.optJSONObject(j) ?: continue
                            val cid = co.optString("c").trim()
                            if (cid.isBlank()) continue
                            // Channel entries lacking a channel id are skipped, while a missing
                            // provider id defaults to "primary-xtream".
                            val pid = co.optString("p").trim().ifBlank { "primary-xtream" }
                            add(ChannelRef(providerId = pid, channelId = cid))
                        }
                    }
                    add(LiveFolder(id = id, name = name, channels = chans))
                }
            }
        }.getOrDefault(emptyList())
    }

    fun getFolder(ctx: Context, id: String): LiveFolder? = getFolders(ctx).firstOrNull { it.id == id }

    private fun save(ctx: Context, folders: List<LiveFolder>) {
        val arr = JSONArray()
        for (f in folders) {
            val o = JSONObject()
            o.put("id", f.id)
            o.put("name", f.name)
            val chArr = JSONArray()
            for (c in f.channels) {
                val co = JSONObject()
                co.put("p", c.providerId)
                co.put("c", c.channelId)
                chArr.put(co)
            }
            o.put("channels", chArr)
            arr.put(o)
        }
        // apply() commits the edit to disk asynchronously. A failure while bumping the version is
        // swallowed, so the folder write itself still stands.
        prefs(ctx).edit().putString(KEY_FOLDERS, arr.toString()).apply()
        runCatching { AppPreferences.get(ctx).bumpGuideFilterVersion() }
    }

    fun setFolders(ctx: Context, folders: List<LiveFolder>) {
        save(ctx, folders)
    }

    fun createFolder(ctx: Context, name: String): LiveFolder {
        // Each new folder gets a random UUID id and is appended after the existing folders.
        val id = UUID.randomUUID().toString()
        val trimmed = name.trim().ifBlank { "Folder" }
        val created = LiveFolder(id = id, name = trimmed, channels = emptyList())
        val cur = getFolders(ctx)
        save(ctx, cur + created)
        return created
    }

    fun renameFolder(ctx: Context, id: String, name: String) {
        val t = name.trim()
        // A blank new name leaves the folder unchanged, whereas createFolder substitutes "Folder".
        if (t.isBlank()) return
        val cur = getFolders(ctx)
        val next = cur.map { if (it.id == id) it.copy(name = t) else it }
        save(ctx, next)
    }

    fun deleteFolder(ctx: Context, id: String) {
        // An unknown id leaves the list as it was, but it is still saved and the version is still
        // bumped.
        val next = getFolders(ctx).filterNot { it.id == id }
        save(ctx, next)
    }

    fun addChannels(ctx: Context, folderId: String, refs: Collection<ChannelRef>) {
        if (refs.isEmpty()) return
        val cur = getFolders(ctx)
        val next = cur.map { f ->
            if (f.id != folderId) return@map f
            // Seeding the set with the folder's current keys means a ref is appended only when it
            // is new, in first-seen order. A folder [A] given [B, A, B] becomes [A, B].
            val existing = f.channels.map { it.key() }.toMutableSet()
            val merged = f.channels.toMutableList()
            for (r in refs) {
                val k = r.key()
                if (existing.add(k)) merged += r
            }
            f.copy(channels = merged)
        }
        save(ctx, next)
    }

    fun removeChannel(ctx: Context, folderId: String, ref: ChannelRef) {
        val cur = getFolders(ctx)
        val next = cur.map { f ->
            if (f.id != folderId) return@map f
            f.copy(channels = f.channels.filterNot { it.key() == ref.key() })
        }
        save(ctx, next)
    }

    fun reorderFolders(ctx: Context, orderedIds: List<String>) {
        val cur = getFolders(ctx)
        val map = cur.associateBy { it.id }
        // Ids that match no stored folder are ignored. With stored [X, Y, Z] and orderedIds [Z,
        // Q], the result is [Z, X, Y].
        val ordered = orderedIds.mapNotNull { map[it] }
        // Folders not mentioned in orderedIds keep their relative order after the ordered ones.
        val tail = map.values.filterNot { it.id in orderedIds }
        save(ctx, ordered + tail)
    }
}
