/*
 * Picks at most one sports notification per recurring sports follow rule on each refresh call. For
 * every rule, each keyword's title search rows are kept when they overlap the span from now to 48
 * hours ahead and pass SportsCatalog.titleMatches with the rule's own league markers and all other
 * leagues' markers; repeated airings are dropped. A game running now wins over an upcoming one,
 * and otherwise the earliest future start becomes the up-next item.
 */
package com.obrivio.tv.data

import android.content.Context
import com.obrivio.tv.guide.EpgDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sports alerts: walks every recurring (record == true) sports [FollowRule] and
 *  - if a matching game is live right now, posts "X is playing now", otherwise
 *  - posts an "up next" reminder for the earliest matching game within the window.
 *
 * Database access is wrapped in runCatching so a failure simply skips the work.
 */
object SportsNotifier {

    /**
     * 48 × 60 × 60 × 1000 = 172,800,000 ms, the look-ahead span for up-next reminders.
     */
    private const val UP_NEXT_WINDOW_MS = 48L * 60L * 60L * 1000L
    /**
     * Formats a start as weekday plus 12-hour time, e.g. "Sat 7:30 PM"; the US locale keeps day
     * and AM/PM names fixed.
     */
    private val whenFmt = SimpleDateFormat("EEE h:mm a", Locale.US)

    fun refresh(context: Context) {
        val ctx = context.applicationContext
        // Only rules marked as sports with record set count; if none do, the database is never
        // opened.
        val recurring = FollowRuleStore.all(ctx).filter { it.isSports && it.record }
        if (recurring.isEmpty()) return
        // If the database can't be opened, the refresh does nothing.
        val db = runCatching { EpgDatabase.get(ctx) }.getOrNull() ?: return
        val now = System.currentTimeMillis()
        val windowEndMs = now + UP_NEXT_WINDOW_MS
        val leagueMarkers = SportsCatalog.leagueMarkers(ctx)

        for (rule in recurring) {
            val ownMarkers = leagueMarkers[rule.league].orEmpty()
            val otherLeagueMarkers =
                leagueMarkers.filterKeys { it != rule.league }.values.flatten()

            val hits = ArrayList<EpgDatabase.TitleHit>()
            val seen = HashSet<String>()
            for (kw in rule.keywords) {
                val rows = runCatching {
                    db.searchByTitle(kw, now)
                }.getOrDefault(emptyList())
                for (hit in rows) {
                    // Keeps games not yet ended that start within the window; a game that began an
                    // hour ago and ends in one hour is kept.
                    if (hit.endMs < now || hit.startMs > windowEndMs) continue
                    // Channel name for the stream, or empty when the snapshot has no channel for
                    // it.
                    val feed = LiveChannelSnapshot.channelFor(hit.streamId)?.name.orEmpty()
                    if (SportsCatalog.titleMatches(
                            rule.keywords, hit.title, hit.category,
                            ownMarkers, otherLeagueMarkers, rule.sports,
                            feed, hit.startMs,
                        )
                    ) {
                        // Several keywords can return the same airing, so stream id plus start
                        // time lets it be added only once.
                        if (seen.add("${hit.streamId}|${hit.startMs}")) hits.add(hit)
                    }
                }
            }
            if (hits.isEmpty()) continue

            // Live right now → "playing now" alert instead of an upcoming reminder.
            val nowPlaying = hits.filter { it.startMs <= now && now < it.endMs }
            // If several matching games are live, the earliest started one is reported.
            val nowBest = nowPlaying.minByOrNull { it.startMs }

            if (nowBest != null) {
                NotificationStore.add(
                    ctx,
                    NotificationStore.Item(
                        id = "sportlive:${rule.key}:${nowBest.startMs}",
                        type = NotificationStore.Type.SPORTS,
                        title = "🔴 ${rule.title} is playing now",
                        body = nowBest.title,
                        timeMs = now,
                    ),
                )
                // A live game suppresses this rule's up-next reminder.
                continue
            }

            // Only strictly later starts count; a game starting exactly now was already treated as
            // live.
            val next = hits.filter { it.startMs > now }.minByOrNull { it.startMs }
            if (next != null) {
                NotificationStore.add(
                    ctx,
                    NotificationStore.Item(
                        id = "sportnext:${rule.key}:${next.startMs}",
                        type = NotificationStore.Type.SPORTS,
                        title = "${rule.title}: up next",
                        body = next.title + " · " + whenFmt.format(Date(next.startMs)),
                        timeMs = now,
                    ),
                )
            }
        }
    }
}
