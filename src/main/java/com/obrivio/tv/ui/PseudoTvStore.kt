/*
 * Turns stored settings into a few rotating pseudo-TV channels and reports what each channel is
 * playing now and next. buildChannels picks the source. One source is a JSON playlist cached in
 * preferences. The other is the favorited movie ids, joined with a resolved-favorites snapshot
 * kept in its own SharedPreferences file. Both sources fill one item pool, and each channel shows
 * that pool rotated to a different start. nowForChannel and scheduleTextForChannel guess a
 * duration for each item, then place items against a per-channel epoch from PseudoTvClock.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.SharedPreferences
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.VodUrlResolver
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds Pseudo-TV-style channels from current settings.
 *
 * Source modes:
 * - synology playlist cache
 * - Xtream favorited movies (uses cached resolved-favorites snapshot)
 */
class PseudoTvStore(
    private val context: Context,
    private val prefs: AppPreferences,
) {

    /**
     * Opened lazily, so the file is only read the first time the favorites cache is loaded.
     */
    private val favResolvedPrefs: SharedPreferences by lazy {
        context.getSharedPreferences("hudson_favorites_resolved", Context.MODE_PRIVATE)
    }
    private val favResolvedKey = "items_v1"

    fun buildChannels(): List<PseudoChannel> {
        // Any value other than "synology", including a blank one, falls through to the Xtream
        // favorites source.
        val mode = prefs.pseudoTvSource.trim().lowercase(Locale.getDefault())
        return when (mode) {
            "synology" -> buildFromSynologyCache()
            else -> buildFromXtreamFavorites()
        }
    }

    fun nowForChannel(channel: PseudoChannel): PseudoTvClock.NowPlaying? {
        if (channel.items.isEmpty()) return null
        val epoch = PseudoTvClock.getOrCreateEpochMs(context, channel.id)
        val now = System.currentTimeMillis()
        // Durations are guessed again on each call and kept in item order, so index i of durations
        // matches index i of items.
        val durations = channel.items.map { PseudoTvClock.guessDurationMs(it.title, it.streamUrl) }
        return PseudoTvClock.computeNowPlaying(
            epochMs = epoch,
            nowMs = now,
            items = channel.items,
            durationsMs = durations,
        )
    }

    fun scheduleTextForChannel(channel: PseudoChannel, upNextCount: Int = 7): String {
        val now = System.currentTimeMillis()
        // An empty channel yields null here, so it returns the placeholder text before any
        // formatting is done.
        val nowPlaying = nowForChannel(channel) ?: return "No schedule yet."
        val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault())
        val durations = channel.items.map { PseudoTvClock.guessDurationMs(it.title, it.streamUrl) }

        val sb = StringBuilder()
        sb.append("NOW  ").append(timeFmt.format(now)).append('\n')
        sb.append("  • ").append(nowPlaying.item.title).append('\n')
        sb.append("     ends ").append(timeFmt.format(nowPlaying.itemEndMs)).append("\n\n")
        sb.append("UP NEXT\n")

        // Each up-next entry starts where the previous one ends, beginning at the end of the
        // current item.
        var cursor = nowPlaying.itemEndMs
        // The index wraps around. With 3 items and index 2 playing now, the list starts at 0. If
        // upNextCount is larger than the item count, items repeat in the list.
        var idx = (nowPlaying.index + 1) % channel.items.size
        var count = 0
        while (count < upNextCount && channel.items.isNotEmpty()) {
            val item = channel.items[idx]
            // A guessed duration below one minute, such as 0, counts as 60000 ms, so listed start
            // times always move forward.
            val dur = durations[idx].coerceAtLeast(60_000L)
            sb.append("  ").append(timeFmt.format(cursor)).append("  • ").append(item.title).append('\n')
            cursor += dur
            idx = (idx + 1) % channel.items.size
            count++
        }
        // trim drops the trailing newline left by the last entry.
        return sb.toString().trim()
    }

    private fun buildFromSynologyCache(): List<PseudoChannel> {
        val raw = prefs.pseudoTvSynologyCacheJson.trim().ifBlank { "[]" }
        // Blank or malformed JSON becomes an empty array, so the result is no channels rather than
        // an error.
        val arr = try { JSONArray(raw) } catch (_: Throwable) { JSONArray() }
        if (arr.length() == 0) return emptyList()

        val pool = buildList {
            for (i in 0 until arr.length()) {
                // Skipped entries still use up their array index, so the id "syno_$i" reflects the
                // position in the JSON, not in the pool.
                val o = arr.optJSONObject(i) ?: continue
                val url = o.optString("url").trim()
                val title = o.optString("title").trim().ifBlank { "Untitled" }
                if (url.isBlank()) continue
                add(
                    PseudoItem(
                        id = "syno_$i",
                        title = title,
                        posterUrl = null,
                        containerExt = null,
                        streamUrl = url,
                    )
                )
                // Cap the pool at 600 items.
                if (size >= 600) break
            }
        }
        if (pool.isEmpty()) return emptyList()

        // All three channels share one pool. Offsets are reduced modulo the pool size, so with 5
        // items the offsets 7 and 13 start at index 2 and index 3.
        return listOf(
            channelFromPool(id = "ptv_s1", title = "Synology Movies", pool = pool, startOffset = 0),
            channelFromPool(id = "ptv_s2", title = "Synology Mix", pool = pool, startOffset = 7),
            channelFromPool(id = "ptv_s3", title = "Late Night Synology", pool = pool, startOffset = 13),
        )
    }

    private fun buildFromXtreamFavorites(): List<PseudoChannel> {
        val baseUrlRaw = prefs.baseUrl.trim()
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        if (baseUrlRaw.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()

        val resolved = loadResolvedFavoritesCache()
        val movieFavIds = prefs.movieFavoriteIds
        if (movieFavIds.isEmpty()) return emptyList()

        val pool = buildList {
            for (id in movieFavIds) {
                // Only favorites that have a "movie:" entry in the resolved cache are used. The
                // pool order follows the iteration order of movieFavoriteIds.
                val obj = resolved["movie:$id"] ?: continue
                val title = obj.optString("title").trim()
                val poster = obj.optString("poster").trim().ifBlank { null }
                val containerExt = obj.optString("containerExt").trim().ifBlank { null }
                if (title.isBlank()) continue
                val url = buildMovieStreamUrl(baseUrlRaw, user, pass, id, containerExt)
                if (url.isBlank()) continue
                add(
                    PseudoItem(
                        id = id,
                        title = title,
                        posterUrl = poster,
                        containerExt = containerExt,
                        streamUrl = url,
                    )
                )
            }
        }
        if (pool.isEmpty()) return emptyList()

        // With a one-item pool, all three offsets reduce to 0 and the channels are identical.
        return listOf(
            channelFromPool(id = "ptv_1", title = "Hudson Movies", pool = pool, startOffset = 0),
            channelFromPool(id = "ptv_2", title = "Favorites Reel", pool = pool, startOffset = 1),
            channelFromPool(id = "ptv_3", title = "Late Night", pool = pool, startOffset = 2),
        )
    }

    private fun channelFromPool(
        id: String,
        title: String,
        pool: List<PseudoItem>,
        startOffset: Int,
    ): PseudoChannel {
        // The channel poster is taken from the first item after rotation, so it can be null for
        // Synology items.
        val items = rotate(pool, startOffset)
        return PseudoChannel(
            id,
            title,
            items.firstOrNull()?.posterUrl,
            "Loading schedule…",
            items,
        )
    }

    private fun rotate(list: List<PseudoItem>, start: Int): List<PseudoItem> {
        if (list.isEmpty()) return emptyList()
        // The double modulo also maps a negative start into range. For example, start -1 with size
        // 4 gives ((-1 % 4) + 4) % 4 = 3.
        val idx = ((start % list.size) + list.size) % list.size
        if (idx == 0) return list
        return list.drop(idx) + list.take(idx)
    }

    // The URL is resolved from the movie id alone; connection details are not used here.
    private fun buildMovieStreamUrl(
        baseUrlRaw: String,
        user: String,
        pass: String,
        id: String,
        ext: String?,
    ): String {
        val movieId = id.trim()
        // An empty result here makes the caller skip the favorite.
        if (movieId.isBlank()) return ""
        return VodUrlResolver.resolveMovieUrl(context, movieId, ext)
    }

    private fun loadResolvedFavoritesCache(): Map<String, JSONObject> {
        // A missing or blank stored value gives an empty map, which makes the Xtream source
        // produce no channels.
        val raw = favResolvedPrefs.getString(favResolvedKey, null)?.trim().orEmpty()
        if (raw.isBlank()) return emptyMap()

        val out = LinkedHashMap<String, JSONObject>()
        // If parsing fails partway, the entries added before the failure are kept and no error is
        // raised.
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id").trim()
                val type = o.optString("type").trim().lowercase(Locale.getDefault())
                // Keys take the form "type:id". A later duplicate replaces an earlier one. Series
                // entries are stored, but the builder above only looks up "movie:" keys.
                if (id.isNotBlank() && (type == "movie" || type == "series")) {
                    out["$type:$id"] = o
                }
            }
        }
        return out
    }

}
