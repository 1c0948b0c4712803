/*
 * Estimates overall CPU load as a fraction from 0 to 1 by reading the first /proc/stat line twice,
 * 500 ms apart (blocking the caller meanwhile), and comparing how far the idle and total tick
 * counters advanced; any read failure yields 0.
 */
package com.obrivio.tv.admin

import java.io.File

object CpuUsage {

    fun read(): Float {
        return try {
            val first = readProcStat()
            Thread.sleep(500)
            val second = readProcStat()

            val idleDelta = second.idle - first.idle
            val totalDelta = second.total - first.total

            if (totalDelta <= 0) 0f else {
                // Busy share of the elapsed ticks, for example total +200 and idle +150 gives (200
                // - 150) / 200 = 0.25.
                val usage = (totalDelta - idleDelta).toFloat() / totalDelta
                usage.coerceIn(0f, 1f)
            }
        } catch (_: Throwable) {
            0f
        }
    }

    private data class Stat(val idle: Long, val total: Long)

    private fun readProcStat(): Stat {
        val line = File("/proc/stat").readLines().first().trim()
        val parts = line.split("\\s+".toRegex()).drop(1).map { it.toLong() }
        val idle = if (parts.size > 3) parts[3] else 0L
        val total = parts.sum()
        return Stat(idle, total)
    }
}
