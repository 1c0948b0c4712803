package com.obrivio.tv.guide

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.PlaybackQuietMode
import com.obrivio.tv.data.TelemetryReporter
import com.obrivio.tv.data.XtreamChannel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Merges XMLTV guide data (provider and community feeds) into [TvGuideEpgManager]. */
object EpgOrchestrator {
    private const val TAG = "EpgOrchestrator"

    private val DEFAULT_XMLTV_URL: String =
        "" // override via AppPreferences.xmltvUrl
    // Full community guide.
    private const val COMMUNITY_XMLTV_URL =
        "https://epg-feeds.example/releases/epg/us.xml.gz"

    // Trimmed community guide, used on low-RAM devices unless full feeds are enabled.
    private const val COMMUNITY_LITE_URL =
        "https://epg-feeds.example/releases/epg/us-lite.xml.gz"

    // FAST services lane (Pluto / Samsung / Plex channels).
    private val FAST_XMLTV_URL =
        "https://epg-feeds.example/releases/epg/fast.xml.gz"

    // Events lane, refreshed on its own shorter timer.
    private const val EVENTS_XMLTV_URL =
        "https://epg-feeds.example/releases/epg/events.xml.gz"

    // Admin table of provider channel name → XMLTV id.
    private const val MAPPINGS_URL =
        "https://epg-feeds.example/releases/epg/mappings.json"

    private const val REFRESH_WINDOW_MS = 6 * 60 * 60 * 1000L
    // Events refresh on their own 1 h timer, distinct from the main 6 h window.
    private const val EVENTS_REFRESH_WINDOW_MS = 1 * 60 * 60 * 1000L
    /**
     * Renaming any of these files discards the existing stamps and the backoff count. The old
     * files remain in filesDir.
     */
    private const val MARKER_FILE = "xmltv_last_pull_v11228.marker"
    private const val BACKOFF_FILE = "xmltv_fetch_backoff_v11228.marker"
    private const val EVENTS_MARKER_FILE = "epg_events_pull_v11228.marker"

    // A poisoned fetch must not blank the guide for 6 h: the stamp is set
    // BEFORE the download, so when the feed is unreachable or returns an
    // empty body nothing retries until the whole window lapses.
    // Back off 15min * 2^(n-1) (capped 6 h) after consecutive failures
    // instead of recycling the full cache window on every failure.
    private const val BACKOFF_BASE_MS = 15 * 60 * 1000L
    private const val BACKOFF_MAX_MS = 6 * 60 * 60 * 1000L
    // Background merges wait this long after process start so the first
    // screens can paint before the download and parse begin.
    private const val STARTUP_QUIET_MS = 60_000L

    /** Below this many covered channels a fresh marker is ignored and the feed is re-fetched. */
    private const val MIN_COVERAGE_FOR_SKIP = 20

    /**
     * Zero means the launch has not been noted yet.
     */
    @Volatile private var appLaunchElapsedMs = 0L

    private val fetchInProgress = AtomicBoolean(false)

    // Callsign in parentheses inside a display name, e.g. "(KABC)" or "(KABC-2)".
    internal val CALLSIGN_RE = Regex("\\(([A-Z]{3,5})(?:[.\\-]\\d)?\\)")

    /** Stamp process start — startup quiet window anchors here. Idempotent. */
    fun noteAppLaunch() {
        // Only the first call sets the anchor. Later calls never move the quiet window.
        if (appLaunchElapsedMs == 0L) appLaunchElapsedMs = SystemClock.elapsedRealtime()
    }

    private fun startupQuietRemainingMs(): Long {
        val t = appLaunchElapsedMs
        // When noteAppLaunch was never called there is no quiet window at all.
        if (t == 0L) return 0L
        // For example, launched 20 s ago gives 60_000 - 20_000 = 40_000 ms still to wait.
        return (STARTUP_QUIET_MS - (SystemClock.elapsedRealtime() - t)).coerceAtLeast(0L)
    }

    /** @return the configured XMLTV URL, else the Xtream `xmltv.php` URL built
     *  from the saved credentials, else the default URL if one is set, else null. */
    fun resolveXmltvUrl(context: Context): String? {
        val prefs = AppPreferences.get(context)
        // An explicit XMLTV URL takes priority over saved Xtream credentials.
        prefs.xmltvUrl.trim().takeIf { it.isNotBlank() }?.let { return it }
        // The trailing slash is removed so the built URL has no "//" before xmltv.php.
        val base = prefs.baseUrl.trimEnd('/')
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        if (base.isNotBlank() && user.isNotBlank() && pass.isNotBlank()) {
            return "$base/xmltv.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}"
        }
        return DEFAULT_XMLTV_URL.trim().takeIf { it.isNotBlank() }
    }

    /**
     * Merges the provider XMLTV (when configured and not on a low-RAM device),
     * the community overlay, the events lane and the FAST lane into the guide.
     * Main feeds are pulled again every [REFRESH_WINDOW_MS], events every
     * [EVENTS_REFRESH_WINDOW_MS]; [forceRefresh] bypasses both windows, the
     * startup quiet window and the failure backoff.
     *
     * @return true when any channel was merged this cycle.
     */
    suspend fun mergeXmltvIfConfigured(
        context: Context,
        channels: List<XtreamChannel>,
        forceRefresh: Boolean = false,
        fromGuideOpen: Boolean = false
    ): Boolean {
        val ctx = context.applicationContext
        // Background merges are deferred while VOD plays in quiet mode;
        // forced refreshes and guide opens pass through.
        if (!forceRefresh && !fromGuideOpen && PlaybackQuietMode.isActive()) {
            Log.i(TAG, "quiet mode (VOD playing on low-RAM) — deferring XMLTV merge")
            return false
        }
        val lowRam = isLowRamDevice(ctx)
        // If the preference read throws, full feeds are assumed.
        val fullFeeds = runCatching { AppPreferences.get(ctx).epgFullFeedsLowRam }.getOrDefault(true)
        // Startup quiet window — guide opens on healthy-RAM devices and
        // forced refreshes are exempt.
        if ((!fromGuideOpen || lowRam) && !forceRefresh) {
            val quietWait = startupQuietRemainingMs()
            if (quietWait > 0L) {
                Log.i(TAG, "startup quiet window — deferring XMLTV merge " +
                        "${quietWait / 1000}s${if (lowRam) " (low-RAM)" else ""}")
                // The wait happens before the due checks below. A merge that waits still runs its
                // checks afterwards against the current markers and coverage.
                delay(quietWait)
            }
        }
        val url = resolveXmltvUrl(context)
        var mainDue = if (forceRefresh) true else shouldRefresh(ctx)
        val eventsDue = if (forceRefresh) true else shouldRefreshEvents(ctx)
        // Coverage self-heal: the marker is stamped BEFORE the pull, so a
        // failed download poisons the whole 6 h window. If the marker says
        // "fresh" but the guide covers almost nothing, force the re-fetch.
        if (!mainDue) {
            // This check uses coverage already held from earlier cycles or loaded from disk.
            val guideCoverage = TvGuideEpgManager.getCoveredStreamIds().size
            if (guideCoverage < MIN_COVERAGE_FOR_SKIP) {
                Log.i(TAG, "coverage starved ($guideCoverage ch) despite fresh marker — " +
                        "forcing XMLTV re-fetch")
                mainDue = true
            }
        }
        // Failure-backoff gate (non-forced only): after consecutive fetch
        // failures, skip re-pulling the main feeds until the backoff lapses.
        if (mainDue && !forceRefresh) {
            val remaining = backoffRemainingMs(ctx)
            if (remaining > 0L) {
                // Minutes are whole-number division, so a wait of under one minute logs as 0.
                Log.i(TAG, "XMLTV fetch backing off — ${remaining / 60_000} min left after recent failures")
                mainDue = false
            }
        }
        if (!mainDue && !eventsDue) {
            Log.d(TAG, "skip XMLTV — main cached within 6 h, events within 1 h")
            return false
        }
        if (!fetchInProgress.compareAndSet(false, true)) {
            Log.d(TAG, "skip XMLTV — fetch already in progress")
            return false
        }
        // Stamp markers up-front so concurrent callers don't re-trigger.
        if (mainDue) markRefreshed(ctx)
        if (eventsDue) markEventsRefreshed(ctx)
        try {
            return withContext(Dispatchers.Default) {
                // Exact Xtream epg_channel_id → guide key mappings.
                val idMapping = channels
                    .filter { it.epgChannelId.isNotBlank() }
                    .associate { it.epgChannelId to TvGuideEpgManager.epgKeyFor(it) }
                // Normalized-name fallback for channels without an EPG id.
                val nameMapping = channels
                    .filter { it.epgChannelId.isBlank() }
                    .mapNotNull { ch ->
                        val norm = XmltvEpgFetcher.normalizeName(
                            ch.realName.takeIf { it.isNotBlank() } ?: ch.name
                        )
                        // Normalized names shorter than 3 characters are dropped from matching.
                        if (norm.length < 3) null else norm to TvGuideEpgManager.epgKeyFor(ch)
                    }
                    .toMap()
                if (idMapping.isEmpty() && nameMapping.isEmpty()) {
                    Log.d(TAG, "skip XMLTV — no channel mappings")
                    // The markers are already stamped and no failure is recorded here. The main
                    // feed next runs when its window lapses or when the coverage check forces it.
                    return@withContext false
                }
                if (lowRam) {
                    Log.i(TAG, "low-RAM device — provider XMLTV skipped, community = LITE feed")
                }

                // Admin mapping layer — can only ADD keys (xmltvId → guide key).
                val adminMapping = withContext(Dispatchers.IO) { fetchMappings() }
                val mergedIdByNorm = HashMap<String, String>()
                if (adminMapping.isNotEmpty()) {
                    for (ch in channels) {
                        val nn = tvNorm(ch.name)
                        if (nn.length < 3) continue
                        // The admin table is keyed with tvNorm, so this lookup must normalize
                        // ch.name the same way.
                        val xmltvId = adminMapping[nn] ?: continue
                        // putIfAbsent: the first channel mapped to an id keeps it.
                        mergedIdByNorm.putIfAbsent(xmltvId, TvGuideEpgManager.epgKeyFor(ch))
                    }
                    Log.i(TAG, "admin mappings: ${adminMapping.size} rows → " +
                            "${mergedIdByNorm.size} explicit channel matches")
                }

                var totalAdded = 0
                val providerAllowed = !lowRam

                // Provider XMLTV (exact channel-id match), skipped on low-RAM devices.
                if (mainDue && url != null && providerAllowed) {
                    Log.d(TAG, "Fetching provider XMLTV — ${idMapping.size} ID mappings, " +
                            "${nameMapping.size} name mappings, dbMode=${TvGuideEpgManager.dbMode}")
                    val parsed = withContext(Dispatchers.IO) {
                        XmltvEpgFetcher.fetch(url, idMapping, nameMapping)
                    }
                    if (parsed.isEmpty()) {
                        Log.w(TAG, "provider XMLTV returned no entries — leaving Xtream short_epg as-is")
                    } else {
                        TvGuideEpgManager.mergeXmltvData(parsed)
                        totalAdded += parsed.size
                        Log.i(TAG, "provider XMLTV merged: ${parsed.size} channels (full guide) " +
                                "into ${if (TvGuideEpgManager.dbMode) "SQL DB" else "memory"}")
                    }
                }

                val nameIndex = HashMap<String, String>()
                val byNorm = HashMap<String, MutableList<String>>()
                for (ch in channels) {
                    val ukey = tvNorm(ch.realName.takeIf { it.isNotBlank() } ?: ch.name)
                    if (ukey.length < 3) continue
                    val apiKey = TvGuideEpgManager.epgKeyFor(ch)
                    // The first channel with a given normalized name owns that key for matching.
                    // byNorm still records every channel sharing the name, so fanoutVariants can
                    // cover the others.
                    nameIndex.putIfAbsent(ukey, apiKey)
                    byNorm.getOrPut(ukey) { ArrayList() }.add(apiKey)
                }

                // Callsign alias tier: register the parenthesized callsign plus
                // its broadcaster-suffix variants as alias keys so locals match
                // community display names. Only with full feeds enabled.
                if (fullFeeds) {
                    var callsignAliases = 0
                    for (ch in channels) {
                        val raw = ch.realName.takeIf { it.isNotBlank() } ?: ch.name
                        // For "(KABC-2)" the captured group is "KABC". The subchannel suffix is
                        // dropped, so all subchannels share the same alias keys.
                        val cs = CALLSIGN_RE.find(raw)?.groupValues?.getOrNull(1)?.uppercase() ?: continue
                        val apiKey = TvGuideEpgManager.epgKeyFor(ch)
                        for (form in callsignForms(cs)) {
                            val k = tvNorm(form)
                            if (k.length < 3) continue
                            // Name keys were registered first, so a callsign form never replaces a
                            // real channel name. Only keys that were not already taken are
                            // counted.
                            if (nameIndex.putIfAbsent(k, apiKey) == null) callsignAliases++
                            byNorm.getOrPut(k) { ArrayList() }.add(apiKey)
                        }
                    }
                    Log.i(TAG, "callsign tier: registered $callsignAliases alias keys for locals matching")
                }

                // Map plus keeps right-hand entries on a shared key, so when an admin xmltvId
                // equals a provider epg_channel_id, the admin channel's guide key is used for that
                // id.
                val communityIdMap = idMapping + mergedIdByNorm

                // Community EPG overlay.
                if (mainDue) {
                    // The lite feed is used only when the device is low-RAM and full feeds are
                    // off. Low-RAM devices with full feeds enabled still get the full guide.
                    val communityUrl = if (lowRam && !fullFeeds) COMMUNITY_LITE_URL else COMMUNITY_XMLTV_URL
                    val community = withContext(Dispatchers.IO) {
                        XmltvEpgFetcher.fetch(communityUrl, communityIdMap, nameIndex)
                    }
                    if (community.isEmpty()) {
                        Log.w(TAG, "community EPG returned no entries — provider EPG stands")
                    } else {
                        val fanned = fanoutVariants(community, byNorm)
                        TvGuideEpgManager.mergeXmltvData(fanned)
                        // The count includes fanned-out variant keys, and a channel merged by
                        // several lanes is counted once per lane.
                        totalAdded += fanned.size
                        Log.i(TAG, "community EPG overlay merged: ${community.size} matched + " +
                                "${fanned.size - community.size} variant fanout = ${fanned.size} channels")
                    }
                }

                // Events fast lane.
                if (eventsDue) {
                    val events = withContext(Dispatchers.IO) {
                        XmltvEpgFetcher.fetch(EVENTS_XMLTV_URL, communityIdMap, nameIndex)
                    }
                    if (events.isEmpty()) {
                        Log.d(TAG, "events fast lane returned no entries")
                    } else {
                        val fanned = fanoutVariants(events, byNorm)
                        TvGuideEpgManager.mergeXmltvData(fanned)
                        totalAdded += fanned.size
                        Log.i(TAG, "events fast lane merged: ${events.size} matched + " +
                                "${fanned.size - events.size} variant fanout = ${fanned.size} channels")
                    }
                }

                // FAST lane, skipped when the lite community feed is in use.
                if (mainDue && !(lowRam && !fullFeeds)) {
                    val fast = withContext(Dispatchers.IO) {
                        XmltvEpgFetcher.fetch(FAST_XMLTV_URL, communityIdMap, nameIndex)
                    }
                    if (fast.isEmpty()) {
                        Log.d(TAG, "FAST lane returned no entries (no Pluto/Samsung/Plex channels matched)")
                    } else {
                        val fanned = fanoutVariants(fast, byNorm)
                        TvGuideEpgManager.mergeXmltvData(fanned)
                        totalAdded += fanned.size
                        Log.i(TAG, "FAST lane merged: ${fast.size} matched + " +
                                "${fanned.size - fast.size} variant fanout = ${fanned.size} channels")
                    }
                }

                // Failure accounting applies only to cycles that pulled the main feeds. An
                // events-only cycle that merges nothing leaves the backoff untouched.
                if (mainDue && totalAdded == 0) {
                    // Nothing merged: only count it as a failure when the guide
                    // is not already healthy from earlier cycles.
                    val guideCovered = TvGuideEpgManager.getCoveredStreamIds().size
                    if (guideCovered < MIN_COVERAGE_FOR_SKIP) {
                        runCatching {
                            TelemetryReporter.recordError(ctx.applicationContext, "EPG_FETCH_FAIL")
                        }
                        recordFetchFailure(ctx)
                        // The main marker is deleted so the next cycle sees the main feed as due.
                        // The backoff file written just above then decides when the retry may
                        // actually run.
                        marker(ctx).delete()
                    } else {
                        Log.d(TAG, "XMLTV merge added 0 but guide healthy " +
                                "($guideCovered ch) — not counted as a fail")
                    }
                } else if (totalAdded > 0) {
                    // Any merged data resets the backoff ladder.
                    clearFetchFailure(ctx)
                }
                // Nothing is written to disk unless this cycle merged something, so a failed cycle
                // leaves the last saved guide in place.
                if (totalAdded <= 0) return@withContext false

                // Persist merged guide to disk so cold launches can serve the
                // last-known-good guide without re-fetching.
                withContext(Dispatchers.IO) {
                    TvGuideEpgManager.saveToDisk(ctx)
                }
                Log.i(TAG, "persisted merged guide to disk ($totalAdded channels this cycle)")
                true
            }
        } finally {
            // The flag is released on success, exception or cancellation, so a failed cycle never
            // blocks later merges.
            fetchInProgress.set(false)
        }
    }

    /**
     * True on devices the platform flags as low-RAM, or whose total RAM is
     * at most 1.5 GB. Falls back to false if the check fails.
     */
    private fun isLowRamDevice(ctx: Context): Boolean = runCatching {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (am.isLowRamDevice) return@runCatching true
        val mi = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
        // The range starts at 1 so an unreported total of zero is not treated as low-RAM.
        mi.totalMem in 1..(1536L * 1024 * 1024)  // ≤1.5 GB → low-RAM tier
    }.getOrDefault(false)

    /**
     * Every callsign form a display name may render the same broadcaster
     * under: the bare callsign plus the -DT / -TV / -CD / -LD / -LP variants.
     */
    internal fun callsignForms(cs: String): List<String> =
        listOf(cs, "$cs-DT", "$cs-TV", "$cs-CD", "$cs-LD", "$cs-LP")

    /**
     * Normalizes a provider channel name for matching: strips a leading
     * country ("us|", "usa:", "uk-", "ca|") or "prime|" prefix, then applies
     * [XmltvEpgFetcher.normalizeName].
     */
    internal fun tvNorm(providerChannelName: String): String {
        val stripped = providerChannelName
            .replace(Regex("^\\s*(us|usa|uk|ca)\\s*[|:\\-]\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^\\s*prime\\s*[|:\\-]\\s*", RegexOption.IGNORE_CASE), "")
        return XmltvEpgFetcher.normalizeName(stripped)
    }

    /**
     * Propagates matched programs across channels that share a normalized
     * name: for every `byNorm` group of two or more keys, the first key that
     * was matched lends its programs to the group's keys that have none.
     */
    internal fun fanoutVariants(
        matched: Map<String, List<TvGuideEpgManager.GuideProgram>>,
        byNorm: Map<String, List<String>>
    ): HashMap<String, List<TvGuideEpgManager.GuideProgram>> {
        // This is a copy, so the caller's matched map is left unchanged.
        val out = HashMap<String, List<TvGuideEpgManager.GuideProgram>>(matched)
        for ((_, consumers) in byNorm) {
            if (consumers.size < 2) continue // not a variant-group
            // The group's order is channel list order, so the earliest channel that matched
            // supplies the programs.
            val firstWon = consumers.firstOrNull { it in matched } ?: continue
            val programs = matched[firstWon] ?: continue
            for (c in consumers) {
                // Keys that already have their own matched programs are never overwritten.
                if (c !in out) out[c] = programs
            }
        }
        return out
    }

    /**
     * Fetch the admin mapping table (normalized provider name → XMLTV id).
     * Any failure yields an empty map.
     */
    internal fun fetchMappings(): Map<String, String> = runCatching {
        val conn = URL(MAPPINGS_URL).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            // This return leaves fetchMappings itself, because runCatching is inline, and the
            // finally block still disconnects.
            if (conn.responseCode !in 200..299) return emptyMap()
            val body = conn.inputStream.bufferedReader().readText()
            val arr = JSONObject(body).optJSONArray("mappings") ?: return emptyMap()
            val out = HashMap<String, String>(arr.length())
            for (i in 0 until arr.length()) {
                val row = arr.optJSONObject(i) ?: continue
                val provider = row.optString("providerName", "")
                val key = tvNorm(provider)
                val id = row.optString("xmltvId", "").trim()
                // If two rows normalize to the same provider name, the later row wins.
                if (key.length >= 3 && id.isNotBlank()) out[key] = id
            }
            out
        } finally {
            conn.disconnect()
        }
    }.getOrDefault(emptyMap())

    /** Clears the main and events markers so the next guide open re-pulls. */
    fun onEpgPokeReceived(context: Context) {
        val ctx = context.applicationContext
        // Each delete is wrapped separately so a failure on the main marker still clears the
        // events marker. The backoff file is left in place, so a non-forced merge after a poke is
        // still gated by it.
        runCatching { marker(ctx).delete() }
        runCatching { eventsMarker(ctx).delete() }
        Log.i(TAG, "epg_updated poke — markers cleared, next guide open re-pulls")
    }

    internal fun marker(ctx: Context): File = File(ctx.filesDir, MARKER_FILE)

    private fun eventsMarker(ctx: Context): File = File(ctx.filesDir, EVENTS_MARKER_FILE)

    private fun shouldRefreshEvents(ctx: Context): Boolean {
        val f = eventsMarker(ctx)
        if (!f.exists()) return true
        // An age exactly equal to the window still counts as fresh.
        return System.currentTimeMillis() - f.lastModified() > EVENTS_REFRESH_WINDOW_MS
    }

    private fun markEventsRefreshed(ctx: Context) {
        runCatching {
            val f = eventsMarker(ctx)
            if (!f.exists()) f.createNewFile()
            // An existing file is simply re-stamped. Only its modification time carries the state.
            f.setLastModified(System.currentTimeMillis())
        }
    }

    private fun shouldRefresh(ctx: Context): Boolean {
        val f = marker(ctx)
        if (!f.exists()) return true
        // An age exactly equal to the window still counts as fresh.
        return System.currentTimeMillis() - f.lastModified() > REFRESH_WINDOW_MS
    }

    private fun markRefreshed(ctx: Context) {
        runCatching {
            val f = marker(ctx)
            if (!f.exists()) f.createNewFile()
            f.setLastModified(System.currentTimeMillis())
        }
    }

    private fun backoffFile(ctx: Context): File = File(ctx.filesDir, BACKOFF_FILE)

    /** Deletes the main, events and backoff markers so the next cycle refetches all feeds. */
    fun clearRefreshMarkers(ctx: Context) {
        // Unlike onEpgPokeReceived, this also deletes the backoff file, so the next non-forced
        // cycle is not held back by earlier failures.
        runCatching { File(ctx.filesDir, MARKER_FILE).delete() }
        runCatching { File(ctx.filesDir, EVENTS_MARKER_FILE).delete() }
        runCatching { backoffFile(ctx).delete() }
        Log.i(TAG, "refresh markers cleared — next cycle will refetch all feeds")
    }

    /** Remaining backoff after consecutive failures; the file holds the failure count. */
    private fun backoffRemainingMs(ctx: Context): Long = runCatching {
        val f = backoffFile(ctx)
        if (!f.exists()) return 0L
        // A missing, unreadable or non-positive count is treated as one failure.
        val failures = f.readText().trim().toIntOrNull()?.coerceAtLeast(1) ?: 1
        // The shift is clamped to 20 so a large stored count cannot overflow the Long. Then the 6
        // h cap applies: failures=1 gives 15 min, failures=3 gives 15 min shl 2 = 60 min, and
        // failures=6 gives 480 min, capped to 360 min.
        val window = (BACKOFF_BASE_MS shl (failures - 1).coerceIn(0, 20)).coerceAtMost(BACKOFF_MAX_MS)
        (f.lastModified() + window - System.currentTimeMillis()).coerceAtLeast(0L)
    }.getOrDefault(0L)

    internal fun recordFetchFailure(ctx: Context) {
        runCatching {
            val f = backoffFile(ctx)
            // An unreadable count restarts the ladder at 1.
            val previous = f.takeIf { it.exists() }?.readText()?.trim()?.toIntOrNull() ?: 0
            val failures = previous + 1
            f.writeText(failures.toString())
            f.setLastModified(System.currentTimeMillis())
            // The file was just re-stamped, so this logs the full window for the new count.
            Log.w(TAG, "EPG fetch failure #$failures — backing off ${backoffRemainingMs(ctx) / 60_000} min")
        }
    }

    internal fun clearFetchFailure(ctx: Context) {
        runCatching { backoffFile(ctx).delete() }
    }
}
