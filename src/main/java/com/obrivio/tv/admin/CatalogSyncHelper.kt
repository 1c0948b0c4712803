/*
 * Builds JSON snapshots of the cached live guide, movie and series catalogs and uploads each one
 * through R2Helper.putObject under a per-device path. syncIfStale reads the last-sync time from
 * SharedPreferences and hands off to syncNow, which runs the three private builders in a fixed
 * order and records the time only after all of them return. Each builder loads its cache store,
 * returns early when nothing is cached, maps category ids to names, and writes items capped at
 * MAX_ITEMS beside the full category list. The admin flag gates every upload.
 */
package com.obrivio.tv.admin

import android.content.Context
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.ui.remote.InternalLogBuffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uploads the channel + VOD list for this device to R2, at most once per hour
 * via [syncIfStale] or immediately via [syncNow].
 *
 * R2 path: `catalog/{deviceId}/channels.json`   — live channels + categories
 *          `catalog/{deviceId}/movies.json`     — movie catalog
 *          `catalog/{deviceId}/series.json`     — series catalog
 */
object CatalogSyncHelper {

    /**
     * Only the item arrays are cut; categories are written whole, and each file's count field
     * keeps the uncapped size, so 5,000 cached channels upload 3,000 entries with count 5000.
     */
    private const val MAX_ITEMS  = 3_000  // safety cap per file

    private const val PREF_NAME      = "hudson_catalog_sync"
    private const val KEY_LAST_SYNC_MS = "last_sync_ms"
    private const val ONE_HOUR_MS    = 60 * 60 * 1_000L

    /**
     * Sync the catalog only if more than 1 hour has passed since the last sync.
     * No-ops if throttled.
     */
    fun syncIfStale(context: Context) {
        val prefs     = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val lastSyncMs = prefs.getLong(KEY_LAST_SYNC_MS, 0L)
        // A missing timestamp reads as 0, so the first call always syncs; if the stored time is
        // later than the current clock, the difference is negative and the sync is skipped.
        if (System.currentTimeMillis() - lastSyncMs < ONE_HOUR_MS) return
        syncNow(context)
    }

    fun syncNow(context: Context) {
        if (!AdminConfig.isEnabled()) return
        // An exception in one builder skips the builders after it and the timestamp write, so the
        // next syncIfStale call retries all three uploads.
        runCatching {
            val ctx      = context.applicationContext
            val deviceId = DeviceIdentity.getDeviceId(ctx)
            val now      = System.currentTimeMillis()
            // A builder that finds no cached data returns normally, so the timestamp is still
            // recorded even though that file was not uploaded.
            syncChannels(ctx, deviceId, now)
            syncMovies(ctx, deviceId, now)
            syncSeries(ctx, deviceId, now)
            // Record sync time so syncIfStale() won't re-sync within the hour
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putLong(KEY_LAST_SYNC_MS, now).apply()
            InternalLogBuffer.log("CATALOG_SYNC", "Catalog synced to R2 for device=$deviceId")
        }.onFailure { e ->
            InternalLogBuffer.log("CATALOG_SYNC", "Catalog sync failed: ${e.message}")
        }
    }

    private fun syncChannels(ctx: Context, deviceId: String, now: Long) {
        // Read from GuideCacheStore which contains both live channels AND categories
        val guideEntry = GuideCacheStore(ctx).get() ?: return
        // associateBy keeps the last category for a repeated id; a channel whose categoryId has no
        // match gets an empty categoryName.
        val categoryById = guideEntry.categories.associateBy { it.id }
        // Build channels array
        val channelsArr = JSONArray().apply {
            guideEntry.channels.take(MAX_ITEMS).forEach { ch ->
                put(JSONObject().apply {
                    put("id",           ch.id)
                    put("name",         ch.name)
                    put("streamId",     ch.streamId)
                    put("categoryId",   ch.categoryId)
                    put("categoryName", categoryById[ch.categoryId]?.name ?: "")
                    put("icon",         ch.streamIcon)
                    put("num",          ch.num)
                })
            }
        }
        // Build categories array
        val categoriesArr = JSONArray().apply {
            guideEntry.categories.forEach { cat ->
                put(JSONObject().apply {
                    put("id",   cat.id)
                    put("name", cat.name)
                })
            }
        }

        val json = JSONObject().apply {
            put("deviceId",   deviceId)
            put("updatedAt",  now)
            // Counts every cached channel, not the capped channelsArr length.
            put("count",      guideEntry.channels.size)
            put("categories", categoriesArr)
            put("channels",   channelsArr)
        }

        val r2Path = "catalog/$deviceId/channels.json"
        R2Helper.putObject(r2Path, json.toString())
    }

    private fun syncMovies(ctx: Context, deviceId: String, now: Long) {
        // "movies" and "series" select separate cache entries; a null load skips this upload
        // without raising, so syncNow moves on to series.
        val entry = VodCacheStore(ctx).load("movies") ?: return
        val catById = entry.categories.associateBy { it.id }
        val arr = JSONArray().apply {
            entry.items.take(MAX_ITEMS).forEach { item ->
                put(JSONObject().apply {
                    put("id",           item.id)
                    put("name",         item.name)
                    put("categoryId",   item.categoryId)
                    put("categoryName", catById[item.categoryId]?.name ?: "")
                    // A null cover URL is written as an empty string, so every item carries the
                    // same set of keys.
                    put("cover",        item.coverUrl ?: "")
                    put("type",         "movie")
                })
            }
        }
        val catArr = JSONArray().apply {
            entry.categories.forEach { cat ->
                put(JSONObject().apply { put("id", cat.id); put("name", cat.name) })
            }
        }
        val json = JSONObject().apply {
            put("deviceId",   deviceId)
            put("updatedAt",  now)
            put("count",      entry.items.size)
            put("categories", catArr)
            put("movies",     arr)
        }
        R2Helper.putObject("catalog/$deviceId/movies.json", json.toString())
    }

    private fun syncSeries(ctx: Context, deviceId: String, now: Long) {
        // Works like syncMovies, changing only the cache key, the type value and the top-level
        // array key.
        val entry = VodCacheStore(ctx).load("series") ?: return
        val catById = entry.categories.associateBy { it.id }
        val arr = JSONArray().apply {
            entry.items.take(MAX_ITEMS).forEach { item ->
                put(JSONObject().apply {
                    put("id",           item.id)
                    put("name",         item.name)
                    put("categoryId",   item.categoryId)
                    put("categoryName", catById[item.categoryId]?.name ?: "")
                    put("cover",        item.coverUrl ?: "")
                    put("type",         "series")
                })
            }
        }
        val catArr = JSONArray().apply {
            entry.categories.forEach { cat ->
                put(JSONObject().apply { put("id", cat.id); put("name", cat.name) })
            }
        }
        val json = JSONObject().apply {
            put("deviceId",   deviceId)
            put("updatedAt",  now)
            put("count",      entry.items.size)
            put("categories", catArr)
            put("series",     arr)
        }
        // An exception thrown by this upload is caught in syncNow and leaves the sync timestamp
        // unchanged.
        R2Helper.putObject("catalog/$deviceId/series.json", json.toString())
    }
}
