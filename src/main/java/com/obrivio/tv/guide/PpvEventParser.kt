package com.obrivio.tv.guide

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap

/**
 * Derives a live-event pill ("Live Event") from a PPV-style raw channel title
 * (e.g. "UFC 257 Fight Night 08:00 PM ET 1/17/2016").
 *
 * No IO and never throws: parsing and time resolution are wrapped in runCatching.
 */
object PpvEventParser {

    private data class Parsed(
        val eventName: String,
        /** -1 when no clock time was found in the title. */
        val hour: Int,
        val minute: Int,
        val zone: ZoneId?,
        /** Time + timezone text as found in the title (e.g. "08:00 PM ET"), empty when there is none. */
        val tzLabel: String,
    )

    // keyed by raw channel name -> parse result; titles that are not a live event are not stored here
    private val cache = ConcurrentHashMap<String, Parsed>()
    private val EMPTY: List<TvGuideEpgManager.GuideProgram> = emptyList()

    // channel name -> computed pill list (EMPTY = "no event"). Time-aware so a cached
    // event is recomputed once it has ended.
    private val pillCache = ConcurrentHashMap<String, List<TvGuideEpgManager.GuideProgram>>()

    // assumed length of an event
    private const val DEFAULT_DUR_MS = 3 * 3_600_000L
    // an event whose start time already passed still counts for this long before
    // rolling over to tomorrow
    private const val PAST_GRACE_MS = 3 * 3_600_000L

    fun pillsFor(channelName: String, nowMs: Long = System.currentTimeMillis()): List<TvGuideEpgManager.GuideProgram>? {
        val cached = pillCache[channelName]
        if (cached != null) {
            // EMPTY is compared by reference, so only that exact instance means "cached
            // non-event". Any other empty list falls through and is recomputed.
            if (cached === EMPTY) return null
            val p = cached.firstOrNull()
            // Pills are reused only until endMs (start + 3 h). After that the title is parsed and
            // resolved again against the new time.
            if (p != null && p.endMs > nowMs) return cached
            // cached event's window has fully passed — fall through and re-derive
        }
        val result = computePills(channelName, nowMs)
        // Clearing the whole map is the only bound on its size, so entries are never evicted one
        // by one.
        if (pillCache.size > 6000) pillCache.clear()
        pillCache[channelName] = result ?: EMPTY
        return result
    }

    private fun computePills(channelName: String, nowMs: Long): List<TvGuideEpgManager.GuideProgram>? {
        val p = parse(channelName) ?: return null
        // With no clock time, each recompute starts the window at the current time. Such a title
        // therefore always resolves to a window covering now.
        val startMs = if (p.hour >= 0) resolveStartMs(p, nowMs) else nowMs
        val desc = if (p.tzLabel.isNotEmpty()) "Live event • starts ${p.tzLabel}" else "Live event"
        return listOf(
            TvGuideEpgManager.GuideProgram(
                p.eventName,
                desc,
                startMs,
                startMs + DEFAULT_DUR_MS,
                "",
                "",
                // not marked live
                false,
                "",
                p.tzLabel,
                "Live Event",
            ),
        )
    }

    // ─── parsing ────────────────────────────────────────────────────────────

    // cheap pre-filter — skip everything that obviously isn't an event title
    private val EVENT_HINT = Regex(
        """\bvs?\b|\bppv\b|world cup|fight night|main card|prelim|\bround \d|\bgame \d|\d{1,2}:\d{2}|\b\d{1,2}\s*(am|pm)\b""",
        RegexOption.IGNORE_CASE,
    )
    // a banner title: open/close runs of banner chars, or a leading #### header
    private val HEADER = Regex("""^[\s#*=_-]*[#*=_-]{3,}|^#{2,}""")
    // leading channel-info labels like "EU- 266: ", "US- 12: ", "UK- 7: " — stripped
    // so the channel name isn't mistaken for the event title
    private val NUM_PREFIX = Regex("""^\s*[A-Za-z][A-Za-z &.]*?\s*\d{1,3}\s*[:\-|]\s*""")
    // status prefix like "END | " / "LIVE | " / "START | "
    private val STATUS_PREFIX = Regex("""^\s*(end|live|start|finished|ft)\s*\|\s*""", RegexOption.IGNORE_CASE)
    // clock time with minutes — "08:00 PM", "8:05pm" — or a bare hour+am/pm such as "6pm".
    // Group order matters: [1]=h [2]=min [3]=am/pm for the minutes form,
    // [4]=h [5]=am/pm for the no-minutes form — parseUnsafe reads both.
    private val TIME = Regex(
        """\b(\d{1,2}):(\d{2})\s*(am|pm)?\b|\b(\d{1,2})\s*(am|pm)\b""",
        RegexOption.IGNORE_CASE,
    )
    // any date like "1/17/2016", "04.16.26", "04/16" — stripped so the date isn't
    // taken as part of the event name
    private val DATE = Regex("""\b\d{1,2}[./-]\d{1,2}([./-]\d{2,4})?\b""")
    // parenthesised noise an event title often drags along — "(16:00 ET - Title TBC)", "(PPV)"
    private val PARENS = Regex("""\([^)]*\)""")
    // timezone token that trails a time ("08:00 PM ET"); resolved → hour in its zone
    private val TZ = Regex(
        """\b(et|est|edt|ct|cst|cdt|mt|mst|mdt|pt|pst|pdt|gmt|utc|bst|uk)\b""",
        RegexOption.IGNORE_CASE,
    )

    private fun zoneFor(tz: String?): ZoneId? = when (tz?.lowercase()) {
        "et", "est", "edt" -> ZoneId.of("America/New_York")
        "ct", "cst", "cdt" -> ZoneId.of("America/Chicago")
        "mt", "mst", "mdt" -> ZoneId.of("America/Denver")
        "pt", "pst", "pdt" -> ZoneId.of("America/Los_Angeles")
        "gmt", "utc" -> ZoneId.of("UTC")
        "uk", "bst" -> ZoneId.of("Europe/London")
        else -> null   // unknown/absent → device default
    }

    private fun parse(title: String): Parsed? {
        // clear-all on rare overflow
        if (cache.size > 4000) cache.clear()
        cache[title]?.let { return it }
        // ConcurrentHashMap rejects null values, so a non-event result is returned uncached
        val parsed = runCatching { parseUnsafe(title) }.getOrNull() ?: return null
        // If another thread stored this title first, its instance is returned and the fresh one is
        // discarded.
        return cache.putIfAbsent(title, parsed) ?: parsed
    }

    private fun parseUnsafe(rawTitle: String): Parsed? {
        // Over-long titles are rejected before any regex runs.
        if (rawTitle.length > 240) return null
        val raw = rawTitle.trim()
        // blank titles and section banners are never events
        if (raw.isBlank() || HEADER.containsMatchIn(raw)) return null
        if (!EVENT_HINT.containsMatchIn(raw)) return null

        // The first timezone token after the time is used; with none there, the first one anywhere
        // in the title.
        val tz = TZ.find(raw, TIME.find(raw)?.range?.last?.plus(1) ?: 0)?.value ?: TZ.find(raw)?.value
        val zone = zoneFor(tz)
        var hour = -1
        var minute = 0
        val timeMatch = TIME.find(raw)
        var timeText = ""
        if (timeMatch != null) {
            val isMinutesForm = timeMatch.groupValues[1].isNotEmpty()
            if (isMinutesForm) {
                val h = timeMatch.groupValues[1].toInt()
                val m = timeMatch.groupValues[2].toInt()
                val ap = timeMatch.groupValues[3].lowercase()
                // "8:05 PM" gives 20 and "12:30 AM" gives 0. Without am/pm the hour is kept as
                // 24-hour, so "16:00" gives 16.
                hour = if (ap == "pm" && h < 12) h + 12 else if (ap == "am" && h == 12) 0 else h
                minute = m
                timeText = timeMatch.value.trim()
            } else if (timeMatch.groupValues[4].isNotEmpty()) {
                // bare hour+am/pm, no ":MM" (e.g. "6pm ET")
                val h = timeMatch.groupValues[4].toInt()
                val ap = timeMatch.groupValues[5].lowercase()
                hour = if (ap == "pm" && h < 12) h + 12 else if (ap == "am" && h == 12) 0 else h
                minute = 0
                timeText = timeMatch.value.trim()
            } else {
                hour = -1
                minute = 0
            }
        }
        // Out-of-range values such as "25:00" are treated as no time found.
        if (hour !in 0..23 || minute !in 0..59) { hour = -1; minute = 0 }

        // The label exists only when a time was found, e.g. "08:00 PM ET". A zone token alone
        // produces none.
        val tzLabel = if (timeText.isNotEmpty()) {
            val tzTok = tz?.uppercase() ?: ""
            "$timeText $tzTok".trim()
        } else ""

        // event name = title minus status/channel-info prefixes, parentheses, dates,
        // times and timezone tokens, then tidied up
        val name = STATUS_PREFIX.replace(raw, "")
        // NUM_PREFIX is anchored at the start, so the status prefix must go first for "LIVE | US-
        // 12: ..." to lose both.
        val noNumPrefix = NUM_PREFIX.replace(name, "")
        // Parentheses are removed before times and dates so that "(16:00 ET - Title TBC)" goes as
        // a whole.
        val noPar = PARENS.replace(noNumPrefix, " ")
        val noDates = DATE.replace(noPar, " ")
        val noTime = TIME.replace(noDates, " ")
        val noTz = TZ.replace(noTime, " ")
        // drop structural punctuation so an event name carries no stray "|" / "•" into
        // the pill; then tidy whitespace + edge dashes
        val safe = noTz
            .replace(Regex("""[|•·]+"""), " ")
            .replace(Regex("""[^\p{L}\p{N} &/'.\-]"""), " ")
            .replace(Regex("""\s{2,}"""), " ")
            .trim(' ', '-', ':', '/', '.')
        // A name shorter than 2 characters means the title is not an event.
        if (safe.length < 2) return null

        return Parsed(eventName = safe, hour = hour, minute = minute, zone = zone, tzLabel = tzLabel)
    }

    /**
     * Any failure here yields nowMs, so the pill starts immediately.
     */
    private fun resolveStartMs(p: Parsed, nowMs: Long): Long = runCatching {
        val z = p.zone ?: ZoneId.systemDefault()
        // "Today" is taken in the event's own zone, not the device's. A DST gap time is shifted
        // forward by ZonedDateTime.of rather than rejected.
        val today = ZonedDateTime.of(LocalDate.now(z), LocalTime.of(p.hour, p.minute), z)
        val todayAt = today.toInstant().toEpochMilli()
        // The grace equals DEFAULT_DUR_MS, so rollover happens exactly when the cached pill
        // expires. For example, 8:00 PM ET ends at 11:00 PM ET. A recompute at 11:00:01 PM finds
        // today's start more than 3 h past and moves it to tomorrow at 8:00 PM. At exactly 3 h
        // past, it stays on today.
        // an event that started yesterday and is still within the grace window stays on yesterday
        val yesterdayAt = today.minusDays(1).toInstant().toEpochMilli()
        if (yesterdayAt >= nowMs - PAST_GRACE_MS) {
            yesterdayAt
        } else if (todayAt < nowMs - PAST_GRACE_MS) {
            // today's start is past the grace window — the next occurrence is tomorrow's
            today.plusDays(1).toInstant().toEpochMilli()
        } else todayAt
    }.getOrDefault(nowMs)
}
