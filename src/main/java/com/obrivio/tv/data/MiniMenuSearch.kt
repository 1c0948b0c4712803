/*
 * Finds channels, movies, series and guide programmes whose names contain a query, ignoring case
 * and surrounding spaces. It collects them into one list in that fixed order, with a separate cap
 * for each category. Programme titles come from TvGuideEpgManager and are limited to airings that
 * end after now and start within the next six hours. The object holds no state, and each call
 * reads the clock afresh.
 */
package com.obrivio.tv.data

import com.obrivio.tv.guide.TvGuideEpgManager

/**
 * Shared search across channels, VOD, series, and **EPG program titles** (upcoming / live airings).
 * EPG lookups use [TvGuideEpgManager] — same data as the TV guide.
 */
object MiniMenuSearch {

    sealed class Result {
        data class Channel(val channel: XtreamChannel, val title: String, val imageUrl: String?) : Result()
        data class Movie(val item: VodItem, val title: String, val imageUrl: String?) : Result()
        data class Series(val item: VodItem, val title: String, val imageUrl: String?) : Result()
        /** A programme title matched the query; [channel] is the channel it airs on. */
        data class EpgProgram(
            val channel: XtreamChannel,
            val program: TvGuideEpgManager.GuideProgram,
            val title: String,
            val imageUrl: String?
        ) : Result()
    }

    fun search(
        query: String,
        channels: List<XtreamChannel>,
        movies: List<VodItem>,
        series: List<VodItem>,
        maxChannels: Int = DEFAULT_MAX_CHANNELS,
        maxVod: Int = DEFAULT_MAX_VOD,
        maxEpg: Int = DEFAULT_MAX_EPG,
        includeEpg: Boolean = true
    ): List<Result> {
        val q = query.trim().lowercase()
        // Queries shorter than two characters after trimming give an empty list.
        if (q.length < 2) return emptyList()

        val out = ArrayList<Result>(maxChannels + maxVod + maxEpg)
        var ch = 0
        for (c in channels) {
            if (ch >= maxChannels) break
            // The raw name is also checked, but the result shows the cleaned name.
            if (cleanChannelName(c.name).lowercase().contains(q) || c.name.lowercase().contains(q)) {
                out.add(Result.Channel(c, cleanChannelName(c.name), c.streamIcon.takeIf { it.isNotBlank() }))
                ch++
            }
        }
        var mv = 0
        // Movies get about five eighths of maxVod, and never less than 8. For example, the default
        // of 32 gives 20, while a maxVod of 4 gives 2, which is raised to 8.
        val movieCap = (maxVod * 5 / 8).coerceAtLeast(8)
        for (m in movies) {
            if (mv >= movieCap) break
            if (m.name.lowercase().contains(q)) {
                out.add(Result.Movie(m, m.name, m.coverUrl?.takeIf { it.isNotBlank() }))
                mv++
            }
        }
        var sv = 0
        // Series get whatever VOD budget movies left. With 32 and 5 movies found, series may fill
        // 27. If movies took more than maxVod, this is negative and no series are added.
        val seriesCap = maxVod - mv
        for (s in series) {
            if (sv >= seriesCap) break
            if (s.name.lowercase().contains(q)) {
                out.add(Result.Series(s, s.name, s.coverUrl?.takeIf { it.isNotBlank() }))
                sv++
            }
        }

        if (includeEpg && maxEpg > 0) {
            val now = System.currentTimeMillis()
            // Only what's on now or coming up soon.
            val endWindow = now + EPG_LOOKAHEAD_MS
            var epgHits = 0
            for (c in channels) {
                if (epgHits >= maxEpg) break
                // A channel whose lookup throws or returns null is skipped.
                val programs = runCatching { TvGuideEpgManager.get(c) }.getOrNull() ?: continue
                if (programs.isEmpty()) continue
                for (p in programs) {
                    if (epgHits >= maxEpg) break
                    if (p.endMs < now) continue
                    // This break assumes the programmes are ordered by start time, so nothing
                    // later can fall inside the window.
                    if (p.startMs > endWindow) break
                    if (p.title.lowercase().contains(q)) {
                        out.add(
                            Result.EpgProgram(
                                channel = c,
                                program = p,
                                title = p.title,
                                imageUrl = c.streamIcon.takeIf { it.isNotBlank() }
                            )
                        )
                        epgHits++
                    }
                }
            }
        }
        // The list is cut to the sum of the caps, so any overflow from the movie minimum drops
        // trailing results, EPG matches first.
        return out.subList(0, minOf(out.size, maxChannels + maxVod + maxEpg))
    }

    /** How far ahead to scan EPG programmes. */
    private const val EPG_LOOKAHEAD_MS = 6L * 60L * 60L * 1000L

    private const val DEFAULT_MAX_CHANNELS = 24
    private const val DEFAULT_MAX_VOD = 32
    private const val DEFAULT_MAX_EPG = 10
}
