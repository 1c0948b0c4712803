package com.obrivio.tv.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.obrivio.tv.ui.govee.GoveeSettingsActivity

/**
 * Single source of truth for optional plugin features that the
 * customer can turn on or off from one Plugins surface.
 *
 * Every plugin entry exposes:
 *  - `id`                     — enum id used by call sites
 *  - `displayName`            — what the toggle label shows
 *  - `defaultEnabled`         — state used when no pref has been saved
 *  - `configureIntentFactory` — optional navigation to a "set me up"
 *                               screen (e.g. Govee API key + device
 *                               picker)
 *
 * Callers can register a listener via [addListener] to re-render
 * when an enable/disable edit happens.
 */
object PluginRegistry {

    /** Plugin ids referenced from call sites. The pref keys are
     *  stable — change them and you'll silently orphan the customer's
     *  existing preference. */
    enum class Id(val prefsKey: String) {
        DVR("flag_dvr_enabled"),
        WATCH_PARTY("flag_watch_party_enabled"),
        GOVEE("plugin_govee_enabled"),
    }

    data class Definition(
        val id: Id,
        val displayName: String,
        val emoji: String,
        val summary: String,
        val defaultEnabled: Boolean,
        /** When non-null, the Plugins page can route to it after the
         *  customer enables the feature so they don't have to discover
         *  its sub-settings on their own. */
        val configureIntentFactory: ((Context) -> Intent)? = null,
        /** Predicate that reports whether the underlying capability is
         *  available on this device; unsupported plugins are never
         *  enabled. */
        val supportedOn: (Context) -> Boolean = { true },
    )

    val all: List<Definition> = listOf(
        Definition(
            id = Id.DVR,
            displayName = "DVR (Beta)",
            emoji = "📼",
            summary = "Recordings, scheduled recordings, catch-up TV, watch-from-beginning. " +
                "Disable to silence all DVR services and UI; basic ExoPlayer pause/resume keeps working.",
            defaultEnabled = false,
        ),
        Definition(
            id = Id.WATCH_PARTY,
            displayName = "Watch Party",
            emoji = "🎉",
            summary = "Synchronised group viewing with chat overlay, GIF picker, host/joiner lobby. " +
                "Disable to hide every Watch Party affordance and stop background listeners.",
            defaultEnabled = true,
        ),
        Definition(
            id = Id.GOVEE,
            displayName = "Govee Lights",
            emoji = "💡",
            summary = "Smart-light scene integration — toggle bulbs, dim, and colour-shift on playback events. " +
                "Tap to add your Govee API key and pick which devices respond.",
            defaultEnabled = true,
            configureIntentFactory = { ctx -> Intent(ctx, GoveeSettingsActivity::class.java) },
        ),
    )

    fun byId(id: Id): Definition? = all.firstOrNull { it.id == id }

    fun isEnabled(ctx: Context, id: Id): Boolean {
        // Master-off trumps the per-plugin toggle so a single
        // pref can blank the entire plugin surface.
        if (isMasterDisabled(ctx)) return false
        val def = byId(id)
        // An unsupported plugin reads as disabled even when an override or toggle says true; an id
        // with no Definition skips this check.
        if (def != null && !def.supportedOn(ctx)) return false
        val prefs = prefs(ctx)
        // The override key is the plugin key plus "__remote", e.g. "plugin_govee_enabled__remote";
        // it must match the key built in applyRemoteOverride.
        val remoteKey = "${id.prefsKey}__remote"
        // Precedence: master-off, then unsupported, then remote override, then the customer's
        // toggle, then the default. The false fallbacks in getBoolean never apply because
        // contains() was checked first.
        if (prefs.contains(remoteKey)) return prefs.getBoolean(remoteKey, false)
        // No remote override: use the customer's own toggle, then the
        // plugin default.
        if (prefs.contains(id.prefsKey)) return prefs.getBoolean(id.prefsKey, false)
        // An id missing from `all` reads as disabled.
        return def?.defaultEnabled ?: false
    }

    /**
     * Persist a toggle. Also synchronises the legacy
     * EntitlementManager state for plugins that have a runtime
     * entitlement gate (watchparty) so the two surfaces stay in
     * lockstep.
     */
    fun setEnabled(ctx: Context, id: Id, enabled: Boolean) {
        // This does not clear a remote override, so isEnabled can keep returning the remote value
        // after the customer flips the toggle. apply() updates the in-memory prefs at once, so
        // listeners see the new value.
        prefs(ctx).edit().putBoolean(id.prefsKey, enabled).apply()
        // When this targets a runtime entitlement, mirror the change;
        // failures there must not block the toggle itself.
        runCatching { syncLegacyEntitlement(ctx, id, enabled) }
        // Listeners fire even when the entitlement mirror threw.
        notifyChange()
    }

    /** Stores a remotely pushed enable state under a separate key
     *  (null clears it). It takes precedence over the customer-tap
     *  value in [isEnabled]. */
    fun applyRemoteOverride(ctx: Context, id: Id, value: Boolean?) {
        val key = "${id.prefsKey}__remote"
        val editor = prefs(ctx).edit()
        // Null removes the key, so isEnabled falls back to the customer toggle and then the
        // default.
        if (value == null) editor.remove(key) else editor.putBoolean(key, value)
        editor.apply()
        notifyChange()
    }

    private fun syncLegacyEntitlement(ctx: Context, id: Id, enabled: Boolean) {
        // Exhaustive over Id, so a new plugin must choose here; null means nothing to mirror and
        // returns early.
        val entId = when (id) {
            Id.WATCH_PARTY -> "watchparty"
            Id.GOVEE -> null   // no entitlement to mirror
            Id.DVR -> null     // pure flag gate; no entitlement to mirror
        } ?: return
        if (enabled) {
            // The first enable installs; later enables only re-enable. Disabling never uninstalls.
            if (!EntitlementManager.isInstalled(ctx, entId)) {
                EntitlementManager.install(ctx, entId)
            } else {
                EntitlementManager.setEnabled(ctx, entId, true)
            }
        } else {
            EntitlementManager.setEnabled(ctx, entId, false)
        }
    }

    // ---------------------------------------------------------------
    // Master-disable — single global kill switch for ALL plugin gates.
    // When TRUE, every `isEnabled()` lookup returns FALSE regardless
    // of the per-toggle pref, so the UI hides every plugin section
    // without the customer having to flip each row.
    //
    // Default FALSE (master ENABLED).
    // ---------------------------------------------------------------
    private const val KEY_MASTER_DISABLED = "plugins_master_disabled"

    /**
     * No stored value means the master switch is on.
     */
    fun isMasterDisabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_MASTER_DISABLED, false)

    fun setMasterDisabled(ctx: Context, disabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_MASTER_DISABLED, disabled).apply()
        notifyChange()
    }

    // ---------------------------------------------------------------
    // Lightweight change-signal — a synchronized lambda set is enough
    // for "the toggle changed, rebuild the UI" purposes.
    // ---------------------------------------------------------------
    private val listeners = LinkedHashSet<() -> Unit>()

    /** Registers [cb]; the returned lambda unregisters it. */
    fun addListener(cb: () -> Unit): () -> Unit {
        // A LinkedHashSet keeps registration order and holds one entry per distinct lambda.
        synchronized(listeners) { listeners += cb }
        return { synchronized(listeners) { listeners -= cb } }
    }

    private fun notifyChange() {
        // Copy under the lock, then call outside it, so a callback can add or remove listeners
        // without a ConcurrentModificationException.
        val snapshot = synchronized(listeners) { listeners.toList() }
        // A throwing listener is swallowed and does not stop the rest.
        snapshot.forEach { runCatching { it() } }
    }

    /**
     * The application context means every caller reads the same default prefs file, whichever
     * Context it passes.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext)
}
