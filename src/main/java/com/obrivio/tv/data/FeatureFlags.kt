package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Feature flags, checked at runtime before rendering plugin launch points.
 *
 * Remote overrides are stored under the flag key with a `__remote` suffix
 * and are read by [isEnabled] before local values and defaults.
 */
object FeatureFlags {
    /** Canonical flag names. */
    enum class Flag(val key: String, val defaultEnabled: Boolean) {
        DVR("flag_dvr_enabled", false),
        WATCH_PARTY("flag_watch_party_enabled", false),
    }

    /**
     * This never reads Flag.DVR or its remote override. Any exception from the entitlement check
     * counts as not entitled.
     */
    fun dvrEnabled(ctx: Context): Boolean =
        PluginRegistry.isEnabled(ctx, PluginRegistry.Id.DVR) ||
            (PluginRegistry.isMasterDisabled(ctx).not() &&
                runCatching { EntitlementStore.hasCloudDvr(ctx) }.getOrDefault(false))

    /**
     * Only the plugin registry decides this; local and remote WATCH_PARTY values are not
     * consulted.
     */
    fun watchPartyEnabled(ctx: Context): Boolean =
        PluginRegistry.isEnabled(ctx, PluginRegistry.Id.WATCH_PARTY)

    fun setDvrEnabled(ctx: Context, on: Boolean) =
        setLocal(ctx, Flag.DVR, on)

    fun setWatchPartyEnabled(ctx: Context, on: Boolean) =
        setLocal(ctx, Flag.WATCH_PARTY, on)

    /** Reads current effective flag value. Remote override wins over local. */
    fun isEnabled(ctx: Context, flag: Flag): Boolean {
        val p = prefs(ctx)
        val remoteKey = remoteKey(flag)
        // The lookup order is remote override, then local toggle, then default. The getBoolean
        // defaults are never used because contains is checked first.
        if (p.contains(remoteKey)) return p.getBoolean(remoteKey, flag.defaultEnabled)
        if (p.contains(flag.key)) return p.getBoolean(flag.key, flag.defaultEnabled)
        return flag.defaultEnabled
    }

    /**
     * Updates a local toggle and notifies listeners.
     */
    private fun setLocal(ctx: Context, flag: Flag, on: Boolean) {
        prefs(ctx).edit().putBoolean(flag.key, on).apply()
        // Listeners run after apply, which has already updated memory, so a callback calling
        // isEnabled sees the new value.
        notifyListeners()
    }

    /**
     * Sets the remote override for [flag]; a null [value] clears it.
     */
    fun applyRemoteOverride(ctx: Context, flag: Flag, value: Boolean?) {
        val p = prefs(ctx).edit()
        // Clearing the override makes isEnabled fall back to the local toggle.
        if (value == null) p.remove(remoteKey(flag)) else p.putBoolean(remoteKey(flag), value)
        p.apply()
        notifyListeners()
    }

    // ── internals ───────────────────────────────────────────────────────
    private val listeners = mutableSetOf<() -> Unit>()

    /** Registers [cb]; the returned function unregisters it. */
    fun addListener(cb: () -> Unit): () -> Unit {
        synchronized(listeners) { listeners.add(cb) }
        // Because listeners is a set, registering the same function twice keeps one entry, and a
        // single unregister removes it.
        return { synchronized(listeners) { listeners.remove(cb) } }
    }
    private fun notifyListeners() {
        // Callbacks run on a snapshot taken under the lock, so a callback may add or remove
        // listeners. A throwing listener does not stop the rest.
        synchronized(listeners) { listeners.toList() }.forEach { runCatching { it() } }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext)
    /**
     * For example, DVR's override key is "flag_dvr_enabled__remote".
     */
    private fun remoteKey(flag: Flag) = flag.key + "__remote"
}
