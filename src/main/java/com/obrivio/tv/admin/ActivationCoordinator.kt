/*
 * Runs the device activation sequence as a coroutine and publishes its progress for the UI to
 * observe. Calling start cancels any earlier run and launches runFlow, which moves currentStep
 * through the enum in order and stops at the first required stage that fails or times out. The
 * admin, provider and channel stages report problems through fail, which records a stage-tagged
 * reason and may clear onboarding, while the EPG and VOD stages ignore their errors. Reaching
 * READY seeds a default channel and posts a navigation command.
 */
package com.obrivio.tv.admin

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.MergedLiveCatalog
import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.guide.TvGuideEpgManager
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Orchestrates the activation pipeline. Drives a series of steps
 * (admin → provider → channels → EPG → VOD → READY) and exposes the current
 * step and failure reason as [StateFlow]s.
 *
 * Each step is wrapped in [withTimeoutOrNull]. The admin, provider and channel
 * steps flip the activation to [Step.FAILED] with a stage-tagged reason on
 * timeout or error; EPG and VOD are best-effort. On success we update
 * [Step.READY] and post `"HOME_READY"` to [NavigationCommandBus].
 */
object ActivationCoordinator {

    private const val TAG = "ActivationCoord"

    enum class Step {
        IDLE,
        CONNECTING_ADMIN,
        CONNECTING_PROVIDER,
        LOADING_CHANNELS,
        LOADING_EPG,
        LOADING_VOD,
        READY,
        FAILED,
    }

    /** Total number of activation steps. */
    const val TOTAL_STEPS: Int = 5

    /**
     * SupervisorJob keeps the scope usable after a run fails, so a later start can still launch on
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Volatile because start and reset may be called from different threads than the one running
     * the job.
     */
    @Volatile private var activeJob: Job? = null

    private val _currentStep = MutableStateFlow(Step.IDLE)
    val currentStep: StateFlow<Step> = _currentStep.asStateFlow()

    private val _failureReason = MutableStateFlow<String?>(null)
    val failureReason: StateFlow<String?> = _failureReason.asStateFlow()

    /** Kick off the pipeline. Idempotent — re-calling cancels prior run. */
    fun start(context: Context) {
        // Cancels the previous run and clears its state before the new job is created, so two
        // pipelines don't write to the flows together.
        reset()
        val appCtx = context.applicationContext
        activeJob = scope.launch {
            runCatching { runFlow(appCtx) }
                .onFailure { t ->
                    if (t is CancellationException) throw t
                    fail(stage = "internal", reason = t.message ?: t.javaClass.simpleName, context = appCtx)
                }
        }
    }

    fun reset() {
        activeJob?.cancel()
        activeJob = null
        _failureReason.value = null
        _currentStep.value = Step.IDLE
    }

    // ── The pipeline ─────────────────────────────────────────────────────────

    private suspend fun runFlow(context: Context) {
        val prefs = AppPreferences.get(context)

        // ── 1. Admin / heartbeat reachability ────────────────────────────────
        _currentStep.value = Step.CONNECTING_ADMIN
        // withTimeoutOrNull yields null after 30 s, so null means no fresh heartbeat arrived in
        // time.
        val adminOk = withTimeoutOrNull(30_000L) { awaitFreshHeartbeat(context) }
        if (adminOk == null) {
            fail("CONNECTING_ADMIN", "Cannot reach Lumacast servers", context); return
        }
        if (!adminOk) {
            fail("CONNECTING_ADMIN", "Server unreachable", context); return
        }

        // ── 2. Provider credentials ──────────────────────────────────────────
        _currentStep.value = Step.CONNECTING_PROVIDER
        val providerOk = withTimeoutOrNull(20_000L) {
            withContext(Dispatchers.IO) {
                // On failure, fail is called inside this block and false is returned, so the
                // caller returns without reporting the stage a second time.
                runCatching {
                    val client = XtreamClient(
                        baseUrl = prefs.baseUrl.trim(),
                        username = prefs.username.trim(),
                        password = prefs.password.trim(),
                    )
                    client.validateCredentials().getOrThrow()
                }.fold(
                    onSuccess = { true },
                    onFailure = { t ->
                        val raw = t.message.orEmpty()
                        val isCredsReject =
                            raw.contains("401") ||
                            raw.contains("403") ||
                            raw.contains("Unauthorized", ignoreCase = true) ||
                            raw.contains("invalid", ignoreCase = true)
                        val nice = if (isCredsReject) "Credentials rejected by provider"
                                   else "Provider error: ${raw.take(120)}"
                        fail("CONNECTING_PROVIDER", nice, context)
                        false
                    },
                )
            }
        }
        if (providerOk == null) {
            fail("CONNECTING_PROVIDER", "Provider login timed out", context); return
        }
        if (!providerOk) return

        // ── 3. Live channels ─────────────────────────────────────────────────
        _currentStep.value = Step.LOADING_CHANNELS
        val channelsOk = withTimeoutOrNull(60_000L) {
            withContext(Dispatchers.IO) {
                // Any exception from the catalog load becomes false and is reported as "no live
                // channels", whatever its actual cause.
                runCatching { MergedLiveCatalog.load(context) }.fold(
                    onSuccess = { true },
                    onFailure = { t ->
                        Log.w(TAG, "LOADING_CHANNELS: ${t.message}")
                        false
                    },
                )
            }
        }
        if (channelsOk == null) {
            fail("LOADING_CHANNELS", "Live channel load timed out", context); return
        }
        if (!channelsOk) {
            fail("LOADING_CHANNELS", "Provider returned no live channels", context); return
        }

        // ── 4. EPG (best-effort) ─────────────────────────────────────────────
        _currentStep.value = Step.LOADING_EPG
        // The timeout result is ignored. The 600 ms pause counts toward the 8 s limit, and a
        // disk-load failure does not stop the pipeline.
        withTimeoutOrNull(8_000L) {
            withContext(Dispatchers.IO) {
                runCatching { TvGuideEpgManager.loadFromDisk(context) }.getOrNull()
                // Short pause before moving on to the next step.
                delay(600)
            }
        }

        // ── 5. VOD (best-effort) ─────────────────────────────────────────────
        _currentStep.value = Step.LOADING_VOD
        withTimeoutOrNull(60_000L) {
            withContext(Dispatchers.IO) {
                // Each mode has its own runCatching, so a failed movie load still lets the series
                // load run.
                runCatching { MergedVodCatalog.load(context, MergedVodCatalog.Mode.MOVIES) }
                runCatching { MergedVodCatalog.load(context, MergedVodCatalog.Mode.SERIES) }
                true
            }
        }

        // ── 6. READY ─────────────────────────────────────────────────────────
        _currentStep.value = Step.READY
        // Seed lastChannelId with the first cached channel if none is set yet.
        runCatching {
            // Only an empty lastChannelId is replaced; any error reading the guide cache is
            // swallowed and READY still proceeds.
            if (prefs.lastChannelId.isBlank()) {
                val first = GuideCacheStore(context).get()?.channels?.firstOrNull()
                if (first != null) {
                    prefs.lastChannelId = first.id
                    Log.i(TAG, "READY — seeded lastChannelId=${first.id} (${first.name})")
                }
            }
        }
        // Brief dwell on READY before navigating home.
        delay(800)
        NavigationCommandBus.post("HOME_READY", emptyMap())
    }

    /**
     * Forces a fresh heartbeat and polls until a newer successful heartbeat
     * lands, then returns true. The timeout is left to the caller.
     */
    private suspend fun awaitFreshHeartbeat(context: Context): Boolean {
        // The baseline is read before the send. A heartbeat that completes quickly is then still
        // newer than the baseline and ends the wait, instead of being missed.
        val baseline = AdminHeartbeat.lastSuccessfulHeartbeatMs
        AdminHeartbeat.sendHeartbeatNow(context.applicationContext)
        // Polls every 500 ms with no exit of its own, so the caller's 30 s timeout allows about 60
        // checks.
        while (true) {
            val now = AdminHeartbeat.lastSuccessfulHeartbeatMs
            if (now > baseline) return true
            delay(500)
        }
    }

    /**
     * Called by the required stages and by start's catch-all. A reason is formatted as, for
     * example, "LOADING_CHANNELS: Live channel load timed out".
     */
    private fun fail(stage: String, reason: String, context: Context) {
        Log.w(TAG, "FAIL stage=$stage reason=$reason")
        // The reason is set before the step, so an observer that reacts to FAILED already finds
        // the reason.
        _failureReason.value = "$stage: $reason"
        _currentStep.value = Step.FAILED
        // Revert onboarding unless the device already has credentials.
        runCatching {
            val prefs = AppPreferences.get(context)
            // onboardingComplete is cleared only when the username or the password is blank.
            // Errors here and in shipNow are swallowed, so fail itself does not throw from these
            // calls.
            if (prefs.username.isNotBlank() && prefs.password.isNotBlank()) {
                Log.i(TAG, "skipped onboardingComplete revert — device already credentialed")
            } else {
                prefs.onboardingComplete = false
            }
        }
        runCatching { AdminLogCollector.shipNow(context) }
    }
}
