/*
 * Keeps add-on ownership and on/off state as two string sets of add-on ids in one private
 * shared-preferences file, plus a separate active-theme string in the same file. Every call reads
 * through prefs() afresh, and no state is cached in the object. Writers copy the stored set,
 * change the copy and save it with apply(). install puts an id into both sets, uninstall removes
 * it from both, and setEnabled touches only the enabled set, so isActive needs both.
 */
package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Local add-on entitlement store backed by shared preferences.
 *
 * Tracks which add-ons are installed and which are currently enabled:
 *
 *  - installed = the add-on is owned
 *  - enabled   = the add-on is switched on
 *
 * An add-on is active only when it is both installed and enabled.
 */
object EntitlementManager {

    private const val PREFS = "hudson_entitlements"
    private const val KEY_INSTALLED = "installed"
    private const val KEY_ENABLED = "enabled"

    enum class Category { FEATURES, HOME_MENUS, THEMES }

    /**
     * The id is the value stored in the installed and enabled sets; name, tagline and icon are
     * display text only.
     */
    data class Addon(
        val id: String,
        val name: String,
        val tagline: String,
        val icon: String,
        val category: Category
    )

    /** Built-in add-on catalog. */
    val catalog: List<Addon> = listOf(
        Addon("dvr",        "DVR",              "Record and replay live TV",      "📹", Category.FEATURES),
        Addon("watchparty", "Watch Party",      "Watch together with friends",    "🎉", Category.FEATURES),
        Addon("home_classic", "Classic Home",   "Traditional grid home screen",   "🏠", Category.HOME_MENUS),
        Addon("home_spark",   "Spark Home",     "Modern cinematic home screen",   "✦",  Category.HOME_MENUS),
        Addon("theme_oled",   "OLED Black",     "Pure black for OLED panels",     "⬛", Category.THEMES),
        Addon("theme_purple", "Midnight Purple", "Deep purple accent",            "🟣", Category.THEMES),
        Addon("theme_crimson","Crimson",        "Bold red accent",                "🔴", Category.THEMES)
    )

    fun isInstalled(context: Context, addonId: String): Boolean =
        prefs(context).getStringSet(KEY_INSTALLED, emptySet())?.contains(addonId) == true

    /**
     * Can be true for an add-on that is not installed, because setEnabled does not check the
     * installed set.
     */
    fun isEnabled(context: Context, addonId: String): Boolean =
        prefs(context).getStringSet(KEY_ENABLED, emptySet())?.contains(addonId) == true

    /** True iff the add-on is installed AND enabled. */
    fun isActive(context: Context, addonId: String): Boolean =
        isInstalled(context, addonId) && isEnabled(context, addonId)

    fun install(context: Context, addonId: String) {
        val prefs = prefs(context)
        // Works on a copy rather than the set returned by getStringSet; a missing key yields an
        // empty set.
        val installed = prefs.getStringSet(KEY_INSTALLED, emptySet())?.toMutableSet() ?: mutableSetOf()
        val enabled = prefs.getStringSet(KEY_ENABLED, emptySet())?.toMutableSet() ?: mutableSetOf()
        installed.add(addonId)
        // Installing twice is harmless, since both sets ignore duplicates; it also re-enables an
        // add-on the user had switched off.
        enabled.add(addonId)  // Default-enable newly installed add-ons
        // Both sets go in one edit, so they are saved together; apply() returns before the write
        // reaches disk.
        prefs.edit()
            .putStringSet(KEY_INSTALLED, installed)
            .putStringSet(KEY_ENABLED, enabled)
            .apply()
    }

    fun setEnabled(context: Context, addonId: String, enabled: Boolean) {
        val prefs = prefs(context)
        val set = prefs.getStringSet(KEY_ENABLED, emptySet())?.toMutableSet() ?: mutableSetOf()
        // Removing an id that is not present leaves the set unchanged.
        if (enabled) set.add(addonId) else set.remove(addonId)
        prefs.edit().putStringSet(KEY_ENABLED, set).apply()
    }

    fun uninstall(context: Context, addonId: String) {
        val prefs = prefs(context)
        val installed = prefs.getStringSet(KEY_INSTALLED, emptySet())?.toMutableSet() ?: mutableSetOf()
        val enabled = prefs.getStringSet(KEY_ENABLED, emptySet())?.toMutableSet() ?: mutableSetOf()
        installed.remove(addonId)
        enabled.remove(addonId)
        prefs.edit()
            .putStringSet(KEY_INSTALLED, installed)
            .putStringSet(KEY_ENABLED, enabled)
            .apply()
    }

    /** Returns the addon ID of the active theme, or null if none
     *  has been set. */
    fun activeTheme(context: Context): String? =
        prefs(context).getString("active_theme", null)

    fun setActiveTheme(context: Context, themeId: String?) {
        // Passing null clears the stored theme, so activeTheme returns null afterwards.
        prefs(context).edit().putString("active_theme", themeId).apply()
    }

    private const val KEY_ACTIVE_THEME = "active_theme"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
