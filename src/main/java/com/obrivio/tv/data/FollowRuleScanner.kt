package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.guide.TvGuideEpgManager
import com.obrivio.tv.ui.DVR.DvrMeta
import com.obrivio.tv.ui.ReminderManager
import java.time.Instant
import java.time.ZoneId

/**
 * Scans the EPG for upcoming showings of Follow Rules (title or sport) and
 * turns them into real actions. Two sources feed it:
 *  • the in-memory per-channel guide (TvGuideEpgManager) — used for reminders,
 *    same-day notifications and episode recordings;
 *  • the Room EpgDatabase — read by the multi-day passes (Episodes, Sport Record,
 *    auto-tune reminders).
 *
 * For auto-tune → one-shot reminder; for record / sport-record → an overlap-guarded
 * recording. Failures inside each pass are swallowed.
 */
object FollowRuleScanner {

    /**
     * Eight days: 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms. cancelScheduled uses the same span, so
     * it reaches everything scheduled here.
     */
    private const val WINDOW_MS = 8 * 24 * 60 * 60 * 1000L

    fun scanAndSchedule(context: Context, channels: List<XtreamChannel>) {
        val rules = FollowRuleStore.all(context)
        if (rules.isEmpty() || channels.isEmpty()) return
        val autoKeys = rules.filter { it.autoTune }.map { it.key }.toHashSet()
        val recKeys = rules.filter { it.record }.map { it.key }.toHashSet()
        val now = System.currentTimeMillis()
        val horizon = now + WINDOW_MS
        // Tail buffer: record this many ms past the scheduled end. Falls back to 2 min.
        val padMs = try { AppPreferences.get(context).dvrPostRollMs } catch (_: Throwable) { 2 * 60 * 1000L }
        // Reserved windows so far (start,end,priority) across Episodes / Sports / DB /
        // manual — a lower-priority pass that overlaps one of these is skipped.
        val winners = ArrayList<Triple<Long, Long, Int>>()
        // Only record rules get an entry. Any title not found here ranks as priority 0 in every
        // pass.
        val specPri = rules.filter { it.record }.associate { it.key to it.priority }
        // User Manual-EPG recordings reserve their window too: a Follow-rule at the same
        // time yields to them.
        try {
            for (spec in ManualEpgStore.all(context)) {
                if (!spec.record) continue // plain auto-tune schedules nothing here
                if (spec.streamUrl.isBlank()) continue // would schedule nothing
                for (w in ManualEpgStore.occurrencesOf(spec, now, horizon)) {
                    // MAX_VALUE, not the rule's priority, so it's never displaced.
                    winners.add(Triple(w.startMs, w.endMs + padMs, Int.MAX_VALUE))
                }
            }
        } catch (_: Throwable) { /* ignore */ }

        // ── 1) Live-EPG pass: reminders + same-day notify + episode candidates ───
        val found = ArrayList<RecCandidate>() // matched Episode rules (record)
        for (ch in channels) {
            // A channel whose guide lookup throws or returns null is skipped.
            val guide = try { TvGuideEpgManager.get(ch) } catch (_: Throwable) { null } ?: continue
            for (p in guide) {
                // Only showings strictly after now and no later than the horizon count.
                if (p.startMs <= now || p.startMs > horizon) continue
                if (p.title.isBlank()) continue
                val key = FollowRuleStore.normalize(p.title)
                val wantRec = key in recKeys
                val wantAuto = key in autoKeys
                if (!wantRec && !wantAuto) continue
                // toggle also clears a set reminder (cancelScheduled relies on this), so the isSet
                // check stops repeat scans from switching it back off.
                if (wantAuto && !ReminderManager.isSet(context, ch.streamId, p.startMs)) {
                    ReminderManager.toggle(context, ReminderManager.Reminder(ch.streamId, ch.name, p.title, p.startMs, p.endMs))
                }
                if (wantRec) found += RecCandidate(ch, p)
                if (isSameLocalDay(p.startMs, now)) {
                    // A same-day matched showing → notification.
                    NotificationSources.episode(context, p.title, ch.name, p.startMs)
                }
            }
        }
        // ── 1a) Live-EPG episode ("record next") — highest precedence first ─────
        found.sortWith(compareByDescending<RecCandidate> { specPri[FollowRuleStore.normalize(it.p.title)] ?: 0 }
            .thenBy { it.p.startMs })
        // Candidates are sorted by descending priority and then by start, so higher-priority
        // showings claim their windows first. losesTo only yields to a strictly higher priority,
        // so overlapping equal-priority showings are both scheduled.
        for (c in found) {
            val epKey = FollowEpisodeLedger.identity(c.p)
            val choice = FollowEpisodeLedger.chosenStart(context, epKey)
            // The ledger pins an episode identity to one start. Other airings of the same episode
            // are skipped.
            if (choice != null && choice != c.p.startMs) continue
            val streamUrl = liveUrl(context, c.ch); if (streamUrl.isBlank()) continue
            // Recording lasts at least one minute plus the post-roll. A 30-minute show with a
            // 2-minute pad gives 32 min; an end at or before the start gives 60 s + pad.
            val durMs = (c.p.endMs - c.p.startMs).coerceAtLeast(60_000L) + padMs
            val pri = specPri[FollowRuleStore.normalize(c.p.title)] ?: 0
            if (losesTo(winners, c.p.startMs, c.p.endMs + padMs, pri)) {
                Log.d("FollowRuleScanner", "skip follow '${c.p.title}' @${c.p.startMs}: yields to higher-priority pass")
                continue
            }
            val metaJson = DvrMeta(c.ch.name, c.p.title, "", c.p.description, c.p.category, c.p.startMs, c.p.endMs, c.ch.streamIcon).toJson()
            // This key shape must match the one cancelScheduled builds. Any pass that hits the
            // same channel and start produces the same key.
            ManualEpgScheduler.scheduleRecordAt(context, key = "follow:${c.ch.streamId}:${c.p.startMs}",
                fireAt = c.p.startMs, url = streamUrl, title = c.p.title,
                durationMs = durMs, metaJson = metaJson, streamId = c.ch.streamId)
            winners.add(Triple(c.p.startMs, c.p.endMs + padMs, pri))
            if (choice == null) FollowEpisodeLedger.choose(context, epKey, c.p.startMs)
        }

        // ── 1b) DB episode pass (multi-day): Record-Episodes rules ───────────────
        try {
            val epRules = rules.filter { !it.isSports && it.record }
            if (epRules.isNotEmpty()) {
                val db = EpgDatabase.get(context)
                val byId = HashMap<Any, XtreamChannel>(channels.size * 2)
                // Each channel is indexed under both streamId and id, so a DB row matches
                // whichever one it stores.
                for (c in channels) { byId[c.streamId] = c; byId[c.id] = c }
                val dbFound = ArrayList<DbCand>()
                for (r in epRules) {
                    // A failed search counts as no hits for this rule.
                    val hits = try { db.searchByTitle(r.title, now) } catch (_: Throwable) { emptyList() }
                    for (h in hits) {
                        if (h.startMs <= now || h.startMs > horizon) continue
                        // The search result only counts when its normalized title equals the rule
                        // key exactly.
                        if (FollowRuleStore.normalize(h.title) != r.key) continue
                        val ch = byId[h.streamId] ?: continue
                        dbFound += DbCand(ch, h.title, h.startMs, h.endMs)
                    }
                }
                // Unlike the live pass, this list is ordered by start time only, not by priority.
                dbFound.sortBy { it.startMs }
                for (c in dbFound) {
                    // The DB row is wrapped as a GuideProgram with an empty description so the
                    // ledger identity comes from the same helper as in the live pass.
                    val p = TvGuideEpgManager.GuideProgram(c.title, "", c.startMs, c.endMs)
                    val epKey = FollowEpisodeLedger.identity(p)
                    val choice = FollowEpisodeLedger.chosenStart(context, epKey)
                    if (choice != null && choice != c.startMs) continue
                    val streamUrl = liveUrl(context, c.ch); if (streamUrl.isBlank()) continue
                    val dbPri = specPri[FollowRuleStore.normalize(c.title)] ?: 0
                    // Windows reserved by the live pass are in winners too. An equal-priority
                    // overlap is not skipped.
                    if (losesTo(winners, c.startMs, c.endMs + padMs, dbPri)) continue
                    val durMs = (c.endMs - c.startMs).coerceAtLeast(60_000L) + padMs
                    val metaJson = DvrMeta(c.ch.name, c.title, "", "", "", c.startMs, c.endMs, c.ch.streamIcon).toJson()
                    ManualEpgScheduler.scheduleRecordAt(context, key = "follow:${c.ch.streamId}:${c.startMs}",
                        fireAt = c.startMs, url = streamUrl, title = c.title,
                        durationMs = durMs, metaJson = metaJson, streamId = c.ch.streamId)
                    winners.add(Triple(c.startMs, c.endMs + padMs, dbPri))
                    if (choice == null) FollowEpisodeLedger.choose(context, epKey, c.startMs)
                }
            }
        } catch (_: Throwable) { /* ignore */ }

        // ── 1b) DB sports pass (multi-day): Sport rules (Notify + Record) ────────
        try {
            val sportRules = rules.filter { it.isSports && it.record }
            if (sportRules.isNotEmpty()) {
                val db = EpgDatabase.get(context)
                val byId = HashMap<Any, XtreamChannel>(channels.size * 2)
                for (c in channels) { byId[c.streamId] = c; byId[c.id] = c }
                val markersByLeague = SportsCatalog.leagueMarkers(context)
                // Candidates: title+kickoff matched to this rule, padded + deduped.
                data class SCand(val ch: XtreamChannel, val title: String, val startMs: Long, val endMs: Long, val padMin: Int, val pr: Int)
                val cands = ArrayList<SCand>()
                for (r in sportRules) {
                    val markers = markersByLeague[r.league] ?: emptyList()
                    // Markers from every other league, handed to titleMatches alongside this
                    // league's own.
                    val otherMarkers = markersByLeague.filterKeys { it != r.league }.values.flatten()
                    // Dedup is per rule, by channel and kickoff, across its keywords. Two sport
                    // rules can still both add the same showing.
                    val seen = HashSet<String>()
                    for (kw in r.keywords) {
                        val hits = try { db.searchByTitle(kw, now) } catch (_: Throwable) { emptyList() }
                        for (h in hits) {
                            if (h.startMs <= now || h.startMs > horizon) continue
                            val ch = byId[h.streamId] ?: continue
                            if (!SportsCatalog.titleMatches(r.keywords, h.title, h.category, markers, otherMarkers, r.sports, ch.name, h.startMs)) continue
                            val k = "${h.streamId}|${h.startMs}"
                            if (seen.add(k)) cands.add(SCand(ch, h.title, h.startMs, h.endMs, r.endPadMin, r.priority))
                        }
                    }
                }
                cands.sortBy { it.startMs }
                // Cluster by normalized title + same local day + kickoff within ~2h30m
                // → one recording per cluster.
                val clusters = HashMap<String, Long>()
                val gid = LongArray(cands.size)
                for ((i, c) in cands.withIndex()) {
                    // If the date conversion fails, localDay returns the raw millis, so that
                    // showing clusters only with itself.
                    val base = FollowRuleStore.normalize(c.title) + "|" + localDay(c.startMs)
                    val prev = clusters[base]
                    // The anchor stays at the cluster's first kickoff. With kickoffs at 19:00,
                    // 20:30 and 21:45, the 20:30 showing joins 19:00 (90 ≤ 150 min), but 21:45 is
                    // 165 min after the anchor, so it starts a new cluster.
                    val g = if (prev != null && c.startMs - prev <= 150 * 60_000L) prev else c.startMs
                    clusters[base] = g
                    gid[i] = g
                }
                for ((i, c) in cands.withIndex()) {
                    // Ledger key for the whole cluster. Once a start is chosen for it, the other
                    // starts in the cluster are skipped, including replays seen on later scans.
                    val starred = "sport|" + FollowRuleStore.normalize(c.title) + "|day:" + localDay(c.startMs) + "|g:" + gid[i]
                    val choice = FollowEpisodeLedger.chosenStart(context, starred)
                    if (choice != null && choice != c.startMs) continue
                    val streamUrl = liveUrl(context, c.ch); if (streamUrl.isBlank()) continue
                    // A negative rule pad counts as zero. 15 min gives 900,000 ms, added on top of
                    // the post-roll.
                    val padMsC = c.padMin.coerceAtLeast(0) * 60_000L
                    if (losesTo(winners, c.startMs, c.endMs + padMsC + padMs, c.pr)) continue
                    val durMs = (c.endMs - c.startMs).coerceAtLeast(60_000L) + padMsC + padMs
                    // The metadata end includes the rule's end pad but not the post-roll.
                    val metaJson = com.obrivio.tv.ui.DVR.DvrMeta(c.ch.name, c.title, "", "", "Sports", c.startMs, c.endMs + padMsC, c.ch.streamIcon).toJson()
                    ManualEpgScheduler.scheduleRecordAt(context, key = "follow:${c.ch.streamId}:${c.startMs}", fireAt = c.startMs, url = streamUrl, title = c.title, durationMs = durMs, metaJson = metaJson, streamId = c.ch.streamId)
                    winners.add(Triple(c.startMs, c.endMs + padMsC + padMs, c.pr))
                    if (choice == null) FollowEpisodeLedger.choose(context, starred, c.startMs)
                }
            }
        } catch (_: Throwable) { /* ignore */ }

        // ── 1c) Sports "Notify me" — upcoming-match notifications (no recording) ──
        try { SportsNotifier.refresh(context) } catch (_: Throwable) {}

        // ── 2) DB auto-tune pass: Episodes rules, within the 8-day horizon ──────
        try {
            // Auto-tune episode rules: a reminder for the soonest DB showing, never a
            // recording.
            val autoRules = rules.filter { !it.isSports && it.autoTune }
            if (autoRules.isNotEmpty()) {
                val db = EpgDatabase.get(context)
                val byId = HashMap<Any, XtreamChannel>(channels.size * 2)
                for (c in channels) { byId[c.streamId] = c; byId[c.id] = c }
                for (r in autoRules) {
                    val hits = try { db.searchByTitle(r.title, now) } catch (_: Throwable) { emptyList() }
                    // First (soonest) scheduled occurrence of this show — set a reminder.
                    val next = hits
                        .filter { it.startMs > now && it.startMs <= horizon && FollowRuleStore.normalize(it.title) == r.key && byId.containsKey(it.streamId) }
                        .minByOrNull { it.startMs } ?: continue
                    val ch = byId[next.streamId] ?: continue
                    if (!ReminderManager.isSet(context, ch.streamId, next.startMs)) {
                        ReminderManager.toggle(context, ReminderManager.Reminder(ch.streamId, ch.name, next.title, next.startMs, next.endMs))
                    }
                }
            }
        } catch (_: Throwable) { /* ignore */ }
    }

    /** True when a higher-priority reserved window ([s,e]) overlaps and was scheduled
     *  earlier (already in [winners]) — the current lower-priority pass yields. */
    private fun losesTo(winners: List<Triple<Long, Long, Int>>, s: Long, e: Long, pri: Int): Boolean =
        winners.any { s < it.second && it.first < e && it.third > pri }

    /**
     * If the conversion fails, this returns false and no same-day notification is sent.
     */
    private fun isSameLocalDay(startMs: Long, nowMs: Long): Boolean = try {
        val zone = ZoneId.systemDefault()
        Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate() ==
            Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    } catch (_: Throwable) { false }

    private data class RecCandidate(val ch: XtreamChannel, val p: com.obrivio.tv.guide.TvGuideEpgManager.GuideProgram)
    private data class DbCand(val ch: XtreamChannel, val title: String, val startMs: Long, val endMs: Long)
    private fun localDay(ms: Long): String = try {
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    } catch (_: Throwable) { ms.toString() }

    /** Remove everything this app auto-scheduled FROM a specific Follow rule: the
     *  `follow:<streamId>:<startMs>` recording alarms and the auto-tune reminders on
     *  the rule's matching upcoming programs in the live guide and the EPG database. The episode ledger is
     *  left untouched. No-op for a blank title. */
    fun cancelScheduled(context: Context, channels: List<XtreamChannel>, title: String) {
        val key = FollowRuleStore.normalize(title)
        if (key.isBlank() || channels.isEmpty()) return
        val now = System.currentTimeMillis()
        val horizon = now + WINDOW_MS   // same as the scheduling window, so all are covered
        for (ch in channels) {
            val guide = try { TvGuideEpgManager.get(ch) } catch (_: Throwable) { null } ?: continue
            for (p in guide) {
                if (p.startMs <= now || p.startMs > horizon) continue
                if (FollowRuleStore.normalize(p.title) != key) continue
                // Showings in the in-memory guide are cancelled here. Their keys use the
                // same follow:streamId:startMs shape as scheduling.
                try { ManualEpgScheduler.cancelRecordAt(context, "follow:${ch.streamId}:${p.startMs}") } catch (_: Throwable) {}
                try {
                    if (ReminderManager.isSet(context, ch.streamId, p.startMs)) {
                        // toggle on a reminder that is already set removes it.
                        ReminderManager.toggle(context, ReminderManager.Reminder(ch.streamId, ch.name, p.title, p.startMs, p.endMs))
                    }
                } catch (_: Throwable) {}
            }
        }
        try {
            val db = EpgDatabase.get(context)
            val byId = HashMap<Any, XtreamChannel>(channels.size * 2)
            for (c in channels) { byId[c.streamId] = c; byId[c.id] = c }
            val hits = try { db.searchByTitle(title, now) } catch (_: Throwable) { emptyList() }
            for (h in hits) {
                if (h.startMs <= now || h.startMs > horizon) continue
                if (FollowRuleStore.normalize(h.title) != key) continue
                val ch = byId[h.streamId] ?: continue
                try { ManualEpgScheduler.cancelRecordAt(context, "follow:${ch.streamId}:${h.startMs}") } catch (_: Throwable) {}
                try {
                    if (ReminderManager.isSet(context, ch.streamId, h.startMs)) {
                        ReminderManager.toggle(context, ReminderManager.Reminder(ch.streamId, ch.name, h.title, h.startMs, h.endMs))
                    }
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) { /* ignore */ }
    }

    fun liveUrl(context: Context, ch: XtreamChannel): String {
        // A channel's own playable URL wins over one built from preferences.
        if (ch.playableUrl.isNotBlank()) return ch.playableUrl
        val prefs = AppPreferences.get(context)
        // An empty result means no URL; every caller skips the showing when it gets blank.
        if (prefs.baseUrl.isBlank() || prefs.username.isBlank() || prefs.password.isBlank()) return ""
        return "${prefs.baseUrl.trimEnd('/')}/live/${prefs.username}/${prefs.password}/${ch.streamId}.ts"
    }
}
