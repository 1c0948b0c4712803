package com.obrivio.tv.network

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.ui.remote.InternalLogBuffer
import java.net.InetAddress
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * DnsPrewarmer — resolve the hosts the app will contact at launch so later
 * lookups can be served from the resolver cache.
 *
 * Sources:
 *   - Every provider.baseUrl, m3uUrl, epgXmlUrl host in ProviderRepository
 *   - The base URL host from AppPreferences
 *   - A fixed list of infrastructure hosts
 *
 * Fire-and-forget — failures are swallowed, callers are not blocked, and
 * each host lookup is bounded by a timeout so one bad host can't stall others.
 */
object DnsPrewarmer {

    private const val TAG = "DnsPrewarmer"
    private const val PER_HOST_TIMEOUT_MS = 1_000L

    // At most one prewarm pass per 30 minutes.
    private const val RERUN_INTERVAL_MS = 30L * 60 * 1_000

    @Volatile private var lastRunAtMs: Long = 0
    @Volatile private var lastRunJob: Job? = null

    /**
     * SupervisorJob keeps the scope usable after a pass fails, so later calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Kick off a prewarm pass. Work happens on Dispatchers.IO. A second call
     * within [RERUN_INTERVAL_MS] of the last pass start, or while a pass is
     * still running, is a no-op.
     */
    fun prewarmOnLaunch(context: Context) {
        val now = System.currentTimeMillis()
        // Returns when the last pass started under 30 minutes ago; the first call runs because
        // lastRunAtMs starts at 0.
        if (now - lastRunAtMs < RERUN_INTERVAL_MS && lastRunJob?.isActive != true) {
            return
        }
        if (lastRunJob?.isActive == true) return
        lastRunAtMs = now
        // The application context is kept because the launched job outlives the caller.
        val ctx = context.applicationContext
        lastRunJob = scope.launch {
            val hosts = collectHosts(ctx)
            for (h in hosts) {
                if (h.isNullOrBlank()) continue
                withTimeoutOrNull(PER_HOST_TIMEOUT_MS) {
                    // runCatching keeps one failed lookup from ending the loop over the remaining
                    // hosts.
                    runCatching {
                        // Resolving the host warms the resolver cache.
                        // The blocking lookup runs outside the timeout scope so the wait on it can be cut short.
                        val lookup = scope.async { InetAddress.getAllByName(h) }
                        val addr = lookup.await().firstOrNull()
                        Log.d(TAG, "prewarmed $h → ${addr?.hostAddress}")
                        InternalLogBuffer
                            .log("DNS_PREWARM", "$h → ${addr?.hostAddress}")
                    }
                }
            }
        }
    }

    /** Distinct set of hosts we care about. */
    internal fun collectHosts(ctx: Context): Set<String> {
        val out = mutableSetOf<String>()
        // Each source is guarded separately, so a failure reading providers still leaves the
        // preferences host and the fixed hosts.
        runCatching {
            val providers = ProviderRepository.get(ctx).list()
            for (p in providers) {
                hostOf(p.baseUrl)?.let(out::add)
                // m3uUrl + epgXmlUrl are free-form; only add if they parse to a host.
                hostOf(p.m3uUrl)?.let(out::add)
                hostOf(p.epgXmlUrl)?.let(out::add)
            }
        }
        runCatching {
            val prefs = AppPreferences.get(ctx)
            hostOf(prefs.baseUrl)?.let(out::add)
        }
        // Fixed infrastructure hosts.
        out.add("media-proxy.example")
        out.add("realtime-db.example")
        return out
    }

    private fun hostOf(url: String?): String? {
        val t = url?.trim().orEmpty()
        if (t.isBlank()) return null
        return runCatching {
            val withScheme = if (t.contains("://")) t else "http://$t"
            // Lowercasing lets hosts that differ only by case collapse into one set entry.
            URI(withScheme).host?.lowercase()
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
