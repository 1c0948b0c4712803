/*
 * Reads and writes three remote-control settings in a private shared-preferences file, falling
 * back to the defaults below when a key is unset.
 */
package com.obrivio.tv.ui.remote

import android.content.Context

/** Persisted settings for the remote-control feature. */
object RemoteConfig {
    private const val PREFS = "hudson_remote"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PORT = "port"
    private const val KEY_MDNS_ENABLED = "mdns_enabled"

    const val DEFAULT_PORT = 8765
    const val DEFAULT_ENABLED = false
    const val DEFAULT_MDNS_ENABLED = true
    const val MDNS_SERVICE_TYPE = "_hudsonremote._tcp."
    const val MDNS_SERVICE_NAME = "HudsonTV Remote"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, DEFAULT_ENABLED)

    /**
     * The port is clamped on read as well as on write, so a stored out-of-range value still comes
     * back between 1024 and 65535.
     */
    fun port(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_PORT, DEFAULT_PORT).coerceIn(1024, 65535)

    fun isMdnsEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_MDNS_ENABLED, DEFAULT_MDNS_ENABLED)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun setPort(context: Context, port: Int) {
        // Out-of-range ports are clamped before saving: for example, 80 is stored as 1024 and
        // 70000 as 65535.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_PORT, port.coerceIn(1024, 65535)).apply()
    }

    fun setMdnsEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_MDNS_ENABLED, enabled).apply()
    }
}
