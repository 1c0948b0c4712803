package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live failover plumbing.
 *
 * Holds two lookups for the player:
 *   1. Map of primary playable URL → List<Alternate> so the player can
 *      advance to the next provider URL when the current one fails.
 *   2. Map of URL → providerId so the player can call [recordFailure] on
 *      the correct provider when playback reports an error.
 *
 * Both lookups are replaced wholesale on each [publish] call. Provider health
 * is kept across calls and persisted to SharedPreferences.
 */
object LiveAlternateUrls {
    data class NextAlternate(val providerId: String, val url: String)

    /** Per-provider reliability — successes vs failures. */
    data class ProviderHealth(
        var successes: Int = 0,
        var failures: Int = 0,
        var lastFailureMs: Long = 0L,
        var lastSuccessMs: Long = 0L
    ) {
        /** 0..1 — higher is healthier. Failure penalty decays over time. */
        fun score(nowMs: Long = System.currentTimeMillis()): Float {
            val total = successes + failures
            val base = if (total == 0) 0.5f else (successes.toFloat() / total.toFloat())
            // Recent failure penalty — decays over 60s.
            val penalty = if (lastFailureMs > 0 && (nowMs - lastFailureMs) < 60_000L) {
                // Worked example: 3 successes and 1 failure give base 0.75. A failure 15 s ago
                // gives a penalty of 0.4 × (1 − 0.25) = 0.3, so the score is 0.45.
                0.4f * (1f - (nowMs - lastFailureMs) / 60_000f)
            } else 0f
            // Clamps the result to 0..1; for example, base 0 with a fresh 0.4 penalty yields 0
            // rather than −0.4.
            return (base - penalty).coerceIn(0f, 1f)
        }
    }

    private val byUrl = ConcurrentHashMap<String, List<MergedLiveCatalog.Alternate>>()
    private val urlToProviderId = ConcurrentHashMap<String, String>()
    private val health = ConcurrentHashMap<String, ProviderHealth>()

    fun publish(catalog: MergedLiveCatalog.MergedCatalog) {
        val newByUrl = HashMap<String, List<MergedLiveCatalog.Alternate>>()
        val newUrlToProviderId = HashMap<String, String>()
        for (c in catalog.channels) {
            val primary = c.playableUrl
            if (primary.isBlank()) continue
            // The primary URL is mapped before the alternates check, so channels without
            // alternates can still report failures against their provider.
            if (c.sourceProviderId.isNotBlank()) {
                newUrlToProviderId[primary] = c.sourceProviderId
            }
            val alts = catalog.alternatesByMergedId[c.id]
            if (alts.isNullOrEmpty()) continue
            newByUrl[primary] = alts
            for (a in alts) {
                // If the same URL appears under several channels, the last channel processed
                // decides its provider.
                newUrlToProviderId[a.url] = a.providerId
            }
        }
        byUrl.putAll(newByUrl)
        byUrl.keys.retainAll(newByUrl.keys)
        urlToProviderId.putAll(newUrlToProviderId)
        urlToProviderId.keys.retainAll(newUrlToProviderId.keys)
        android.util.Log.i(TAG, "published alternates for ${byUrl.size} channels " +
            "(${urlToProviderId.size} URL→provider mappings, catalog had ${catalog.channels.size} merged channels)")
    }

    /** Healthiest alternate, skipping providers we've already tried. */
    fun nextFor(currentUrl: String, attemptedProviderIds: Set<String> = emptySet()): NextAlternate? {
        val alts = byUrl[currentUrl] ?: return null
        val nowMs = System.currentTimeMillis()
        val candidates = alts.filter { it.providerId !in attemptedProviderIds }
        if (candidates.isEmpty()) return null
        // Providers with no recorded health score 0.5 without being added to the map. The sort is
        // stable, so ties keep the catalog's alternate order.
        return candidates
            .sortedByDescending { healthOrDefault(it.providerId).score(nowMs) }
            .first()
            .let { NextAlternate(it.providerId, it.url) }
    }

    fun providerIdFor(url: String): String? = urlToProviderId[url]

    /** Does the player have an alternate to escalate to? */
    fun hasAlternatesFor(currentUrl: String): Boolean = byUrl[currentUrl]?.isNotEmpty() == true

    /** Full ordered alternate list for a URL. */
    fun alternatesFor(currentUrl: String): List<MergedLiveCatalog.Alternate> =
        byUrl[currentUrl].orEmpty()

    /** Wire SharedPreferences persistence; later calls are ignored. */
    fun init(ctx: Context) {
        if (prefsRef != null) return
        // Holds the application context, so the singleton never retains an Activity.
        prefsRef = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        loadFromPrefs()
    }

    /** Record outcomes so future [nextFor] calls prefer healthier providers. */
    fun recordSuccess(providerId: String) {
        if (providerId.isBlank()) return
        // getOrPut on a ConcurrentMap goes through putIfAbsent, so racing callers lock and update
        // the same instance.
        val h = health.getOrPut(providerId) { ProviderHealth() }
        synchronized(h) {
            h.successes++
            h.lastSuccessMs = System.currentTimeMillis()
        }
        // This does nothing before init, and counts recorded until then stay in memory only.
        persist()
    }

    fun recordFailure(providerId: String, reason: String = "") {
        if (providerId.isBlank()) return
        val h = health.getOrPut(providerId) { ProviderHealth() }
        synchronized(h) {
            h.failures++
            h.lastFailureMs = System.currentTimeMillis()
        }
        android.util.Log.i(TAG, "recordFailure provider=$providerId reason=$reason")
        persist()
    }

    /** Copy of the current per-provider health. */
    fun snapshot(): Map<String, ProviderHealth> = health.toMap()

    /** Record a federated failover timestamp; entries older than 24h are dropped. */
    fun recordFederatedFailover() {
        val p = prefsRef ?: return
        // Shares a lock with federatedFailoverCount24h, so the read-trim-write of the array never
        // interleaves.
        synchronized(this) {
            val now = System.currentTimeMillis()
            val arr = try { JSONArray(p.getString(KEY_FAILOVER_TS, "[]")) } catch (_: Throwable) { JSONArray() }
            val keep = JSONArray()
            for (i in 0 until arr.length()) {
                // Non-numeric entries read as 0 and fall outside the window, so they are dropped.
                val ts = arr.optLong(i, 0)
                if (now - ts < DAY_MS) keep.put(ts)
            }
            keep.put(now)
            p.edit().putString(KEY_FAILOVER_TS, keep.toString()).apply()
        }
    }

    /** Count of federated failovers in the last 24h. 0 if no history. */
    fun federatedFailoverCount24h(): Int {
        val p = prefsRef ?: return 0
        synchronized(this) {
            val now = System.currentTimeMillis()
            val arr = try { JSONArray(p.getString(KEY_FAILOVER_TS, "[]")) } catch (_: Throwable) { JSONArray() }
            val keep = JSONArray()
            var count = 0
            for (i in 0 until arr.length()) {
                val ts = arr.optLong(i, 0)
                if (now - ts < DAY_MS) { keep.put(ts); count++ }
            }
            // Trim storage if anything aged out.
            if (keep.length() != arr.length()) {
                // Writes only when something aged out, to avoid a prefs write on every read.
                p.edit().putString(KEY_FAILOVER_TS, keep.toString()).apply()
            }
            return count
        }
    }

    private fun healthOrDefault(providerId: String): ProviderHealth =
        health[providerId] ?: ProviderHealth()

    private var prefsRef: SharedPreferences? = null

    private fun loadFromPrefs() {
        val p = prefsRef ?: return
        val raw = p.getString(KEY_HEALTH_JSON, null) ?: return
        // On malformed JSON, entries parsed before the error are kept.
        try {
            val root = JSONObject(raw)
            val keys = root.keys()
            while (keys.hasNext()) {
                val pid = keys.next()
                val o = root.optJSONObject(pid) ?: continue
                // A stored entry replaces any in-memory entry recorded before init. Missing fields
                // default to 0.
                health[pid] = ProviderHealth(
                    successes = o.optInt("s", 0),
                    failures = o.optInt("f", 0),
                    lastFailureMs = o.optLong("lf", 0),
                    lastSuccessMs = o.optLong("ls", 0)
                )
            }
        } catch (_: Throwable) { /* ignore malformed stored JSON */ }
    }

    private fun persist() {
        val p = prefsRef ?: return
        val root = JSONObject()
        for ((pid, h) in health) {
            val o = JSONObject()
            // These short keys must match the ones read in loadFromPrefs.
            o.put("s", h.successes)
            o.put("f", h.failures)
            o.put("lf", h.lastFailureMs)
            o.put("ls", h.lastSuccessMs)
            root.put(pid, o)
        }
        p.edit().putString(KEY_HEALTH_JSON, root.toString()).apply()
    }

    private const val TAG = "LiveAlternateUrls"
    private const val PREFS = "hudson_provider_health"
    private const val KEY_HEALTH_JSON = "health_v1"
    private const val KEY_FAILOVER_TS = "failover_ts_24h"
    /**
     * 86,400,000 ms.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1000L
}
