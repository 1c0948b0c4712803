package com.obrivio.tv.data

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * EPG time helpers.
 */
object EpgTimeUtils {

    private val XMLTV_TIME_FORMAT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")

    /**
     * Parses `yyyyMMddHHmmss Z` style strings into epoch millis.
     * Returns 0 if the input cannot be parsed.
     */
    fun parseToLocalMillis(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        return runCatching {
            // The pattern needs a space and a numeric offset such as +0100 after the seconds. Any
            // mismatch throws, and the caller gets 0.
            val zdt = ZonedDateTime.parse(raw.trim(), XMLTV_TIME_FORMAT)
            zdt.withZoneSameInstant(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrDefault(0L)
    }

    fun nowMillis(): Long = System.currentTimeMillis()

    /**
     * Clips a program's bounds so it never starts before now.
     *
     * A program that has already ended collapses to a zero-length range at
     * its end; otherwise the range ends at [endMs].
     */
    fun clampToNow(startMs: Long, endMs: Long): LongRange {
        val now = nowMillis()
        // Once a program has ended it yields an empty-duration range at endMs, never one that
        // starts at now.
        if (endMs <= now) {
            return endMs..endMs     // zero-length block
        }
        if (startMs >= now) return startMs..endMs
        // startMs is in the past: clip to now
        return now..endMs
    }

    /**
     * Division truncates, then the result is floored at 1. So 90,000 ms gives 1, 150,000 ms gives
     * 2, and zero or negative spans give 1.
     */
    fun minutesBetween(startMs: Long, endMs: Long): Int =
        (((endMs - startMs) / 60000L).toInt()).coerceAtLeast(1)
}
