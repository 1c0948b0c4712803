/*
 * Keeps an admin-managed device in touch with its backend: heartbeats are written to R2, live
 * device state is published to Firebase RTDB, command queues are drained, a broadcast ticker is
 * applied and maintenance jobs run. The periodic worker is set up by schedule and runs doWork,
 * which calls each stage in turn inside its own runCatching. Foreground callers use
 * pollCommandsNow, publishPresenceNow and sendHeartbeatNow, which reach the same helpers. The
 * companion's volatile timestamps are shared by both paths, so the cooldowns and the last-success
 * time apply across the whole process, not per worker instance.
 */
package com.obrivio.tv.admin

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obrivio.tv.HudsonTvApp
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.DVR.DvrTakeover
import com.obrivio.tv.ui.DVR.DvrWatchdog
import com.obrivio.tv.ui.DVR.FollowRuleSync
import com.obrivio.tv.ui.DVR.RemoteScheduleSync
import com.obrivio.tv.ui.remote.InternalLogBuffer
import com.obrivio.tv.watchparty.WatchPartyConfig
import com.obrivio.tv.watchparty.transport.FirebaseRtdbTransport
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * WorkManager entry point; each instance handles one run of doWork, while all shared state lives
 * in the companion so the foreground helpers see the same values.
 */
class AdminHeartbeat(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        /**
         * schedule and cancel must use this same name; the UPDATE policy finds the periodic
         * request by it.
         */
        private const val UNIQUE_NAME = "hudson_admin_heartbeat"

        /**
         * Wall-clock time of the latest heartbeat PUT that returned true, from either the worker
         * or sendHeartbeatNow; 0 means none yet in this process. Only this class can set it.
         */
        @Volatile var lastSuccessfulHeartbeatMs: Long = 0L
            private set
        /**
         * Unlike the other fallback stamps this one is public and writable, so code outside this
         * class can move the window that shouldR2MessagesFallback reads.
         */
        @Volatile var lastR2MessagesFallbackAtMs: Long = 0L
        /**
         * Set by pollCommandsNow when a poll is let through; it starts at 0, so the first call
         * always passes.
         */
        @Volatile private var lastForegroundPollAtMs: Long = 0L
        @Volatile private var lastR2CommandFallbackAtMs: Long = 0L
        @Volatile private var lastR2TickerFallbackAtMs: Long = 0L

        // ── Fallback cooldowns ──────────────────────────────────────────────────
        private const val R2_TICKER_FALLBACK_COOLDOWN_MS  = 300_000L // 5 min
        private const val R2_MESSAGES_FALLBACK_COOLDOWN_MS = 60_000L
        /** Command fallback cooldown: 60 s. */
        private const val R2_COMMAND_FALLBACK_COOLDOWN_MS     = 60_000L
        /** Foreground poll minimum spacing: 1000 ms. */
        private const val FOREGROUND_POLL_MIN_INTERVAL_MS     = 1_000L

        /**
         * Check-and-set gate: returns true and stamps the time only when five minutes have passed
         * since the last true. Example: true at 1,000,000 ms; at 1,200,000 ms the gap is 200,000 <
         * 300,000, so false; at 1,300,000 it is true again. The first call passes because the
         * stamp starts at 0.
         */
        internal fun shouldR2TickerFallback(): Boolean {
            val now = System.currentTimeMillis()
            if (now - lastR2TickerFallbackAtMs < R2_TICKER_FALLBACK_COOLDOWN_MS) return false
            lastR2TickerFallbackAtMs = now
            return true
        }

        /**
         * Same gate with a 60 s window; pollCommandsNow asks it only after Firebase handled
         * nothing, so the window counts from the last R2 read, not from the last poll.
         */
        internal fun shouldR2CommandFallback(): Boolean {
            val now = System.currentTimeMillis()
            if (now - lastR2CommandFallbackAtMs < R2_COMMAND_FALLBACK_COOLDOWN_MS) return false
            lastR2CommandFallbackAtMs = now
            return true
        }

        /**
         * Same 60 s gate for messages; it is public, so callers outside this class share its
         * stamp.
         */
        fun shouldR2MessagesFallback(): Boolean {
            val now = System.currentTimeMillis()
            if (now - lastR2MessagesFallbackAtMs < R2_MESSAGES_FALLBACK_COOLDOWN_MS) return false
            lastR2MessagesFallbackAtMs = now
            return true
        }

        /** Firebase RTDB transport for admin device state and commands. */
        private val fb: FirebaseRtdbTransport by lazy {
            // Built on first access; every caller here checks fbEnabled first, so it is not
            // created when DB_URL is blank.
            FirebaseRtdbTransport(WatchPartyConfig.DB_URL)
        }

        /**
         * Does nothing when AdminConfig is disabled. Each call replaces the periodic request and
         * also enqueues a fresh one-time run, so repeated calls queue several immediate runs; both
         * requests need a connected network.
         */
        fun schedule(context: Context) {
            if (!AdminConfig.isEnabled) {
                return
            }
            // Guard WorkManager access so a scheduling failure never crashes the caller.
            try {
                val wm = WorkManager.getInstance(context.applicationContext)
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                // ── Periodic heartbeat (15-minute minimum enforced by WorkManager) ──
                val heartbeatRequest = PeriodicWorkRequestBuilder<AdminHeartbeat>(
                    15, TimeUnit.MINUTES
                )
                    .setConstraints(constraints)
                    .build()

                // UPDATE keeps an existing periodic job under UNIQUE_NAME and applies this request
                // to it, so no second chain is started.
                wm.enqueueUniquePeriodicWork(
                    UNIQUE_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    heartbeatRequest
                )

                // ── Also fire one immediate run ──
                val oneTime = OneTimeWorkRequestBuilder<AdminHeartbeat>()
                    .setConstraints(constraints)
                    .build()
                // Plain enqueue, not unique, so cancel does not reach this request.
                wm.enqueue(oneTime)

                InternalLogBuffer.log("ADMIN_HB", "Heartbeat worker scheduled + immediate run triggered")
            } catch (t: Throwable) {
                InternalLogBuffer.log("ADMIN_HB", "Failed to schedule heartbeat worker", t)
                Log.e("ADMIN_HB", "WorkManager schedule failed", t)
            }
        }

        /**
         * Cancels only the periodic work named UNIQUE_NAME; unlike schedule it is not wrapped in
         * try, so WorkManager errors reach the caller.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE_NAME)
            InternalLogBuffer.log("ADMIN_HB", "Heartbeat worker cancelled")
        }

        /**
         * Runs the DVR maintenance steps and writes a single heartbeat from inside
         * the current process, separate from the periodic worker.
         */
        suspend fun sendHeartbeatNow(context: Context) {
            // The DVR steps run before the AdminConfig check, so they still run when admin is
            // disabled; each is isolated, so a failure moves on to the next.
            val ctx = context.applicationContext

            // When the DVR watchdog returns true, skip the rest of this pass.
            try {
                // A true result ends the call early: no heartbeat is written and no diagnostics
                // result is recorded for this pass.
                if (DvrWatchdog.checkAndRecover(ctx)) return
            } catch (_: Throwable) { /* watchdog failure should never block heartbeat */ }
            try { RemoteScheduleSync.pullOwn(ctx) } catch (_: Throwable) {}
            // Pull follow rules.
            try { FollowRuleSync.pullOwn(ctx) } catch (_: Throwable) {}
            // Poll for recording takeover requests.
            try { DvrTakeover.pollAndClaim(ctx) } catch (_: Throwable) {}

            // Records a failed result instead of returning silently, so diagnostics show why no
            // heartbeat was written.
            if (!AdminConfig.isEnabled) {
                AdminDiagnostics.recordHeartbeatResult(
                    ctx,
                    success = false,
                    message = "AdminConfig disabled (see config_error)"
                )
                return
            }
            try {
                val deviceId = DeviceIdentity.getDeviceId(ctx)
                val payload  = DeviceIdentity.buildHeartbeatJson(ctx)
                val objectKey = AdminConfig.heartbeatKey(deviceId)
                // Only a true result advances lastSuccessfulHeartbeatMs.
                val ok = R2Helper.putObject(objectKey, payload.toString())
                if (ok) lastSuccessfulHeartbeatMs = System.currentTimeMillis()
                InternalLogBuffer.log(
                    "ADMIN_HB",
                    if (ok) "In-process heartbeat written → $objectKey"
                    else    "In-process heartbeat PUT failed"
                )
                AdminDiagnostics.recordHeartbeatResult(
                    context = ctx,
                    success = ok,
                    message = if (ok) "ok" else "R2 PUT returned false (auth or network)"
                )
            } catch (t: Throwable) {
                // A throw from the identity lookup, payload building or the PUT is recorded with
                // its message, or with the exception class name when the message is null.
                InternalLogBuffer.log("ADMIN_HB", "In-process heartbeat error", t)
                AdminDiagnostics.recordHeartbeatResult(
                    context = ctx,
                    success = false,
                    message = "exception: ${t.message ?: t.javaClass.simpleName}"
                )
            }
        }

        /**
         * A blank DB_URL turns off every Firebase path here, while the R2 paths still run.
         */
        private fun fbEnabled(): Boolean = WatchPartyConfig.DB_URL.isNotBlank()

        /** Writes the device's live state to /admin/devices/{id}/state. */
        private suspend fun writeDeviceState(ctx: Context, deviceId: String) {
            // Returns quietly when Firebase is off or the device id is blank, so no state is
            // published for a device without an id.
            if (!fbEnabled() || deviceId.isBlank()) return
            val obj = org.json.JSONObject().apply {
                put("online", true)
                put("lastSeen", System.currentTimeMillis())
                put("version", "11.1.8")
                put("versionCode", 11228)
                put("model", Build.MODEL)
                put("manufacturer", Build.MANUFACTURER)
                // Mark the launch ready once the live channel snapshot has channels,
                // then publish the launch phase fields for the dashboard.
                if (!LaunchState.isReady()) {
                    // Readiness only moves forward here: once the snapshot loads at least one
                    // channel it is marked ready, and a load failure counts as not ready instead
                    // of throwing out of the state write.
                    if (runCatching {
                            LiveChannelSnapshot
                                .ensureLoaded(ctx).isNotEmpty()
                        }.getOrDefault(false)) {
                        LaunchState.markReady()
                    }
                }
                put("launchPhase",     LaunchState.current())
                put("launchPhaseSince",LaunchState.sinceMs())
                put("isReady",         LaunchState.isReady())
                put("crashCount24h",   LaunchState.crashCount24h(ctx))
                // Any throw while reading either flag reports safeMode as false.
                put("safeMode",        runCatching {
                    HudsonTvApp.safeModeActive ||
                    RecoveryGuard.isReducedMode()
                }.getOrDefault(false))
            }
            // The whole object is written to the state path on every call.
            fb.put("admin/devices/$deviceId/state", obj)
        }

        /**
         * Unlike sendHeartbeatNow this only publishes state; it runs no DVR steps and writes no R2
         * heartbeat.
         */
        suspend fun publishPresenceNow(context: Context) {
            if (!AdminConfig.isEnabled) return
            val ctx = context.applicationContext
            writeDeviceState(ctx, DeviceIdentity.getDeviceId(ctx))
        }

        /**
         * Foreground command poll: Firebase first, R2 fallback at most once per
         * [R2_COMMAND_FALLBACK_COOLDOWN_MS]. Calls closer than
         * [FOREGROUND_POLL_MIN_INTERVAL_MS] are ignored.
         */
        suspend fun pollCommandsNow(context: Context) {
            if (!AdminConfig.isEnabled) return
            val now = System.currentTimeMillis()
            // Calls within 1000 ms of the last accepted call are dropped entirely, ticker and
            // state steps included.
            if (now - lastForegroundPollAtMs < FOREGROUND_POLL_MIN_INTERVAL_MS) return
            lastForegroundPollAtMs = now

            val cx = context.applicationContext
            // Apply any pending broadcast ticker first.
            runCatching { pollBroadcastTicker(cx) }
            // Read after the ticker step; both the state write and the command paths use this id.
            val deviceId = DeviceIdentity.getDeviceId(cx)
            // Publish live state; a failure never blocks the rest of the poll.
            runCatching { writeDeviceState(cx, deviceId) }
            // Firebase first.
            val fbHandled = runCatching { pollFirebaseCommands(cx, deviceId) }.getOrDefault(false)
            // R2 is read only when Firebase handled nothing, which includes Firebase being off or
            // the device id being blank.
            if (fbHandled) return

            // Fallback: if Firebase has nothing, try R2 — but ONLY if the 60 s cooldown has elapsed.
            if (!shouldR2CommandFallback()) return

            val key = AdminConfig.commandsKey(deviceId)
            // A missing object, a read error, malformed JSON or an absent commands array each end
            // the poll without touching R2.
            val raw = runCatching { R2Helper.getObject(key) }.getOrNull() ?: return
            val wrapper = runCatching { JSONObject(raw) }.getOrNull() ?: return
            val commands = wrapper.optJSONArray("commands") ?: return
            if (commands.length() == 0) return

            InternalLogBuffer.log("ADMIN_CMD_POLL", "Foreground poll: ${commands.length()} command(s)")
            val executor = AdminCommandExecutor(cx)
            val executedIds = mutableListOf<String>()
            for (i in 0 until commands.length()) {
                val cmd = commands.optJSONObject(i) ?: continue
                // Entries without an id fall back to their array index as a string;
                // removeExecutedCommands applies the same rule to the same snapshot, so the ids
                // line up.
                val cmdId = cmd.optString("id", i.toString())
                val expiresAt = cmd.optString("expiresAt", "")
                if (expiresAt.isNotBlank()) {
                    val expiryInstant = runCatching { Instant.parse(expiresAt) }.getOrNull()
                    if (expiryInstant != null && Instant.now().isAfter(expiryInstant)) {
                        InternalLogBuffer.log("ADMIN_CMD_POLL", "Skipping expired: ${cmd.optString("cmdType")}")
                        // Expired commands count as done, so they are removed without running; an
                        // unparseable expiresAt counts as not expired.
                        executedIds.add(cmdId); continue
                    }
                }
                AdminLogCollector.info("ADMIN", "COMMAND_RECEIVED", "Command (foreground): ${cmd.optString("cmdType")}")
                // Only a true result marks the command for removal; false or a throw leaves it in
                // the R2 object for a later poll.
                if (runCatching { executor.execute(cmd) }.getOrDefault(false)) executedIds.add(cmdId)
            }
            if (executedIds.isNotEmpty()) removeExecutedCommands(key, raw, executedIds)
        }

        /**
         * Reads commands from Firebase, executes each one, writes an ack and deletes
         * the queue entry. Returns true if any command was handled.
         */
        private suspend fun pollFirebaseCommands(ctx: Context, deviceId: String): Boolean {
            // Returns false when Firebase is off, the id is blank, the read fails or gives null,
            // or the node has no children.
            if (!fbEnabled() || deviceId.isBlank()) return false
            val snap = runCatching { fb.get("admin/devices/$deviceId/commands") }.getOrNull() ?: return false
            val keys = snap.keys().asSequence().toList()
            if (keys.isEmpty()) return false

            val executor = AdminCommandExecutor(ctx)
            var anyExecuted = false
            for (k in keys) {
                val cmd = snap.optJSONObject(k) ?: continue
                // Copy the Firebase key into the command when it has no "id".
                if (!cmd.has("id")) cmd.put("id", k)

                val expiresAt = cmd.optString("expiresAt", "")
                val expired = expiresAt.isNotBlank() &&
                              runCatching { Instant.parse(expiresAt) }.getOrNull()
                                  ?.let { Instant.now().isAfter(it) } ?: false

                var executed = false
                // Run the executor once and capture the failure reason for the ack.
                var reason: String? = null
                if (expired) reason = "expired"
                else {
                    AdminLogCollector.info("ADMIN", "COMMAND_RECEIVED", "Command (firebase): ${cmd.optString("cmdType")}")
                    val result = runCatching { executor.execute(cmd) }
                    executed = result.getOrDefault(false)
                    if (!executed) {
                        reason = when {
                            // The exception message is used when execute threw; otherwise the
                            // executor's lastReason, then a fixed text.
                            result.isFailure -> result.exceptionOrNull()?.message ?: "exception"
                            else -> executor.lastReason
                                ?: "handler returned false (unknown cmdType or precondition unmet)"
                        }
                    }
                }
                // Set for every command object reached, expired or failed ones included, so any
                // command object in the Firebase queue keeps the caller from trying R2.
                anyExecuted = true
                // Write an ack so the dashboard can tell executed, expired and failed commands apart.
                runCatching {
                    val ack = org.json.JSONObject().apply {
                        put("ok", executed)
                        put("expired", expired)
                        put("cmdType", cmd.optString("cmdType"))
                        put("at", System.currentTimeMillis())
                        if (reason != null) put("reason", reason)
                    }
                    // The ack path reuses queue key k, giving one ack per command node; a failed
                    // ack write is ignored.
                    fb.put("admin/devices/$deviceId/ack/$k", ack)
                }
                // Deleted whatever the outcome, so a failed or expired Firebase command is not run
                // again, while failed R2 commands stay queued.
                runCatching { fb.delete("admin/devices/$deviceId/commands/$k") }
            }
            return anyExecuted
        }

        /**
         * Reads /admin/broadcast/ticker from Firebase first, then R2
         * broadcast/ticker.json as a rate-limited fallback.
         */
        private suspend fun pollBroadcastTicker(context: Context) {
            // Firebase first, R2 fallback (cooldown 5 min).
            val fbTicker = if (!fbEnabled()) null
                           else runCatching { fb.get("admin/broadcast/ticker") }.getOrNull()
            // A Firebase result is used as it is; R2 is read only when Firebase is off or gave
            // null, and the return inside run ends the whole function while the 5 min gate is
            // closed.
            val wrapper = fbTicker ?: run {
                if (!shouldR2TickerFallback()) return
                runCatching {
                    R2Helper.getObject("broadcast/ticker.json")?.let { JSONObject(it) }
                }.getOrNull()
            } ?: return
            // Apply each ticker broadcast only once, keyed by issuedAt.
            val issuedAt = wrapper.optString("issuedAt", "")
            val prefs = context.getSharedPreferences("hudson_admin_flags", Context.MODE_PRIVATE)
            val lastSeenIssuedAt = prefs.getString("broadcast_ticker_applied_at", "")
            // A matching stored issuedAt means this issue was already handled. A blank issuedAt is
            // never stored, so such a ticker is applied again on every poll.
            if (issuedAt.isNotBlank() && issuedAt == lastSeenIssuedAt) return

            val text  = wrapper.optString("text", "").trim()
            // A missing or blank style becomes scroll.
            val style = wrapper.optString("style", "scroll").ifBlank { "scroll" }

            // Honor the TTL: expiry is issuedAt plus ttl seconds. ttl=0 / missing = no expiry.
            val ttlSeconds = wrapper.optLong("ttl", 0L)
            val issuedEpoch = if (issuedAt.isNotBlank()) runCatching {
                Instant.parse(issuedAt).toEpochMilli()
            }.getOrDefault(0L) else 0L
            // Example: issuedAt parses to 1,000,000 ms and ttl is 30, so expiresAt is 1,030,000.
            // If ttl is 0 or less, or issuedAt is blank or unparseable, expiresAt stays 0 and this
            // check never expires the ticker.
            val expiresAt = if (ttlSeconds > 0L && issuedEpoch > 0L)
                issuedEpoch + ttlSeconds * 1000L else 0L
            if (expiresAt > 0L && System.currentTimeMillis() > expiresAt) {
                InternalLogBuffer.log("ADMIN_HB", "Broadcast ticker expired, skipping")
                if (issuedAt.isNotBlank()) {
                    // Expired issues are also stamped, so later polls stop at the issuedAt check
                    // instead of logging the expiry again.
                    prefs.edit().putString("broadcast_ticker_applied_at", issuedAt).apply()
                }
                return
            }

            // Stored before the bus post; blank text is stored and posted like any other.
            val appPrefs = AppPreferences.get(context)
            appPrefs.tickerText = text
            appPrefs.tickerStyle = style
            appPrefs.tickerTtlExpiry = expiresAt

            // Post SET_TICKER so the UI picks up the new ticker right away.
            NavigationCommandBus.post(
                "SET_TICKER",
                mapOf("text" to text, "style" to style)
            )
            InternalLogBuffer.log(
                "ADMIN_HB",
                "Broadcast ticker applied: \"${text.take(60)}\""
            )
            if (issuedAt.isNotBlank()) {
                // The stamp is written only after the ticker is applied, so a throw before this
                // point leaves the same issue to be applied on the next poll.
                prefs.edit().putString("broadcast_ticker_applied_at", issuedAt).apply()
            }
        }

        /**
         * Rebuilds the queue from the snapshot read before execution, keeping entries whose id is
         * not in executedIds; any failure is swallowed by runCatching.
         */
        private fun removeExecutedCommands(
            key: String,
            originalJson: String,
            executedIds: List<String>
        ) {
            runCatching {
                val wrapper  = JSONObject(originalJson)
                // runCatching is inline, so this return leaves removeExecutedCommands itself.
                val commands = wrapper.optJSONArray("commands") ?: return

                val remaining = JSONArray()
                for (i in 0 until commands.length()) {
                    val cmd = commands.optJSONObject(i) ?: continue
                    val cmdId = cmd.optString("id", i.toString())
                    if (cmdId !in executedIds) remaining.put(cmd)
                }

                if (remaining.length() == 0) {
                    // An empty remainder deletes the object instead of writing an empty array.
                    R2Helper.deleteObject(key)
                } else {
                    val updated = JSONObject()
                        .put("commands", remaining)
                        .put("lastUpdated", Instant.now().toString())
                    R2Helper.putObject(key, updated.toString())
                }

                InternalLogBuffer.log("ADMIN_CMD_POLL", "Cleared ${executedIds.size} executed command(s)")
            }
        }
    }

    /**
     * Runs on the IO dispatcher; each stage sits in its own runCatching and the result is always
     * success, even when admin is disabled or every stage failed, so WorkManager does not retry
     * the run.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Top-level safety net — every stage is isolated so one failure never
        // aborts the heartbeat for the rest of the pass.
        if (!AdminConfig.isEnabled) return@withContext Result.success()

        // One executor serves the R2 command drain of this run.
        val executor = AdminCommandExecutor(applicationContext)

        runCatching { refreshSubscriptionCache() }
        runCatching { NetworkInfoCache.refresh(applicationContext) }
        // Presence goes to Firebase after the R2 heartbeat; a failure in one does not skip the
        // other.
        runCatching { sendHeartbeat() }

        // Publish presence to Firebase RTDB.
        runCatching { publishPresenceNow(applicationContext) }

        runCatching { CatalogSyncHelper.syncIfStale(applicationContext) }
        // Drain queued R2 commands.
        runCatching { pollAndExecuteCommands(executor) }
        // Apply the broadcast ticker.
        runCatching { pollBroadcastTicker(applicationContext) }
        // Poll admin messages.
        runCatching { AdminChatManager.pollForNewMessages(applicationContext) }
        runCatching { AdminUpdateChecker.checkNow(applicationContext) }
        // Ship any buffered admin log events to R2.
        runCatching {
            // Shipping is skipped while the buffer is empty.
            if (AdminLogCollector.size() > 0) AdminLogCollector.shipNow(applicationContext)
        }

        // Flush ChannelHealthTracker counters to R2.
        runCatching { ChannelHealthTracker.shipToR2(applicationContext) }

        Result.success()
    }

    /**
     * Refreshes the subscription status cache using the Xtream credentials stored
     * in preferences. Skipped when username or password is blank; failures are only logged.
     */
    private fun refreshSubscriptionCache() {
        // The return inside runCatching leaves the function, so blank credentials skip the call
        // without logging.
        runCatching {
            val pref = AppPreferences.get(applicationContext)
            val u = pref.username.trim()
            val p = pref.password.trim()
            if (u.isBlank() || p.isBlank()) return
            val base = pref.baseUrl.trim()
            // Its return value is unused; the log below reads SubscriptionCache.status after the
            // call.
            XtreamClient(base, u, p).getSubscriptionStatus()
            InternalLogBuffer.log("ADMIN_HB", "Subscription cache refreshed: status=${SubscriptionCache.status}")
        }.onFailure {
            InternalLogBuffer.log("ADMIN_HB", "Subscription cache refresh failed: ${it.message}")
        }
    }

    /**
     * Same write-and-record steps as the heartbeat part of sendHeartbeatNow, without the DVR
     * steps, using the worker's applicationContext.
     */
    private fun sendHeartbeat() {
        val context = applicationContext

        // Record the disabled state so diagnostics show why no heartbeat is sent.
        if (!AdminConfig.isEnabled) {
            AdminDiagnostics.recordHeartbeatResult(
                context = context,
                success = false,
                message = "AdminConfig disabled (see config_error)"
            )
            return
        }

        try {
            val deviceId = DeviceIdentity.getDeviceId(context)
            val payload  = DeviceIdentity.buildHeartbeatJson(context)

            val objectKey = AdminConfig.heartbeatKey(deviceId)
            val success = R2Helper.putObject(objectKey, payload.toString())
            if (success) lastSuccessfulHeartbeatMs = System.currentTimeMillis()
            InternalLogBuffer.log("ADMIN_HB", if (success) "Heartbeat written → $objectKey" else "Heartbeat PUT failed")
            AdminDiagnostics.recordHeartbeatResult(
                context = context,
                success = success,
                message = if (success) "ok" else "R2 PUT returned false (auth or network)"
            )
        } catch (t: Throwable) {
            InternalLogBuffer.log("ADMIN_HB", "Heartbeat error", t)
            AdminDiagnostics.recordHeartbeatResult(
                context = context,
                success = false,
                message = "exception: ${t.message ?: t.javaClass.simpleName}"
            )
        }
    }

    /**
     * Worker-side R2 drain: no cooldown and no Firebase check first. A throw from getObject is not
     * caught here and ends this stage inside doWork's runCatching.
     */
    private fun pollAndExecuteCommands(executor: AdminCommandExecutor) {
        val context = applicationContext

        val deviceId = DeviceIdentity.getDeviceId(context)
        val key = AdminConfig.commandsKey(deviceId)
        val raw = R2Helper.getObject(key) ?: return

        val wrapper = runCatching { JSONObject(raw) }.getOrNull() ?: return
        val commands = wrapper.optJSONArray("commands") ?: return
        if (commands.length() == 0) return

        InternalLogBuffer.log("ADMIN_CMD_POLL", "Received ${commands.length()} command(s)")

        val executedIds = mutableListOf<String>()

        for (i in 0 until commands.length()) {
            val cmd = commands.optJSONObject(i) ?: continue
            // The index fallback matches removeExecutedCommands, which reads the same raw
            // snapshot.
            val cmdId       = cmd.optString("id", i.toString())
            val expiresAt   = cmd.optString("expiresAt", "")

            if (expiresAt.isNotBlank()) {
                val expiryInstant = runCatching { Instant.parse(expiresAt) }.getOrNull()
                if (expiryInstant != null && Instant.now().isAfter(expiryInstant)) {
                    InternalLogBuffer.log("ADMIN_CMD_POLL", "Skipping expired command: ${cmd.optString("cmdType")}")
                    executedIds.add(cmdId)
                    continue
                }
            }

            AdminLogCollector.info("ADMIN", "COMMAND_RECEIVED", "Command: ${cmd.optString("cmdType")}")
            val success = runCatching { executor.execute(cmd) }.getOrDefault(false)
            if (success) executedIds.add(cmdId)
        }

        // Nothing is rewritten when no command succeeded or expired.
        if (executedIds.isNotEmpty()) {
            removeExecutedCommands(key, raw, executedIds)
        }
    }
}
