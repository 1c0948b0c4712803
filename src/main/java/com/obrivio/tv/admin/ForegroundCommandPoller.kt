package com.obrivio.tv.admin

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground loop that keeps AdminHeartbeat's presence refresh and command
 * poll ticking while the process runs, independent of background workers.
 */
object ForegroundCommandPoller {
    private const val PRESENCE_INTERVAL_MS = 60000L
    // presence every 1 min; every 5th tick polls commands instead.
    private const val COMMAND_POLL_EVERY_N = 5
    // 前台命令轮询循环(start 幂等——已 active 直接跳过)。
    private var job: Job? = null

    fun start(context: Context, scope: CoroutineScope) {
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) {
            var tick = 0
            while (isActive) {
                try {
                    // Tick 0 polls commands, so a command poll runs immediately on start. Ticks
                    // 1–4 publish presence, so a command poll takes the place of presence once
                    // every 5 minutes.
                    if (tick % COMMAND_POLL_EVERY_N == 0) {
                        AdminHeartbeat.pollCommandsNow(context)
                    } else {
                        AdminHeartbeat.publishPresenceNow(context)
                    }
                } catch (_: Throwable) {
                }
                // The tick advances even when the call throws, so a failing call never stalls the
                // rotation.
                tick++
                delay(PRESENCE_INTERVAL_MS)
            }
        }
    }

    // 关闭前台命令轮询。
    fun stop() {
        job?.cancel()
        // Clearing the job lets the next start() launch a new loop.
        job = null
    }
}
