/*
 * Saves admin diagnostics as timestamped values in one private SharedPreferences file. Each write
 * goes through prefs() and apply(), so it lands asynchronously and replaces the previous value.
 */
package com.obrivio.tv.admin

import android.content.Context

/**
 * Remembers why the admin side is off (config_error) and how the last heartbeat went, in the
 * SharedPreferences file `hudson_admin_diagnostics`.
 */
object AdminDiagnostics {
    private const val PREFS = "hudson_admin_diagnostics"

    /**
     * Replaces any earlier error. config_error_at is the wall-clock time of this call in ms.
     */
    fun recordConfigError(context: Context, message: String) {
        prefs(context).edit().putString("config_error", message)
            .putLong("config_error_at", System.currentTimeMillis()).apply()
    }

    /**
     * Removes the message and its timestamp together, so neither is left without the other.
     */
    fun clearConfigError(context: Context) {
        prefs(context).edit().remove("config_error").remove("config_error_at").apply()
    }

    /**
     * Writes the result, message and time in one edit, so all three describe the same heartbeat.
     */
    fun recordHeartbeatResult(context: Context, success: Boolean, message: String) {
        prefs(context).edit()
            .putBoolean("last_heartbeat_ok", success)
            .putString("last_heartbeat_message", message)
            .putLong("last_heartbeat_at", System.currentTimeMillis())
            .apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
