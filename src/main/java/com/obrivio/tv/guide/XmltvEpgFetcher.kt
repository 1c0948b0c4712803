/*
 * Downloads an XMLTV guide over HTTP and checks its first two bytes to detect gzip. It then
 * streams the feed through a pull parser into a map from stream id to a capped list of programmes
 * near the current time. fetch lowers the calling thread's priority, runs the request, hands the
 * stream to parseXmltv and restores the priority in finally. parseXmltv sends each channel element
 * to parseChannel, which fills a shared map from XMLTV id to normalised name. It sends each
 * programme element to parseProgramme, which looks up the stream id by epg id first and then
 * through that name map. Because that map grows as channels are read, the name fallback only helps
 * programmes that appear after their channel element.
 */
package com.obrivio.tv.guide

import android.os.Process
import android.util.Log
import android.util.Xml
import java.io.InputStream
import java.io.PushbackInputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/**
 * XmltvEpgFetcher.kt
 *
 * Fetches and parses an XMLTV EPG feed.
 *
 * Memory and CPU tuning for weak / TV-class devices:
 *  - Dedicated [OkHttpClient] with a long read timeout for streaming, and the calling thread is
 *    lowered to background priority during the fetch so playback/UI stays responsive.
 *  - Only programmes in a rolling window (1 day ago → 3 days ahead) are kept.
 *  - Only the first [MAX_PROGRAMS_PER_CHANNEL] programmes per channel are retained.
 *  - [Thread.sleep] after every [PARSE_PACE_EVERY] programmes to reduce CPU monopolisation.
 */
object XmltvEpgFetcher {

    private const val TAG = "XmltvEpgFetcher"
    /**
     * One day is 86,400,000 ms, and the forward window is 259,200,000 ms. A programme is kept if
     * it overlaps the window at all, not only if it starts inside it.
     */
    private const val WINDOW_BACK_MS  = 24L * 60L * 60L * 1_000L
    private const val WINDOW_AHEAD_MS = 3L * 24L * 60L * 60L * 1_000L  // 3 days

    /** Maximum number of programmes kept per channel. */
    private const val MAX_PROGRAMS_PER_CHANNEL = 48

    /**
     * The cap applied to descriptions is chosen once through maxDescChars.
     */
    private const val MAX_DESC_CHARS_FULL = 420
    private const val MAX_DESC_CHARS_LOW_RAM = 240

    /**
     * Evaluated once, on first use, from the heap limit. A 128 MB limit gives 240 characters and
     * 256 MB gives 420. Integer division rounds down, so anything under 192 whole megabytes counts
     * as low RAM.
     */
    private val maxDescChars: Int by lazy {
        val maxMb = Runtime.getRuntime().maxMemory() / (1024 * 1024)
        if (maxMb < 192) MAX_DESC_CHARS_LOW_RAM else MAX_DESC_CHARS_FULL
    }

    // Every N programme records: pause briefly so decoder/UI can get CPU time.
    private const val PARSE_PACE_EVERY   = 400
    /**
     * With a pause every 400 programmes, a feed of 40,000 programme elements pauses 100 times,
     * about 300 ms of sleep in total.
     */
    private const val PARSE_PACE_SLEEP_MS = 3L

    // Dedicated client with its own timeouts.
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        // Streaming parse: allow time for large feeds; parser sleeps between programmes
        // so CPU is free for video decoding.
        .readTimeout(300, TimeUnit.SECONDS)
        .build()

    /**
     * Normalise a channel name for fuzzy matching.
     * Strips country prefixes ("US:", "UK |"), quality tags ("HD","SD","FHD"),
     * timezone suffixes ("EAST","WEST","+2"), and all non-alphanumeric characters.
     * Both the Xtream name side and the XMLTV name side go through the same normalisation.
     */
    fun normalizeName(name: String): String {
        // Any leading run of up to six letters or digits followed by ':' or '|' is dropped, not
        // only country codes. For example, "UK | BBC One HD +1" becomes "BBC One HD +1", then "bbc
        // one hd +1", then "bbc one  +1", then "bbc one  ", and finally "bbcone".
        var s = name
        // Remove leading country prefix: "XX:" or "XX|" (1-6 char code at start)
        s = s.replaceFirst(Regex("^\\s*[A-Za-z0-9]{1,6}\\s*[:|]\\s*"), "")
        // Lowercase
        s = s.lowercase()
        // Remove common quality/region tags as whole words
        s = s.replace(Regex("\\b(hd|sd|fhd|uhd|4k|8k|hevc|h265|raw|fps|60fps|50fps|east coast|west coast|east|west)\\b"), "")
        // Remove timezone offsets like +1, +2
        s = s.replace(Regex("\\+\\s*\\d+"), "")
        // Strip everything that is not a letter or digit
        s = s.replace(Regex("[^a-z0-9]"), "")
        // The result holds only a-z and 0-9 and can be empty: "HD" lowercases to "hd", and that
        // whole word is removed.
        return s.trim()
    }

    /**
     * Fetch EPG from [xmltvUrl], matching programmes to [epgIdToStreamId] by epg_channel_id.
     *
     * If [nameToStreamId] is also supplied (normalised Xtream name → streamId), any XMLTV
     * channel whose epg_channel_id did not match will fall back to a normalised name lookup.
     *
     * Returns [streamId → list of programs] for the rolling window only.
     * Returns an empty map on any network failure.
     */
    fun fetch(
        xmltvUrl: String,
        epgIdToStreamId: Map<String, String>,
        nameToStreamId: Map<String, String> = emptyMap()
    ): Map<String, List<TvGuideEpgManager.GuideProgram>> {
        // Nothing in the feed could match without at least one mapping, so the download is skipped
        // entirely.
        if (epgIdToStreamId.isEmpty() && nameToStreamId.isEmpty()) {
            Log.d(TAG, "No channel mappings — skipping XMLTV fetch")
            return emptyMap()
        }

        // Query string is left out of the log since it may carry credentials.
        Log.d(TAG, "Fetching XMLTV from ${xmltvUrl.substringBefore('?')} (${epgIdToStreamId.size} ID mappings, ${nameToStreamId.size} name mappings)")

        // The calling thread is the one whose priority is changed. If its current priority can't
        // be read, the finally block restores THREAD_PRIORITY_DEFAULT instead.
        val parsePriorityTid = Process.myTid()
        val previousRuntimePriority = runCatching {
            Process.getThreadPriority(parsePriorityTid)
        }.getOrDefault(Process.THREAD_PRIORITY_DEFAULT)

        // A failure to lower the priority is ignored, and the fetch goes on at the current
        // priority.
        runCatching {
            Process.setThreadPriority(parsePriorityTid, Process.THREAD_PRIORITY_BACKGROUND)
        }

        return try {
            val request  = Request.Builder().url(xmltvUrl).build()
            // execute is synchronous, so fetch blocks its caller for the whole download and parse.
            // use closes the response on every exit path.
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "HTTP error ${response.code}")
                    // This return leaves fetch from inside the use lambda. The response is still
                    // closed, and the finally block still restores the priority.
                    return emptyMap()
                }

                val responseBody = response.body ?: return emptyMap()

                // A pushback buffer of two bytes lets the first two bytes be peeked and then
                // returned, so the parser still sees the stream from its start.
                val rawStream  = PushbackInputStream(responseBody.byteStream(), 2)
                val magic      = ByteArray(2)
                val bytesRead  = rawStream.read(magic)
                // read can return fewer than two bytes or -1 at end of stream, so only the bytes
                // actually read are pushed back.
                if (bytesRead > 0) rawStream.unread(magic, 0, bytesRead)

                // 0x1f 0x8b is the gzip header. A body that is still compressed after OkHttp's own
                // handling, such as a .gz file, is inflated on the fly. A one-byte or empty body
                // falls through to the plain stream.
                val parseStream = if (bytesRead == 2
                    && magic[0] == 0x1f.toByte()
                    && magic[1] == 0x8b.toByte()) {
                    GZIPInputStream(rawStream)
                } else {
                    rawStream
                }

                val result = HashMap<String, MutableList<TvGuideEpgManager.GuideProgram>>()
                parseXmltv(parseStream, epgIdToStreamId, nameToStreamId, result)

                // Each mutable list is copied into a read-only list for callers.
                val finalResult = result.mapValues { it.value.toList() }
                Log.d(TAG, "Parsed ${finalResult.size} channels, ${finalResult.values.sumOf { it.size }} programs")
                finalResult
            }
        } catch (e: Exception) {
            Log.w(TAG, "XMLTV fetch failed: ${e.message}")
            emptyMap()
        } finally {
            runCatching { Process.setThreadPriority(parsePriorityTid, previousRuntimePriority) }
        }
    }

    // ── XML parser ────────────────────────────────────────────────────────────

    private fun parseXmltv(
        stream:           InputStream,
        epgIdToStreamId:  Map<String, String>,
        nameToStreamId:   Map<String, String>,
        result:           HashMap<String, MutableList<TvGuideEpgManager.GuideProgram>>
    ) {
        // The window is fixed once per parse, so a long parse measures every programme against the
        // same start and end.
        val now     = System.currentTimeMillis()
        val wStart  = now - WINDOW_BACK_MS
        val wEnd    = now + WINDOW_AHEAD_MS

        // fmt handles values of 14 digits, a space and a numeric offset such as +0200. fmtUtc
        // reads offset-free values as UTC. Both are local to this call because SimpleDateFormat
        // instances hold mutable state.
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val fmtUtc = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).also {
            it.timeZone = TimeZone.getTimeZone("UTC")
        }

        // Relaxed mode makes the parser more lenient about malformed markup. Passing null as the
        // encoding lets the parser detect it from the stream.
        val parser = Xml.newPullParser()
        parser.setFeature(Xml.FEATURE_RELAXED, true)
        parser.setInput(stream, null)

        // Collected from <channel> elements: XMLTV channel id → normalised display name
        val xmltvIdToNormName = HashMap<String, String>(4096)

        var programmes = 0
        var event = parser.eventType

        // Only start tags are acted on here. The channel and programme handlers consume their
        // whole element, so this loop resumes after the element's end tag.
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "channel" -> parseChannel(parser, xmltvIdToNormName)
                    "programme" -> {
                        parseProgramme(
                            parser = parser, epgIdToStreamId = epgIdToStreamId,
                            nameToStreamId = nameToStreamId, xmltvIdToNormName = xmltvIdToNormName,
                            result = result,
                            wStart = wStart, wEnd = wEnd, fmt = fmt, fmtUtc = fmtUtc
                        )
                        // The counter includes programmes that are skipped or rejected, so pacing
                        // follows feed size rather than kept entries.
                        programmes++
                        if (programmes % PARSE_PACE_EVERY == 0) {
                            try {
                                Thread.sleep(PARSE_PACE_SLEEP_MS)
                            } catch (_: InterruptedException) {
                                // The interrupt flag is restored and parsing stops, and whatever
                                // was collected is still returned.
                                Thread.currentThread().interrupt()
                                break
                            }
                        }
                    }
                }
            }
            // A parse error ends the loop, but results gathered so far are kept.
            event = try { parser.next() } catch (_: Exception) { break }
        }

        // A stream counts as byName only when its id is not a value in epgIdToStreamId. A stream
        // reachable both ways is therefore reported as byId.
        val nameMatchedChannels  = result.keys.count { sid -> epgIdToStreamId.values.none { it == sid } }
        Log.i(TAG, "parse done: feedChannels=${xmltvIdToNormName.size} " +
            "matched=${result.size} (byId=${result.size - nameMatchedChannels} byName=$nameMatchedChannels) " +
            "programs=${result.values.sumOf { it.size }}")
        // Logs sample names from both sides when the feed has channels but none matched.
        if (result.isEmpty() && xmltvIdToNormName.isNotEmpty()) {
            Log.i(TAG, "no matches — sample feed normNames=${xmltvIdToNormName.values.take(5)} " +
                "sample mapKeys=${nameToStreamId.keys.take(5)}")
        }
    }

    private fun parseChannel(
        parser: XmlPullParser,
        xmltvIdToNormName: HashMap<String, String>
    ) {
        // A channel with no id, or a blank one, has its body skipped so the outer loop doesn't
        // walk its children.
        val xmltvId = parser.getAttributeValue(null, "id") ?: run { skipElement(parser); return }
        if (xmltvId.isBlank()) { skipElement(parser); return }

        // An end tag at or above this depth can only be the channel's own end tag. Children other
        // than display-name are skipped whole, so nested end tags never reach this check.
        val startDepth = parser.depth
        var bestDisplayText = ""

        while (true) {
            val ev = try { parser.next() } catch (_: Exception) { break }
            if (ev == XmlPullParser.END_DOCUMENT) break
            if (ev == XmlPullParser.START_TAG) {
                if (parser.name == "display-name") {
                    // nextText consumes through the display-name end tag, and failure yields an
                    // empty string. The first non-blank display-name wins.
                    val t = runCatching { parser.nextText().trim() }.getOrDefault("")
                    if (t.isNotBlank() && bestDisplayText.isBlank()) bestDisplayText = t
                } else {
                    skipElement(parser)
                }
            } else if (ev == XmlPullParser.END_TAG) {
                val atOrBelow = parser.depth <= startDepth
                if (atOrBelow) break
            }
        }

        if (bestDisplayText.isNotBlank()) {
            val norm = normalizeName(bestDisplayText)
            // Short results are dropped. For example, "HD 1" normalises to "1" and never enters
            // the map.
            if (norm.length >= 3) {
                xmltvIdToNormName[xmltvId] = norm
            }
        }
    }

    private fun parseProgramme(
        parser:           XmlPullParser,
        epgIdToStreamId:  Map<String, String>,
        nameToStreamId:   Map<String, String>,
        xmltvIdToNormName: Map<String, String>,
        result:           HashMap<String, MutableList<TvGuideEpgManager.GuideProgram>>,
        wStart:           Long,
        wEnd:             Long,
        fmt:             SimpleDateFormat,
        fmtUtc:          SimpleDateFormat
    ) {
        // Without a channel attribute the body is not consumed here, so the outer loop steps
        // through its child elements one event at a time.
        val xmltvChannelId = parser.getAttributeValue(null, "channel") ?: return
        // The direct epg id match takes priority over the name match, which goes from the XMLTV id
        // to the normalised name to the stream id.
        val streamId = epgIdToStreamId[xmltvChannelId]
            ?: xmltvIdToNormName[xmltvChannelId]?.let { normName -> nameToStreamId[normName] }
            ?: run { skipElement(parser); return }

        // A missing or unparseable time becomes 0, which the next check rejects.
        val startMs = parseTime(parser.getAttributeValue(null, "start"), fmt, fmtUtc)
        val endMs   = parseTime(parser.getAttributeValue(null, "stop"),  fmt, fmtUtc)
        // These are half-open bounds: a programme ending exactly at wStart, or starting exactly at
        // wEnd, is dropped.
        if (startMs <= 0L || endMs <= 0L || startMs >= wEnd || endMs <= wStart) {
            skipElement(parser); return
        }

        val startDepth = parser.depth
        var title = ""; var desc = ""; var subtitle = ""; var rating = ""; var category = ""; var icon = ""

        while (true) {
            val ev = try { parser.next() } catch (_: Exception) { break }
            if (ev == XmlPullParser.END_DOCUMENT) break
            if (ev == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "title" -> {
                        val lang = parser.getAttributeValue(null, "lang") ?: ""
                        val t = runCatching { parser.nextText().trim() }.getOrDefault("")
                        // The first non-blank title is kept until an English one arrives. Any
                        // later English title replaces it, so with de "X", en "Y", en "Z" the
                        // title is "Z". desc follows the same rule.
                        if (t.isNotBlank() && (title.isBlank() || lang.startsWith("en", ignoreCase = true))) title = t
                    }
                    "desc" -> {
                        val lang = parser.getAttributeValue(null, "lang") ?: ""
                        val t = runCatching { parser.nextText().trim() }.getOrDefault("")
                        if (t.isNotBlank() && (desc.isBlank() || lang.startsWith("en", ignoreCase = true))) desc = t
                    }
                    "sub-title" -> {
                        val t = runCatching { parser.nextText().trim() }.getOrDefault("")
                        if (t.isNotBlank() && subtitle.isBlank()) subtitle = t
                    }
                    "episode-num" -> {
                        val t = runCatching { parser.nextText().trim() }.getOrDefault("")
                        if (t.isNotBlank() && rating.isBlank()) rating = t
                    }
                    "category" -> {
                        val t = runCatching { parser.nextText().trim() }.getOrDefault("")
                        if (t.isNotBlank() && category.isBlank()) category = t
                    }
                    "icon" -> {
                        val src = parser.getAttributeValue(null, "src") ?: ""
                        if (src.isNotBlank() && icon.isBlank()) icon = src
                        // Consumes through the icon's end tag and any children it has.
                        skipElement(parser)
                    }
                    else -> skipElement(parser)
                }
            } else if (ev == XmlPullParser.END_TAG) {
                val atOrBelow = parser.depth <= startDepth
                if (atOrBelow) break
            }
        }

        // Untitled programmes are dropped only after their body has been consumed, so the parser
        // stays aligned.
        if (title.isBlank()) return

        val list = result.getOrPut(streamId) { mutableListOf() }
        // The cap follows feed order, so once 48 entries are stored for a stream, later in-window
        // entries are discarded whatever their times.
        if (list.size >= MAX_PROGRAMS_PER_CHANNEL) return
        list.add(
            TvGuideEpgManager.GuideProgram(
                title = title, description = desc.take(maxDescChars),
                startMs = startMs, endMs = endMs, rating = rating,
                iconUrl = icon, subTitle = subtitle, category = category
            )
        )
    }

    /**
     * Must be called just after a start tag has been read. It counts nested start and end tags and
     * stops once the matching end tag is consumed; for <a><b/></a> the depth goes 2, 1, 0. A parse
     * error or end of document stops it early.
     */
    private fun skipElement(parser: XmlPullParser) {
        var depth = 1
        while (depth > 0) {
            val ev = try { parser.next() } catch (_: Exception) { break }
            when (ev) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG   -> depth--
                XmlPullParser.END_DOCUMENT -> break
            }
        }
    }

    /**
     * Returns 0 for null, blank or unparseable input. A space at index 14 selects the offset
     * format. Otherwise the first 14 characters are read as UTC, and any trailing text is ignored.
     */
    fun parseTime(raw: String?, fmt: SimpleDateFormat, fmtNoZ: SimpleDateFormat): Long {
        if (raw.isNullOrBlank()) return 0L
        val s = raw.trim()
        try {
            if (s.length > 14 && s[14] == ' ') return fmt.parse(s)?.time ?: 0L
            return fmtNoZ.parse(s.take(14))?.time ?: 0L
        } catch (_: Exception) { return 0L }
    }
}
