package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.device.DeviceProfileRegistry
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.remote.InternalLogBuffer
import com.obrivio.tv.ui.remote.RemoteWarmupManager
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Forces a provider swap after 3 stream failures within 60 seconds, then
 * polls the failed primary in the background. Once the primary has come
 * back online for 2 consecutive probes (5 minutes apart), we silently
 * swap back.
 */
object ProviderHealthMonitor {
    private const val TAG = "ProviderHealth"
    private const val FAIL_WINDOW_MS = 60_000L
    private const val FAIL_THRESHOLD = 3
    private const val PROBE_INTERVAL_MS = 300_000L
    private const val PROBE_SUCCESS_THRESHOLD = 2  // consecutive healthy probes needed before swapping back
    // Minimum interval between swap toasts.
    private const val SWAP_TOAST_MIN_INTERVAL_MS = 10_000L
    @Volatile private var lastSwapToastAtMs: Long = 0L

    private val failures = ConcurrentHashMap<String, MutableList<Long>>()
    // When non-null, the id of the provider we have swapped AWAY FROM — probe loop watches this one.
    @Volatile private var swappedAwayProviderId: String? = null
    @Volatile private var probeJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val probeSuccessCounts = ConcurrentHashMap<String, Int>()

    /** Records a stream failure; only acts on low-end hardware in single-provider mode. */
    fun recordStreamFailure(ctx: Context, providerId: String, reason: String = "") {
        if (providerId.isBlank()) return
        val appCtx = ctx.applicationContext

        // Multi-provider mode (2+ enabled): no provider swap.
        // Just log the failure and trust per-channel alternates to recover.
        val enabledCount = runCatching {
            com.obrivio.tv.data.ProviderRepository.get(appCtx).list().count { it.enabled }
        }.getOrDefault(1)
        if (enabledCount > 1) {
            log("Stream failure ($providerId, $reason) — multi-provider mode, relying on per-channel alternates; no provider swap")
            return
        }

        // Only active on low-end hardware.
        if (!DeviceProfileRegistry.current(appCtx).isLowEndHardware()) return

        // Failures on a non-primary provider are not swap-eligible.
        val repoForTier = com.obrivio.tv.data.ProviderRepository.get(appCtx)
        val source = repoForTier.list().firstOrNull { it.id == providerId }
        // An id not found in the list still counts here, but performSwap then returns without
        // changing anything.
        if (source != null && !source.isPrimary) {
            log("Stream failure on secondary ${source.id} ($reason) — not swap-eligible, ignoring")
            return
        }

        val now = System.currentTimeMillis()
        val list = failures.getOrPut(providerId) { mutableListOf() }
        // ConcurrentHashMap only guards the map itself, so each provider's list is locked while it
        // is added to, pruned and cleared. Clearing after a swap means the next swap needs 3 fresh
        // failures.
        synchronized(list) {
            list.add(now)
            // Prune after adding. Failures at 0s, 30s and 61s leave only the 30s and 61s entries
            // (size 2), so no swap happens.
            list.removeAll { it < now - FAIL_WINDOW_MS }
            if (list.size >= FAIL_THRESHOLD) {
                log("$providerId failed ${list.size}× in 60s ($reason) — swapping")
                list.clear()
                scope.launch { performSwap(appCtx, providerId) }
            }
        }
    }

    private suspend fun performSwap(ctx: Context, failedProviderId: String) {
        val repo = ProviderRepository.get(ctx)
        val all = repo.list()
        val failed = all.firstOrNull { it.id == failedProviderId } ?: return
        // Pick the first other provider with complete credentials. If none
        // exists, stay put and rely on per-channel alternates instead.
        val replacement = all.firstOrNull { p ->
            p.id != failedProviderId && p.baseUrl.isNotBlank() &&
                p.username.isNotBlank() && p.password.isNotBlank()
        }
        if (replacement == null) {
            log("No backup provider available — staying on $failedProviderId despite failures")
            return
        }
        log("SWAP: disable=${failed.id} enable=${replacement.id}")
        repo.setEnabled(failed.id, false)
        repo.setEnabled(replacement.id, true)
        // Set only after both enable calls, because the probe loop runs while this equals the
        // failed id.
        swappedAwayProviderId = failedProviderId
        postSwapToastIfDev(ctx, "DEV: provider swap → ${replacement.id}")

        // Drop the guide and VOD caches so the next request resolves fresh.
        runCatching {
            // Cache deletion is wrapped so that a failure here still lets the warmup refresh and
            // the recovery probe run.
            ctx.filesDir.listFiles()?.filter {
                it.name.startsWith("live_guide_cache") ||
                    it.name.startsWith("vod_cache_movies") ||
                    it.name.startsWith("vod_cache_series")
            }?.forEach { it.delete() }
            GuideCacheStore.invalidateHotCache()
        }

        // Refresh warmup immediately so the new provider comes online.
        runCatching { RemoteWarmupManager.refreshNow(ctx) }

        startRecoveryProbe(ctx, failedProviderId)
    }

    private fun startRecoveryProbe(ctx: Context, providerId: String) {
        // Only one probe loop runs at a time. A swap away from another provider also ends the old
        // loop, since its while condition no longer holds.
        probeJob?.cancel()
        probeSuccessCounts[providerId] = 0
        probeJob = scope.launch {
            // The delay comes before each probe, so recovery takes at least 2 × 300s = 10 minutes.
            while (swappedAwayProviderId == providerId) {
                delay(PROBE_INTERVAL_MS)
                // Skip the probe while a stream is active on this line.
                if (ProviderStreamGate.isBusy(providerId)) {
                    log("Probe skipped for $providerId — stream active on this line")
                    // A skipped probe leaves the success count unchanged, so it neither counts as
                    // healthy nor breaks the streak.
                    continue
                }
                val ok = probe(ctx, providerId)
                val prev = probeSuccessCounts[providerId] ?: 0
                if (ok) {
                    val next = prev + 1
                    probeSuccessCounts[providerId] = next
                    log("Probe ✓ for $providerId ($next/$PROBE_SUCCESS_THRESHOLD)")
                    if (next >= PROBE_SUCCESS_THRESHOLD) {
                        log("RECOVERY: $providerId healthy again — swapping back")
                        performSwapBack(ctx, providerId)
                        return@launch
                    }
                } else {
                    // Any failed probe resets the count, so the successes must be consecutive.
                    if (prev > 0) probeSuccessCounts[providerId] = 0
                    log("Probe ✗ for $providerId (reset)")
                }
            }
        }
    }

    private suspend fun performSwapBack(ctx: Context, recoveredProviderId: String) {
        val repo = ProviderRepository.get(ctx)
        val all = repo.list()
        val recovered = all.firstOrNull { it.id == recoveredProviderId } ?: return
        // In single-provider mode this is the replacement enabled by performSwap. It is the first
        // other enabled provider, or null if there is none.
        val current = all.firstOrNull { it.id != recoveredProviderId && it.enabled }
        log("SWAP-BACK: enable=${recovered.id} disable=${current?.id ?: "(none)"}")
        repo.setEnabled(recovered.id, true)
        // Disable whatever was active (the replacement).
        if (current != null) repo.setEnabled(current.id, false)
        swappedAwayProviderId = null
        // This runs inside the probe coroutine itself, so it clears the handle without cancelling
        // the job.
        probeJob = null
        postSwapToastIfDev(ctx, "DEV: provider recovered → ${recovered.id}")

        runCatching {
            ctx.filesDir.listFiles()?.filter {
                it.name.startsWith("live_guide_cache") ||
                    it.name.startsWith("vod_cache_movies") ||
                    it.name.startsWith("vod_cache_series")
            }?.forEach { it.delete() }
            GuideCacheStore.invalidateHotCache()
        }
        runCatching { RemoteWarmupManager.refreshNow(ctx) }
    }

    private fun probe(ctx: Context, providerId: String): Boolean {
        val p = ProviderRepository.get(ctx).list().firstOrNull { it.id == providerId } ?: return false
        // The primary may have no base URL of its own; its API then goes through the proxy, as
        // XtreamClient's calls do.
        if ((p.baseUrl.isBlank() && !p.isPrimary) || p.username.isBlank()) return false
        return runCatching {
            val url = p.baseUrl.ifBlank { "https://media-proxy.example/provider" }.trimEnd('/') +
                "/player_api.php?username=${URLEncoder.encode(p.username, "UTF-8")}" +
                "&password=${URLEncoder.encode(p.password, "UTF-8")}&action=user_info"
            val req = Request.Builder().url(url).build()
            val resp = XtreamClient.sharedHttpClient.newCall(req).execute()
            // Healthy means an HTTP 2xx response whose body contains "auth":1. Any exception,
            // including network errors, counts as unhealthy.
            resp.use { r -> val body = r.body?.string().orEmpty(); r.isSuccessful && body.contains("\"auth\":1") }
        }.getOrDefault(false)
    }

    private fun postSwapToastIfDev(ctx: Context, message: String) {
        // Intentional no-op: swaps stay silent.
    }

    private fun log(msg: String) {
        Log.i(TAG, msg)
        InternalLogBuffer.log("PROVIDER_HEALTH", msg)
    }
}
