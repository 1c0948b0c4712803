package com.obrivio.tv.admin

import android.content.Context
import com.obrivio.tv.watchparty.RemoteWatchPartyManager

object CrashTracker {

    private const val PREFS_NAME  = "admin_crashes"
    private const val KEY_STAMPS  = "crash_timestamps"

    /**
     * Wire up a global uncaught-exception handler that:
     *  1. Records the crash timestamp
     *  2. Logs the crash to the admin log collector
     *  3. Leaves an active Remote Watch Party
     *  4. Forwards the exception to the pre-existing handler
     */
    fun init(context: Context) {
        val app = context.applicationContext
        // The prior handler is captured before the new one is installed so crashes can be
        // forwarded to it.
        val priorHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Record timestamp first — even if other steps fail
            runCatching { recordCrash(app) }

            // Log crash to internal admin system
            runCatching {
                AdminLogCollector.error(
                    "SYSTEM",
                    "APP_CRASHED",
                    "Uncaught: ${throwable.message ?: throwable.javaClass.simpleName}"
                )
            }

            // If Remote Watch Party was active, leave it
            runCatching {
                if (RemoteWatchPartyManager.isActive()) {
                    RemoteWatchPartyManager.leave(app)
                }
            }

            // Forwarding lets the prior handler's crash handling still run. With no prior handler,
            // nothing further happens here.
            priorHandler?.uncaughtException(thread, throwable)
        }
    }

    /** Count crashes in the last 24h */
    fun countLast24h(context: Context): Int {
        // 24 h equals 86,400,000 ms. Only timestamps strictly newer than this cutoff count.
        val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        val raw = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_STAMPS, null) ?: return 0

        return raw.split(",")
            .filter { it.isNotBlank() }
            .mapNotNull { it.toLongOrNull() }
            .count { it > cutoff }
    }

    private fun recordCrash(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_STAMPS, "")
        val list = raw?.split(",")
            ?.filter { it.isNotBlank() }
            ?.toMutableList() ?: mutableListOf()

        list.add(System.currentTimeMillis().toString())

        // Keep only last 50 entries
        val trimmed = list.takeLast(50).joinToString(",")
        prefs.edit().putString(KEY_STAMPS, trimmed).commit()
    }
}
