package com.obrivio.tv.admin

import android.content.Context
import android.content.SharedPreferences

/**
 * TelemetryCounters — telemetry counter bank.
 *
 * Accumulates usage/health events on-device and stores them in SharedPreferences.
 * TelemetryUploader snapshots these and resets them after a successful upload.
 *
 * Design rules:
 *  - All writes use apply() (async, never block the caller on I/O).
 *  - No network I/O. Pure SharedPreferences.
 */
object TelemetryCounters {

    // ── Counter keys ────────────────────────────────────────────────────────
    const val APP_LAUNCH               = "app_launches"
    const val LIVE_ZAP                 = "live_zaps"
    const val VOD_PLAY_OK              = "vod_plays"
    const val VOD_PLAY_FAIL            = "vod_play_failures"
    const val SEARCH_QUERY             = "searches"
    const val FAVORITE_ADDED           = "favorites_added"
    const val FAVORITE_REMOVED         = "favorites_removed"
    const val PROVIDER_TEST_OK         = "provider_tests_ok"
    const val PROVIDER_TEST_FAIL       = "provider_tests_fail"
    const val WP_RECONNECT             = "wp_reconnects"
    const val WP_DISCONNECT            = "wp_disconnects"
    const val L5_RETUNE                = "retunes"
    const val STALL_DETECTED           = "stalls"
    const val ONBOARDING_BACKFILL_FIRED = "onboarding_backfills" // times onboarding backfill ran

    /**
     * Counters are stored under this file name, so renaming it drops every count accumulated so
     * far.
     */
    private const val PREFS = "hudson_telemetry_counters_v1"

    private fun sp(context: Context): android.content.SharedPreferences {
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Increment a named counter by [by] (default 1).
     * Blank keys and non-positive amounts are ignored.
     */
    @Synchronized
    fun inc(context: Context, kind: String, by: Long = 1L) {
        // A zero or negative amount never lowers a counter, so values only grow until resetAll.
        if (by <= 0L || kind.isBlank()) return
        val prefs = sp(context)
        // A missing counter starts from 0. The new total is written with apply(), so a later get()
        // in this process already sees it.
        val current = prefs.getLong(kind, 0L)
        prefs.edit().putLong(kind, current + by).apply()
    }

    /**
     * Return a snapshot of all current counter values as a Map<String, Long>.
     */
    fun snapshot(context: Context): Map<String, Long> {
        val prefs = sp(context)
        val result = HashMap<String, Long>()
        // Only Long and Int values are reported, and entries of any other type are skipped. An
        // empty file gives an empty map.
        for ((k, v) in prefs.all) {
            when (v) {
                is Long -> result[k] = v
                is Int  -> result[k] = v.toLong()
            }
        }
        return result
    }

    /**
     * Reset all counters to zero. Called by TelemetryUploader after a successful
     * cloud upload.
     */
    fun resetAll(context: Context) {
        // Clears every key in this file, including counts added after the uploader took its
        // snapshot.
        sp(context).edit().clear().apply()
    }

    /**
     * Read a single counter value. Returns 0 if absent.
     */
    fun get(context: Context, kind: String): Long = sp(context).getLong(kind, 0L)
}
