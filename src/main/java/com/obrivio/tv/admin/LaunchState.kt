package com.obrivio.tv.admin

import android.content.Context
import java.io.File

/**
 * 各阶段 set()，CHANNEL_LIST→READY 用 markReady()。
 * FAILED 状态携带 reason，current() 返回 FAILED_<reason>。
 *
 * ready flag 一旦置位，后续 set(非 FAILED) 不覆盖。
 */
object LaunchState {
    enum class Phase { BOOT, AUTH, CHANNEL_LIST, READY, FAILED }

    @Volatile private var phase: Phase = Phase.BOOT
    @Volatile private var failReason: String? = null
    @Volatile private var since: Long = System.currentTimeMillis()

    /** 进入新阶段。READY 之后只接受 FAILED。 */
    fun set(p: Phase, reason: String? = null) {
        // ready flag 永久置位 — 仅允许 FAILED 覆盖。
        if (phase == Phase.READY && p != Phase.FAILED) return
        phase = p
        since = System.currentTimeMillis()
        // Every set() overwrites the reason, so a stale reason never carries into a later phase.
        failReason = reason
    }

    /** 一次性 ready flag 置位（CHANNEL_LIST→READY 走这里）。 */
    fun markReady() {
        set(Phase.READY)
    }

    fun current(): String {
        // FAILED without a reason reports plain "FAILED".
        return if (phase == Phase.FAILED && failReason != null) "FAILED_${failReason}" else phase.name
    }

    fun isReady(): Boolean = (phase == Phase.READY)

    fun sinceMs(): Long = since

    /** 最近 24h crash_* 文件个数；文件名无时间戳时按修改时间计。 */
    fun crashCount24h(ctx: Context): Int = try {
        val dir = File(ctx.applicationContext.filesDir, "diagnostics/crashes")
        if (!dir.exists()) 0 else {
            // The window is 24 × 3,600,000 = 86,400,000 ms back from now.
            val windowStart = System.currentTimeMillis() - 24 * 3600_000L
            // A null listing (an unreadable directory) counts as 0.
            dir.listFiles()?.count { f ->
                val ts = Regex("crash_(\\d+)").find(f.name)
                    ?.groupValues?.getOrNull(1)?.toLongOrNull()
                    ?: f.lastModified()
                // Digits after "crash_" are compared as epoch milliseconds. A name without them
                // falls back to lastModified().
                ts >= windowStart
            } ?: 0
        }
    } catch (_: Throwable) { 0 }
}
