package com.obrivio.tv.fingerprint

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.HouseholdWatch
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.network.XtreamClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Batch intro-fingerprinting runner. When the pref `fingerprint_worker_enabled` is on, it walks the
 * comma-separated Xtream series-ids in `fingerprint_worker_targets`, fingerprints up to [MAX_EPISODES]
 * episodes of one season each with [FingerprintPlayer], runs [IntroDetector] over them and writes the
 * intro windows to a file. [maybeStart] is a no-op unless the pref is on, and never runs twice
 * concurrently in one process. One-shot per series (remembers done ids).
 * Output: `files/introskip_worker_<seriesId>.json`.
 */
object FingerprintWorker {
    private const val TAG = "FpWorker"
    /** How long to play each episode for the fingerprint (seconds). */
    private const val CAPTURE_SEC = 180.0
    /** Episodes fingerprinted per season. */
    private const val MAX_EPISODES = 8
    /** Brief rest between episodes. */
    private const val EP_GAP_MS = 5_000L
    /** When someone else is watching, poll this often until they stop. */
    private const val WATCH_POLL_MS = 30_000L
    /** Audio dump flag (off). */
    private const val DUMP_AUDIO = false

    @Volatile internal var running = false

    /** Start the batch if the pref is on and not already running. Safe to call often (no-op otherwise). */
    fun maybeStart(app: Context) {
        val prefs = AppPreferences.get(app)
        // Returns before touching the flag, so a disabled pref or a batch already in flight leaves
        // state unchanged.
        if (!prefs.fingerprintWorkerEnabled || running) return
        running = true
        // A fresh scope per start, so the batch outlives the caller and is not cancelled with it.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                run(app)
            } catch (e: Throwable) {
                Log.e(TAG, "worker crashed", e)
            } finally {
                // Cleared in finally so a crash or early return lets a later maybeStart begin
                // again; done ids persist, so finished series are skipped.
                running = false
            }
        }
    }

    private suspend fun run(app: Context) {
        val prefs = AppPreferences.get(app)
        val targets = prefs.fingerprintWorkerTargets.split(",")
            .map { it.trim() }.filter { it.isNotEmpty() }
        if (targets.isEmpty()) { Log.w(TAG, "no targets (set pref fingerprint_worker_targets)"); return }

        val repo = ProviderRepository.get(app)
        // Prefers an enabled VOD provider, otherwise falls back to the first listed one even if it
        // is disabled.
        val provider = repo.list().firstOrNull { it.enabled && it.useForVod } ?: repo.list().firstOrNull()
            ?: run { Log.w(TAG, "no provider configured"); return }
        val client = XtreamClient(provider.baseUrl, provider.username, provider.password)
        val base = provider.baseUrl.trimEnd('/')
        // Written back after each finished series, so progress survives a crash partway through
        // the batch.
        val done = prefs.fingerprintWorkerDone.toMutableSet()
        Log.i(TAG, "worker start — ${targets.size} target(s), provider=${provider.baseUrl}")

        for (sid in targets) {
            if (sid in done) { Log.i(TAG, "series $sid already done — skip"); continue }
            Log.i(TAG, "=== series $sid ===")
            val info = client.getSeriesInfo(sid).getOrNull()
            if (info == null || info.seasons.isEmpty()) { Log.w(TAG, "series $sid: no info"); continue }
            // Prefer the first season with ≥3 episodes.
            val season = info.seasons.firstOrNull { it.episodes.size >= 3 } ?: info.seasons.first()
            // At most MAX_EPISODES in listing order; a 12-episode season uses only its first 8.
            val eps = season.episodes.take(MAX_EPISODES)
            val seasonNum = season.seasonNumber
            Log.i(TAG, "series $sid S$seasonNum: fingerprinting ${eps.size} episodes")

            // Collect the fingerprint per episode; before each episode, wait while someone else is watching.
            val centre = HashMap<Int, IntArray>()
            for (ep in eps) {
                // Checked before each episode, so the worker pauses between captures, not during
                // one.
                waitWhileHouseholdWatching(app)
                // A missing or blank extension defaults to mkv.
                val ext = ep.containerExtension?.takeIf { it.isNotBlank() } ?: "mkv"
                val url = "$base/series/${provider.username}/${provider.password}/${ep.id}.$ext"
                Log.i(TAG, "  E${ep.episodeNumber} (id ${ep.id}) fingerprinting…")
                // A failed capture becomes an empty array and is dropped below, so one bad episode
                // does not abort the season.
                val c = runCatching {
                    FingerprintPlayer.fingerprint(app, url, CAPTURE_SEC, trackGroup = null)
                }.getOrElse { Log.w(TAG, "  E${ep.episodeNumber} failed: ${it.message}"); intArrayOf() }
                Log.i(TAG, "  E${ep.episodeNumber}: ${c.size} fingerprint frames")
                // Keyed by episode number; two episodes sharing a number keep only the later
                // capture.
                if (c.isNotEmpty()) centre[ep.episodeNumber] = c
                delay(EP_GAP_MS)
            }

            // Dumped even when the season is skipped below.
            dumpRawFingerprints(app, sid, seasonNum, centre)

            // Not added to done, so the next run retries this series.
            if (centre.size < 3) {
                Log.w(TAG, "series $sid: only ${centre.size} usable eps — need ≥3, skipping")
                continue
            }
            val markers = IntroDetector.detectSeason(centre)
            Log.i(TAG, "series $sid: ${markers.size}/${centre.size} episodes got an intro marker")
            markers.toSortedMap().forEach { (e, m) ->
                Log.i(TAG, "   S${seasonNum}E$e  intro ${m.introStartSec}s → ${m.introEndSec}s  conf ${m.confidence}")
            }
            // writeResult catches its own errors; the series is only marked done if the file
            // was written, so the next run retries it otherwise.
            if (!writeResult(app, sid, seasonNum, markers)) continue
            done += sid
            prefs.fingerprintWorkerDone = done
        }
        Log.i(TAG, "worker finished (${done.size} series done)")
    }

    /** Suspend while another device is watching. Polls every [WATCH_POLL_MS]; returns immediately
     *  when nobody else is watching. */
    private suspend fun waitWhileHouseholdWatching(app: Context) {
        var announced = false
        while (true) {
            // A failing lookup counts as nobody watching, so it never holds the worker.
            val busy = runCatching { HouseholdWatch.othersWatching(app) }.getOrDefault(emptyList())
            if (busy.isEmpty()) {
                if (announced) Log.i(TAG, "household idle — resuming")
                return
            }
            // announced limits logging to one pause and one resume line per wait.
            if (!announced) { Log.i(TAG, "someone watching (${busy.size}) — pausing worker"); announced = true }
            delay(WATCH_POLL_MS)
        }
    }

    /** Dump the fingerprint per episode to `files/introskip_fp_<sid>.json`
     *  ({"seriesId","season","frameSec","episodes":{"1":[token,…],…}}). */
    private fun dumpRawFingerprints(
        app: Context, sid: String, season: Int, centre: Map<Int, IntArray>,
    ) {
        runCatching {
            val episodes = JSONObject()
            for ((ep, arr) in centre) {
                val a = JSONArray().also { for (t in arr) it.put(t) }
                episodes.put(ep.toString(), a)
            }
            val root = JSONObject()
                .put("seriesId", sid).put("season", season)
                .put("frameSec", AudioFingerprinter.FRAME_SEC).put("episodes", episodes)
            val f = File(app.filesDir, "introskip_fp_$sid.json")
            f.writeText(root.toString())
            Log.i(TAG, "dumped raw fingerprints → ${f.absolutePath} (${centre.size} eps)")
        }.onFailure { Log.w(TAG, "dumpRawFingerprints failed", it) }
    }

    private fun writeResult(app: Context, sid: String, season: Int, markers: Map<Int, IntroDetector.Marker>): Boolean {
        return runCatching {
            val episodes = JSONObject()
            for ((ep, m) in markers) {
                episodes.put(
                    ep.toString(),
                    JSONObject()
                        .put("introStart", m.introStartSec)
                        .put("introEnd", m.introEndSec)
                        .put("source", "auto")
                        .put("confidence", m.confidence),
                )
            }
            val root = JSONObject()
                .put("series", JSONObject().put(sid, JSONObject().put(season.toString(), episodes)))
            val f = File(app.filesDir, "introskip_worker_$sid.json")
            // Indented by one space, unlike the compact raw dump.
            f.writeText(root.toString(1))
            Log.i(TAG, "wrote ${f.absolutePath}")
        }.onFailure { Log.w(TAG, "writeResult failed", it) }.isSuccess
    }
}
