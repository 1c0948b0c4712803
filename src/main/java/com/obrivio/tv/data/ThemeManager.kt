package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.obrivio.tv.ui.HudsonBrand
import com.obrivio.tv.ui.SeasonalTheme

/**
 * User-selectable Hudson accent colour.
 *
 * [load] writes the user's chosen accent colour into [HudsonBrand.GOLD], so every
 * screen reading that value picks up the user's choice.
 *
 * Also persists the "Seasonal guide colours" toggle ([guideSeasonalEnabled]),
 * applied to [SeasonalTheme.enabled].
 */
object ThemeManager {
    private const val PREFS = "hudson_appearance_v1"
    private const val KEY_ACCENT = "accent_preset"
    private const val KEY_CUSTOM_COLOR = "accent_custom"
    private const val KEY_GUIDE_SEASONAL = "guide_seasonal"

    /** Named accent presets — a curated palette. GOLD is the default. */
    enum class Accent(val label: String, val color: Int) {
        /**
         * The hex literals exceed Int.MAX_VALUE, so they are Longs. toInt() keeps the ARGB bits,
         * with alpha 0xFF.
         */
        GOLD("Gold", 0xFFFFD55A.toInt()),
        SKY("Sky", 0xFF49B6FF.toInt()),
        MINT("Mint", 0xFF4CD6A0.toInt()),
        ROYAL("Royal", 0xFF8C7BFF.toInt()),
        ROSE("Rose", 0xFFFF6FA5.toInt()),
        CRIMSON("Crimson", 0xFFFF5A5A.toInt()),
        AMBER("Amber", 0xFFFFA53D.toInt()),
        TEAL("Teal", 0xFF2FD6D6.toInt()),
        SILVER("Silver", 0xFFCBD2DA.toInt()),
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Push the user's stored preferences into their live objects. */
    fun load(ctx: Context) {
        // Each assignment is wrapped separately, so a failure in one still applies the other.
        runCatching { HudsonBrand.GOLD = accent(ctx) }
        runCatching { SeasonalTheme.enabled = guideSeasonalEnabled(ctx) }
    }

    fun accent(ctx: Context): Int {
        val p = prefs(ctx)
        // "CUSTOM" is a marker and not an enum name. Any other stored name that is not a preset
        // falls back to GOLD.
        return when (p.getString(KEY_ACCENT, Accent.GOLD.name)) {
            "CUSTOM" -> p.getInt(KEY_CUSTOM_COLOR, Accent.GOLD.color)
            else -> runCatching {
                // A null or unknown name makes valueOf throw inside runCatching, which also gives
                // GOLD.
                Accent.valueOf(p.getString(KEY_ACCENT, Accent.GOLD.name)!!).color
            }.getOrDefault(Accent.GOLD.color)
        }
    }

    /** Which preset is selected, or null if a custom colour is active. */
    fun selectedPreset(ctx: Context): Accent? {
        // "CUSTOM" or any unknown name makes valueOf throw, which returns null.
        val name = prefs(ctx).getString(KEY_ACCENT, Accent.GOLD.name) ?: ""
        return runCatching { Accent.valueOf(name) }.getOrNull()
    }

    fun setPreset(ctx: Context, preset: Accent) {
        prefs(ctx).edit().putString(KEY_ACCENT, preset.name).apply()
        // Reapplies at once so screens see the new accent without a restart.
        load(ctx)
    }

    fun setCustomColor(ctx: Context, argb: Int) {
        // Marker and colour are written in one edit, so they are stored together.
        prefs(ctx).edit().putString(KEY_ACCENT, "CUSTOM").putInt(KEY_CUSTOM_COLOR, argb).apply()
        load(ctx)
    }

    fun guideSeasonalEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_GUIDE_SEASONAL, true)

    fun setGuideSeasonal(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_GUIDE_SEASONAL, on).apply()
        // Updates only the seasonal flag. The accent is left as it is.
        runCatching { SeasonalTheme.enabled = on }
    }
}
