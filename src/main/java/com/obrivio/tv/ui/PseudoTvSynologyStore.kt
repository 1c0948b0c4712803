/*
 * Builds three pseudo channels from a cached JSON array of videos stored in AppPreferences. Each
 * entry with a non-blank url becomes one PseudoItem in a shared pool. Each channel holds that
 * whole pool rotated by its own offset, plus a plain-text NOW / UP NEXT schedule taken from that
 * order. Unparseable JSON or an array with no usable entries yields an empty list.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.AppPreferences
import org.json.JSONArray

class PseudoTvSynologyStore(
    private val prefs: AppPreferences
) {
    fun buildChannelsFromCache(): List<PseudoChannel> {
        // A blank preference is treated as an empty array, and parse errors also fall back to an
        // empty array.
        val raw = prefs.pseudoTvSynologyCacheJson.trim().ifBlank { "[]" }
        val arr = try {
            JSONArray(raw)
        } catch (_: Throwable) {
            JSONArray()
        }

        val pool = buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val url = o.optString("url").trim()
                val title = o.optString("title").trim()
                // Example: with no title, url ".../movies/Film.mkv" gives "Film".
                val safeTitle = title.ifBlank { url.substringAfterLast('/').substringBeforeLast('.') }
                val poster = o.optString("poster").trim().ifBlank { null }
                val ext = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").ifBlank { null }
                if (url.isBlank()) continue
                // Ids use the raw array index, so skipped entries leave gaps such as syno_0,
                // syno_2.
                add(
                    PseudoItem(
                        id = "syno_$i",
                        title = safeTitle,
                        posterUrl = poster,
                        containerExt = ext,
                        streamUrl = url
                    )
                )
            }
        }

        if (pool.isEmpty()) return emptyList()

        // With pool A..E the channels start at A, B and C; with a two-item pool, offset 2 wraps to
        // 0 and the third channel matches the first.
        val ch1 = channelFromPool("syno_1", "Synology Movies", pool, 0)
        val ch2 = channelFromPool("syno_2", "Recently Added", pool, 1)
        val ch3 = channelFromPool("syno_3", "Shuffle Reel", pool, 2)

        return listOf(ch1, ch2, ch3)
    }

    private fun channelFromPool(
        id: String,
        title: String,
        pool: List<PseudoItem>,
        startIndex: Int
    ): PseudoChannel {
        val ordered = rotate(pool, startIndex)
        val poster = ordered.firstOrNull()?.posterUrl
        val now = ordered.getOrNull(0)?.title ?: "—"
        val up = StringBuilder().apply {
            // Lists positions 1 to 7, so at most seven titles, and stops early when the pool is
            // shorter.
            for (i in 1 until 8) {
                val t = ordered.getOrNull(i)?.title ?: break
                append("  ").append(i).append(". ").append(t).append("\n")
            }
        }.toString()

        val sched = buildString {
            append("NOW\n  • ").append(now).append("\n\n")
            append("UP NEXT\n")
            append(up)
        }.trim()

        return PseudoChannel(
            id = id,
            title = title,
            posterUrl = poster,
            scheduleText = sched,
            items = ordered
        )
    }

    /**
     * The start is taken modulo the size, and negatives are wrapped; e.g. [a,b,c] with start 4
     * gives i=1 and [b,c,a].
     */
    private fun <T> rotate(list: List<T>, start: Int): List<T> {
        if (list.isEmpty()) return emptyList()
        var i = start % list.size
        if (i < 0) i += list.size
        if (i == 0) return list
        return list.drop(i) + list.take(i)
    }
}
